// Stand-in for the IDE host's action manager: this host has no actions, so performing one prints its id.
package com.intellij.openapi.actionSystem

class ActionManager private constructor() {
  /**
   * IntelliJ's tryToExecute runs the registered action and returns an ActionCallback; here nothing
   * runs and Unit is returned.
   */
  fun tryToExecute(actionId: String) = println("Action performed: $actionId")

  companion object {
    private val instance = ActionManager()

    fun getInstance(): ActionManager = instance
  }
}
