/*
 * The base class keeps two text properties, remote and local; here the target binds to remote and
 * the counterpart to local, and the reverse and exposed rows extend this class, so a change
 * reaches them wherever they do not override.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/** A host port forwarded to the client: the host's port is the target, the client's the counterpart. */
open class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override fun getTargetPortValueProperty(): IProperty<String> = remotePortValueProperty
  override fun getCounterpartPortValueProperty(): IProperty<String> = localPortValueProperty

  /**
   * Both read the typed text through getValidPortNumberOrNull, so text it does not accept gives
   * null instead of a port.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(getTargetPortValueProperty().value)
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(getCounterpartPortValueProperty().value)

  override val name: String
    get() = SplitBackendBundle.message("port.forwarding.direct")
  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.host.port")
  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.client.port")

  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  override fun onReset(forwardedPort: ForwardedPort) {
    // Only the counterpart is reset: clientPort 9090 shows 9090, and a forward with no client port
    // shows an empty field rather than the text null.
    localPortValueProperty.set(forwardedPort.configuration.clientPort?.toString().orEmpty())
  }

  /**
   * Each cell gets the control holding its property: the remote text box for the host port, the
   * local grid for the client port.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
}
