// Stand-in for the reactive library's lifetime: only the eternal one, which never ends, so handlers stay for good.
package com.jetbrains.rd.util.lifetime

class Lifetime private constructor() {
  companion object {
    val eternal = Lifetime()
  }
}
