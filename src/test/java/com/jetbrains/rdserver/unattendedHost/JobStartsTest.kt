/*
 * Each test runs one start until it fails in the static initializer of the class it names, which
 * proves the start got that far. The port-forwarding test first adds a controlling session and a
 * direct forward, since the tab looks that session up before it builds its updater.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTab
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each start reaches the first commit's class it starts, and stops there: that class's string table is empty.
 */
class JobStartsTest {
  private fun assertStopsAtStringTable(owner: Class<*>, start: () -> Unit) {
    // assertThrows fails the test when the start returns normally or throws any other type.
    val error = assertThrows(ExceptionInInitializerError::class.java, start)
    assertInstanceOf(StringIndexOutOfBoundsException::class.java, error.cause)
    // Requiring the owner's <clinit> in the cause's stack rules out the same error coming from
    // another class the start touched.
    assertTrue(error.cause!!.stackTrace.any { it.className == owner.name && it.methodName == "<clinit>" })
  }

  @Test
  fun `show-dialog runs the command-line action`() =
    assertStopsAtStringTable(ProcessExternalCommandLineAction::class.java) {
      runBlocking { ShowDialogStarter().processExternalCommandLine(listOf("plugins")) }
    }

  @Test
  fun `unattended host starts with premain`() =
    assertStopsAtStringTable(UnattendedStarterUtil::class.java) { UnattendedHostStarter.premain() }

  @Test
  fun `port-forwarding tab registers its updater for the controller's ports`() {
    val session = ClientAppSession(isController = true, protocol = Protocol("test"))
    application.sessions += session
    PerClientPortForwardingManager.getInstance(session).forwardPort(PortConfiguration.DirectForward(8080))
    assertStopsAtStringTable(PortForwardingTabStateUpdater::class.java) { PortForwardingTab(Lifetime.eternal) }
  }
}
