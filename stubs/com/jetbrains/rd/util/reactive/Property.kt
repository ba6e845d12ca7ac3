// Stand-in for the reactive library's properties and signals: a value whose handlers hear it at once, then each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IPropertyView<out T> {
  val value: T

  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

interface IOptPropertyView<out T : Any> : IPropertyView<T>

interface IOptProperty<T : Any> : IOptPropertyView<T>, IProperty<T>

open class Property<T>(initial: T) : IProperty<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  final override var value: T = initial
    private set

  override fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    handlers.toList().forEach { it(newValue) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

class OptProperty<T : Any>(initial: T) : Property<T>(initial), IOptProperty<T>

/** A value that may be missing: the previous value of a property before its first one. */
sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T?
    get() = (this as? Just<T>)?.value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (previous: Maybe<T>, current: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) { current ->
    handler(previous, current)
    previous = Maybe.Just(current)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (it) action() }

class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  /**
   * The lifetime is ignored, so the handler stays for good, unlike rd, whose signals drop a
   * handler when its lifetime ends.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
  }
}
