// Stand-in for the IDE host's common message bundle: its texts are not here, so a message is its key.
package com.intellij

object CommonBundle {
  fun message(key: String): String = key
}
