/*
 * Reuses the direct row with the host port as target, shows the exposed URL where a client port
 * would be, offers no preferred server-socket port, and is read-only whatever isReadOnlyProperty
 * holds.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle

/** A host port exposed at a URL: the host's port is the target, the URL the counterpart; nothing of it is edited. */
class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedDirectPortUiData(lifetime, forwardedPort) {
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = null

  override val name: String
    get() = SplitBackendBundle.message("port.forwarding.exposed")
  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.url")

  override val isReadOnly: Boolean
    get() = true

  override fun onReset(forwardedPort: ForwardedPort) {
    // The cast expects a UrlExposure configuration, so UrlExposure(5000, url) shows its URL; any
    // other configuration throws ClassCastException here.
    localPortValueProperty.set((forwardedPort.configuration as PortConfiguration.UrlExposure).exposedUrl)
  }
}
