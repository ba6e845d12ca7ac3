/*
 * Finds the forwards already using a port on the host's side or the client's, by matching each
 * configuration; matches keep list order, and none gives an empty list.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortsFilter {
  /** The [ports] that already forward the host's [port]. */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.hostPort == port }

  /** The [ports] that already forward the client's [port]. */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.clientPort == port }
}
