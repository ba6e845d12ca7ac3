/*
 * Swapping target and counterpart makes the inherited getPortToForwardOrNull read the client port
 * and getPreferedServerSocketPortNumberOrNull the host port; isReadOnly stays the direct row's.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/** A client port forwarded back to the host: the roles of a direct forward swapped, the client's port the target. */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedDirectPortUiData(lifetime, forwardedPort) {
  override fun getTargetPortValueProperty(): IProperty<String> = localPortValueProperty
  override fun getCounterpartPortValueProperty(): IProperty<String> = remotePortValueProperty

  override val name: String
    get() = SplitBackendBundle.message("port.forwarding.reverse")
  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.client.port")
  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.host.port")

  override fun onReset(forwardedPort: ForwardedPort) {
    // Reset refills the counterpart, here the host side, so PerClientReversedForward(3000, 4000)
    // shows 4000, and a missing host port gives an empty field.
    remotePortValueProperty.set(forwardedPort.configuration.hostPort?.toString().orEmpty())
  }

  /**
   * The client port, the target, sits in the local grid and the host port in the text box, the
   * reverse of the direct row.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
}
