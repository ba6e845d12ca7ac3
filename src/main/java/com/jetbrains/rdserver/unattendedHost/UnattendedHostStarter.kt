/*
 * Both steps go to UnattendedStarterUtil, premain first; start hands it the default port and the
 * full arguments, then returns only what is left once the remote-development options are stripped,
 * for the host itself to parse.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.FixedPortSpec

/**
 * Starts the host unattended: [premain] before the host's application is up, [start] once it is.
 */
object UnattendedHostStarter {
  /** Port 0: the system picks a free one, which the printed join link names. */
  private val defaultPort = FixedPortSpec(0)

  fun premain() = UnattendedStarterUtil.premain()

  /** Starts listening for clients; returns [args] less the remote-development options, the host's own arguments. */
  suspend fun start(args: List<String>): Array<String> {
    UnattendedStarterUtil.start(defaultPort, args)
    return UnattendedStarterUtil.stripRemoteDevArguments(args)
  }
}
