// Stand-in for the IDE host's settings dialogs: this host has no windows, so it prints what a dialog would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil private constructor() {
  fun editConfigurable(project: Project, configurable: Configurable) =
    println("Settings of ${project.name}: ${configurable.displayName}")

  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) =
    println("Settings of ${project.name}: ${groups.joinToString { it.displayName }}")

  companion object {
    private val instance = ShowSettingsUtil()

    fun getInstance(): ShowSettingsUtil = instance
  }
}
