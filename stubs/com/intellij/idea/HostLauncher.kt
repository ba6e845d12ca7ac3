// Stand-in for the IDE host's launcher: the one short example that does the host's part. It takes the command line
// and calls the project's starts:
//   show-dialog NAME       the show-dialog start; prints its result's message and exits with its code
//   run [OPTIONS] [ARGS]   the unattended host's start; hands the rest of the command line to the host
//   ports SPEC...          forwards ports for a controlling client, opens the port-forwarding tab and prints its rows;
//                          SPEC is HOST[:CLIENT] (direct), rCLIENT[:HOST] (reversed), or HOST=URL (exposed)
package com.intellij.idea

import com.intellij.util.application
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.ShowDialogStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTab
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "show-dialog" -> {
      val result = runBlocking { ShowDialogStarter().processExternalCommandLine(rest) }
      result.message?.let(::println)
      exitProcess(result.exitCode)
    }
    "run" -> {
      UnattendedHostStarter.premain()
      val hostArgs = runBlocking { UnattendedHostStarter.start(rest) }
      println("Host runs with arguments ${hostArgs.toList()}; stop it with Ctrl+C")
      Thread.currentThread().join()
    }
    "ports" -> {
      val session = ClientAppSession(isController = true, protocol = Protocol("controller"))
      application.sessions += session
      rest.forEach { PerClientPortForwardingManager.getInstance(session).forwardPort(parsePort(it)) }
      PortForwardingTab(Lifetime.eternal).rows().forEach { row -> println(row.joinToString(" | ", transform = ::render)) }
    }
    else -> {
      System.err.println("usage: show-dialog NAME | run [OPTIONS] [ARGS] | ports SPEC...")
      exitProcess(2)
    }
  }
}

private fun parsePort(spec: String): PortConfiguration = when {
  '=' in spec -> PortConfiguration.UrlExposure(spec.substringBefore('=').toInt(), spec.substringAfter('='))
  spec.startsWith('r') -> spec.drop(1).split(':').let { PortConfiguration.PerClientReversedForward(it[0].toInt(), it.getOrNull(1)?.toInt()) }
  else -> spec.split(':').let { PortConfiguration.DirectForward(it[0].toInt(), it.getOrNull(1)?.toInt()) }
}

private fun render(control: BeControl): String = when (control) {
  is BeIcon -> control.icon.value.toString()
  is BeTextBox -> control.text.value
  is BeRichText -> control.text.text
  is BeLink -> control.text
  is BeLabel -> control.text
  is BeGrid -> control.element.value?.let(::render).orEmpty()
  else -> ""
}
