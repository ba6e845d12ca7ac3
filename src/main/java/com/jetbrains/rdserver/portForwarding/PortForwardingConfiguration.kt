/*
 * Port 0 lies outside the range, so it never counts as valid.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** The TCP port numbers a forward may use. */
  fun getValidPortsRange(): IntRange = 1..65535
}
