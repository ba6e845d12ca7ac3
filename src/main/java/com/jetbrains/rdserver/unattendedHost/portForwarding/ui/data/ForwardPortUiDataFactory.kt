/*
 * Chooses the row class from a port's configuration, testing reversed before exposed; any other
 * configuration, such as a direct forward, gets the direct row, and every row shares the caller's
 * lifetime.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** The row data of [port], of the kind its configuration names. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData = when {
    isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(lifetime, port)
    isExposedPort(port.configuration) -> ForwardedExposedPortUiData(lifetime, port)
    else -> ForwardedDirectPortUiData(lifetime, port)
  }
}
