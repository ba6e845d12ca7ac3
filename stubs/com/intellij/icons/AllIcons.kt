// Stand-in for the IDE host's icon set: this host draws nothing, so each icon is blank and known by its name.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("BalloonError")
    val InspectionsOK: Icon = NamedIcon("InspectionsOK")
    val Information: Icon = NamedIcon("Information")
  }
}

private class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}
