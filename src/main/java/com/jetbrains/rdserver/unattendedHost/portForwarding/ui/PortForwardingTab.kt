/*
 * Fills the tab's state from the controlling client's forwarding manager: the updater listens for
 * later changes, and the ports already forwarded are replayed into it at once. rows() turns each
 * port in the state into a table line with every column, all bound to the tab's lifetime. Without
 * a controlling session, construction throws NoSuchElementException.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

/**
 * The port-forwarding tab of the host's control center: a row for each port the controlling client forwards.
 */
class PortForwardingTab(private val lifetime: Lifetime) {
  val state = PortForwardingTabState()

  init {
    val session = getControllerSession(application)
    val manager = PerClientPortForwardingManager.getInstance(session)
    val updater = PortForwardingTabStateUpdater(lifetime, state)
    manager.addListener(updater)
    manager.ports.forEach { updater.portAdded(session, it) }
  }

  fun rows(): List<List<BeControl>> =
    state.allForwardedPorts.map { it.asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet()) }

  fun removeRow(index: Int): ForwardedPortUiData? = state.removeForwardedPortAt(index)
}
