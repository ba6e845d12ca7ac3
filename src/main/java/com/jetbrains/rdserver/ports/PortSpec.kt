/*
 * FixedPortSpec, the only kind shown, carries one port number.
 */
package com.jetbrains.rdserver.ports

/** The port the host listens on. */
sealed class PortSpec(val port: Int)

class FixedPortSpec(port: Int) : PortSpec(port)
