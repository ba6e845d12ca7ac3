// Stand-in for the IDE host's UI switches: the new-UI choice, kept in memory, and an icon manager with nothing to load.
package com.intellij.ui

object NewUiValue {
  private var stored = false
  private var sessionOverride: Boolean? = null

  val isEnabled: Boolean
    get() = sessionOverride ?: stored

  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    sessionOverride = newUi
  }

  fun store(newUi: Boolean) {
    stored = newUi
  }
}

object ExperimentalUI {
  fun isNewUI(): Boolean = NewUiValue.isEnabled
}

object IconManager {
  fun activate(loader: Any?) {}
}
