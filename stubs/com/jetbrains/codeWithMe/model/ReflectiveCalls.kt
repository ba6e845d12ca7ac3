// Stand-in for the client protocol model's reflective calls. Their ids name hidden method references: resolving
// one would be decoding, which the owner of this code rules out, so findMethod resolves none and says so.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectiveCalls {
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun findMethod(id: Long, key: Long): Method =
    throw UnsupportedOperationException("Method reference $id is hidden: this stand-in resolves none")
}
