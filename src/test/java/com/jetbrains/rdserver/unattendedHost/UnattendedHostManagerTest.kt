/*
 * Checks that a new manager has no link, that after starting with no address and port 0 it listens
 * on loopback where a socket can connect, and which strings the boolean parser accepts.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.FixedPortSpec
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UnattendedHostManagerTest {
  @Test
  fun `listens on loopback when no address is given, and the join link names where`() {
    val manager = UnattendedHostManager()
    assertNull(manager.remoteDevDirectLink())

    manager.initUnattendedMode(null, FixedPortSpec(0))

    val link = URI(manager.remoteDevDirectLink()!!)
    assertEquals(InetAddress.getLoopbackAddress().hostAddress, link.host)
    // Connecting proves the link names a live listener; a refused connection throws and fails the
    // test.
    Socket(link.host, link.port).close()
  }

  @Test
  fun `toBooleanWithNumerics reads true, false and numbers, and nothing else`() {
    val read = UnattendedHostManager::toBooleanWithNumerics
    assertEquals(listOf(true, true, false, true, true, false), listOf("true", "TRUE", "false", "1", "-2", "0").map(read))
    assertEquals(listOf(null, null, null), listOf("yes", "", null).map(read))
  }
}
