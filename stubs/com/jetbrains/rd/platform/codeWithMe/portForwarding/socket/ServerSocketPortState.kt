// Stand-in for the platform's state of the server socket that a forward opens.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  class Assigned(val port: Int) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
  class FailedToAssign(val reason: String) : ServerSocketPortState()
}
