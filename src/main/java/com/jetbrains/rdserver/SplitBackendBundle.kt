/*
 * Formats messages from the SplitBackendBundle resource bundle; an unknown key throws
 * MissingResourceException.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

object SplitBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
