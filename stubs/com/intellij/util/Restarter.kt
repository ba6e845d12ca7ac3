// Stand-in for the IDE host's restarter: this host never restarts itself, so the arguments for a restart go unused.
package com.intellij.util

object Restarter {
  fun setMainAppArgs(args: List<String>) {}
}
