// Stand-in for the IDE host's result of a command-line request: the exit code and the message to print.
package com.intellij.ide

class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    val OK = CliResult(0, null)
  }
}
