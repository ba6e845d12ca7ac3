// Stand-in for the IDE host's plugins page of the settings.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String = "Plugins"
}
