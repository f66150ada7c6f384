// Stand-in for the host IDE's API: a parent's children are disposed with it, the last registered first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { ArrayList() } += child
  }

  fun dispose(disposable: Disposable) {
    synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
    synchronized(this) { children.values.forEach { it.remove(disposable) } }
  }
}
