// Stand-in for the IDE host's logger, on java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(java.util.logging.Level.FINE)

  fun info(message: String) = delegate.info(message)

  fun debug(message: String) = delegate.fine(message)

  companion object {
    // Uses the bare class name; IntelliJ's getInstance(Class) prefixes it with #.
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
