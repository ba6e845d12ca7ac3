// Stand-in for the IDE host's settings groups: one for the project and, when asked, one for the IDE.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

class ShowSettingsUtilImpl {
  companion object {
    fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> =
      listOfNotNull(ConfigurableGroup(project.name), ConfigurableGroup("IDE").takeIf { withIdeSettings }).toTypedArray()
  }
}
