// Stand-in for the IDE host's access to its one application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()

@JvmName("applicationInstance")
fun getApplication(): Application = application
