// Stand-in for the reactive library's list: a mutable list that tells its handlers of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class ViewableList<T> : AbstractMutableList<T>() {
  /** One change at [index]: [oldValue] left, [newValue] came, or both. */
  class Event<out T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val items = ArrayList<T>()
  private val handlers = ArrayList<(Event<T>) -> Unit>()

  override val size: Int
    get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = items.set(index, element).also { fire(Event(index, it, element)) }

  /**
   * Unlike rd's list, this neither reports the present items as adds first nor drops the handler
   * when the lifetime ends.
   */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    handlers += handler
  }

  private fun fire(event: Event<T>) = handlers.toList().forEach { it(event) }
}
