// Stand-in for the host IDE's API: hands the events of every editor to the listeners added here.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

interface FocusChangeListener {
  fun focusGained(editor: Editor)

  fun focusLost(editor: Editor) {}
}

class EditorEventMulticasterEx : EditorEventMulticaster, CaretListener, FocusChangeListener {
  private val caretListeners = CopyOnWriteArrayList<CaretListener>()
  private val focusListeners = CopyOnWriteArrayList<FocusChangeListener>()

  override fun addCaretListener(listener: CaretListener, parent: Disposable) = add(caretListeners, listener, parent)

  fun addFocusChangeListener(listener: FocusChangeListener, parent: Disposable) = add(focusListeners, listener, parent)

  private fun <L> add(listeners: MutableList<L>, listener: L, parent: Disposable) {
    listeners += listener
    Disposer.register(parent) { listeners.remove(listener) }
  }

  override fun caretPositionChanged(event: CaretEvent) = caretListeners.forEach { it.caretPositionChanged(event) }

  /**
   * Only focus gains are passed on, since focusLost keeps its empty default here, so these
   * listeners never hear of a loss, unlike IntelliJ's multicaster, which forwards both.
   */
  override fun focusGained(editor: Editor) = focusListeners.forEach { it.focusGained(editor) }
}
