// Stand-in for the platform's message bundle: its texts are not here, so a message is its key,
// with the parameters filled where the key has {0}-style places.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(key, *params)
}
