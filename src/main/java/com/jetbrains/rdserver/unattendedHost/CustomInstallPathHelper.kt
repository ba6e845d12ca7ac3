/*
 * checkPath does nothing when the property is unset, and throws IllegalStateException when its
 * value is not an existing directory.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Path
import kotlin.io.path.isDirectory

/**
 * Checks the path the host is installed at, where a launcher sets one in the system property unattendedHost.installPath.
 */
object CustomInstallPathHelper {
  fun checkPath() {
    val path = System.getProperty("unattendedHost.installPath") ?: return
    check(Path.of(path).isDirectory()) { "The host's install path $path is not a directory" }
  }
}
