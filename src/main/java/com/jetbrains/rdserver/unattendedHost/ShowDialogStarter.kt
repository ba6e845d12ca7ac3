/*
 * Hands the first argument, or null when there is none, to ProcessExternalCommandLineAction along
 * with this starter, whose invokeAction runs a host action by its id.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager

/**
 * The start the host calls for the show-dialog command: opens the dialog named first on [args].
 */
class ShowDialogStarter {
  suspend fun processExternalCommandLine(args: List<String>): CliResult =
    ProcessExternalCommandLineAction(args.firstOrNull(), this).invoke()

  /** Performs the host action with [actionId]. */
  fun invokeAction(actionId: String) = ActionManager.getInstance().tryToExecute(actionId)
}
