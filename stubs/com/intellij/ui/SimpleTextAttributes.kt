// Stand-in for the IDE host's text attributes: a font style and a colour.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    val GRAY_ATTRIBUTES = SimpleTextAttributes(0, Color.GRAY)
  }
}
