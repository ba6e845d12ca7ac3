// Stand-in for the platform's port configurations: which host port and which client port a forward joins.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

sealed class PortConfiguration(val hostPort: Int?, val clientPort: Int?) {
  /** The host's [hostPort] forwarded to the client's [clientPort]; null takes a free one. */
  class DirectForward(hostPort: Int, clientPort: Int? = null) : PortConfiguration(hostPort, clientPort)

  /** The client's [clientPort] forwarded to the host's [hostPort], for each client; null takes a free one. */
  class PerClientReversedForward(clientPort: Int, hostPort: Int? = null) : PortConfiguration(hostPort, clientPort)

  /** The host's [hostPort] exposed at [exposedUrl]. */
  class UrlExposure(hostPort: Int, val exposedUrl: String) : PortConfiguration(hostPort, null)
}

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClientReversedForward

@JvmName("isExposed")
fun PortConfiguration.isExposedPort(): Boolean = isExposedPort(this)

@JvmName("isPerClientReversedForwarded")
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)
