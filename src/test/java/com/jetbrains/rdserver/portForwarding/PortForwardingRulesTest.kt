/*
 * Checks, on one forward of each kind, which forwards already hold a port on each side and which
 * ports count as valid or as user ports. Each test maps a list of ports through the function under
 * test and compares the whole list of results at once.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.DirectForward
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientReversedForward
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.UrlExposure
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PortForwardingRulesTest {
  /**
   * Direct forwards host 8080 to client 9090, reversed client 3000 to host 4000, exposed host 5000
   * at a URL; the expected lists below follow from these numbers.
   */
  private val direct = ForwardedPort(DirectForward(8080, 9090))
  private val reversed = ForwardedPort(PerClientReversedForward(3000, 4000))
  private val exposed = ForwardedPort(UrlExposure(5000, "https://example.test"))
  private val ports = listOf(direct, reversed, exposed)

  @Test
  fun `the host side of each kind of forward is taken, never its client side`() {
    val taken = { port: Int -> ForwardedPortsFilter.filterBackendForwardedPorts(ports, port) }
    assertEquals(listOf(listOf(direct), listOf(reversed), listOf(exposed)), listOf(8080, 4000, 5000).map(taken))
    assertEquals(listOf(emptyList<ForwardedPort>(), emptyList()), listOf(9090, 3000).map(taken))
  }

  @Test
  fun `the client side of forwards is taken, never their host side, and an exposure takes none`() {
    val taken = { port: Int -> ForwardedPortsFilter.filterFrontendForwardedPorts(ports, port) }
    assertEquals(listOf(listOf(direct), listOf(reversed)), listOf(9090, 3000).map(taken))
    // The exposure's 5000 is a host port, so on the client side it matches nothing, and neither do
    // the host ports 8080 and 4000.
    assertEquals(listOf(emptyList<ForwardedPort>(), emptyList(), emptyList()), listOf(8080, 4000, 5000).map(taken))
  }

  @Test
  fun `valid ports are the TCP port numbers`() {
    val range = PortForwardingConfiguration.getValidPortsRange()
    assertEquals(listOf(false, true, true, false), listOf(0, 1, 65535, 65536).map { it in range })
  }

  @Test
  fun `user ports are IANA's, counted on the port that is forwarded`() {
    val nonUser = { port: Int -> ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(DirectForward(port))) }
    assertEquals(listOf(true, false, false, true), listOf(1023, 1024, 49151, 49152).map(nonUser))
    // The reversed forward's target is its client port 3000, a user port, so its host port 80 does
    // not make it non-user.
    assertEquals(false, ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(PerClientReversedForward(3000, 80))))
  }
}
