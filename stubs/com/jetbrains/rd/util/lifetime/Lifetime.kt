// Stand-in for the reactive library's lifetime: the eternal one, which never ends, and the ones that
// SequentialLifetimes hands out, each ending when the next is taken; handlers advised on a lifetime go when it ends.
package com.jetbrains.rd.util.lifetime

class Lifetime internal constructor() {
  private val endActions = ArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    endActions += action
  }

  internal fun terminate() {
    endActions.asReversed().forEach { it() }
    endActions.clear()
  }

  companion object {
    val eternal = Lifetime()
  }
}

/** Hands out one lifetime under [parent] at a time: taking the next ends the one before. */
class SequentialLifetimes(parent: Lifetime) {
  private var current = Lifetime()

  init {
    parent.onTermination { current.terminate() }
  }

  fun next(): Lifetime {
    current.terminate()
    return Lifetime().also { current = it }
  }
}
