/*
 * Models where a port's forward stands, and keeps a row's status and its icon in two reactive
 * properties that start at Pending with the information icon; setting one never changes the other.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon
import org.jetbrains.annotations.Nls

/** Where the forwarding of a port stands. */
sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon = AllIcons.General.Information

    /**
     * A null port stands for a row not yet forwarded; otherwise the target port goes in as text,
     * so MessageFormat prints 8080 rather than a locale-grouped 8,080.
     */
    fun getMessage(forwardedPort: ForwardedPort?): @Nls String =
      if (forwardedPort == null) SplitBackendBundle.message("port.forwarding.status.new")
      else SplitBackendBundle.message("port.forwarding.status.pending", forwardedPort.targetPortNumber.toString())
  }

  data class Error(val reason: String) : PortForwardingStatus()
}

/** The status of a port's row and the icon that shows it. */
class PortForwardingStatusProperty {
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: Property<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
