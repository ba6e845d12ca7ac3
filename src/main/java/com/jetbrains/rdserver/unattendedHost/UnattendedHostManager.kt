/*
 * Each manager holds one server socket at a time: initUnattendedMode opens it, and
 * remoteDevDirectLink reads its bound address and port back as a tcp URI, so the link is null
 * until that call. The companion holds a shared instance and turns the trust-all-projects property
 * into a boolean, where only "true" in any case or a non-zero number counts and an unset property
 * gives false.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.PortSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/**
 * The host side of an unattended remote-development session: where clients join it.
 */
class UnattendedHostManager {
  var isUnattendedMode: Boolean = false

  private var serverSocket: ServerSocket? = null

  /** Starts listening for clients on [listenAddress] (loopback when null) and [port]. */
  fun initUnattendedMode(listenAddress: InetAddress?, port: PortSpec) {
    // A backlog of 0 means the default queue length; port 0 binds a free port, and the link names
    // the port actually bound rather than 0.
    serverSocket = ServerSocket(port.port, 0, listenAddress ?: InetAddress.getLoopbackAddress())
  }

  /** The link a client joins this host with, or null before it listens. */
  fun remoteDevDirectLink(): String? =
    serverSocket?.let { URI("tcp", null, it.inetAddress.hostAddress, it.localPort, null, null, null).toString() }

  companion object {
    private val instance = UnattendedHostManager()

    fun getInstance(): UnattendedHostManager = instance

    /** "true" and "false" in any case, and numbers, where 0 is false; null for anything else. */
    fun toBooleanWithNumerics(value: String?): Boolean? =
      value?.lowercase()?.toBooleanStrictOrNull() ?: value?.toIntOrNull()?.let { it != 0 }

    /** Whether the host trusts every project it opens: the system property unattendedHost.trustAllProjects. */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getProperty("unattendedHost.trustAllProjects")) == true
  }
}
