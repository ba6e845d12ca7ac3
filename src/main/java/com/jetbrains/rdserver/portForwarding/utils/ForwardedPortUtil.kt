/*
 * Flags a forward whose target port lies outside 1024..49151, so 1023 and 49152 are non-user while
 * 1024 is not.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  /** IANA's user ports (RFC 6335); the others are system ports and dynamic ones, which the tab does not show. */
  private val userPorts = 1024..49151

  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.targetPortNumber !in userPorts
}
