// Stand-in for the platform's port forwarding of one client: the ports it forwards, and the listeners it tells of them.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val forwardedPorts = ArrayList<ForwardedPort>()
  private val listeners = ArrayList<PerClientPortListener>()

  val ports: List<ForwardedPort>
    get() = forwardedPorts.toList()

  fun addListener(listener: PerClientPortListener) {
    listeners += listener
  }

  fun forwardPort(configuration: PortConfiguration): ForwardedPort = ForwardedPort(configuration).also { port ->
    forwardedPorts += port
    listeners.forEach { it.portAdded(session, port) }
  }

  companion object {
    private val instances = HashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      instances.getOrPut(session) { PerClientPortForwardingManager(session) }
  }
}
