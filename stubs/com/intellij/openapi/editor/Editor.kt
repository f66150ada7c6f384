// Stand-in for the host IDE's API: documents and editors over Swing text components.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JTextArea
import javax.swing.event.UndoableEditListener
import javax.swing.text.PlainDocument

class Document(text: String, internal val file: VirtualFile?) {
  internal val swingDocument = PlainDocument().apply { insertString(0, text, null) }
  private val lines get() = swingDocument.defaultRootElement

  val text: String get() = swingDocument.getText(0, swingDocument.length)

  fun getLineNumber(offset: Int): Int = lines.getElementIndex(offset)

  fun getLineStartOffset(line: Int): Int = lines.getElement(line).startOffset

  fun getLineEndOffset(line: Int): Int = lines.getElement(line).endOffset - 1

  /** The listener hears each insertion and removal until [parent] is disposed. */
  fun addDocumentListener(listener: DocumentListener, parent: Disposable) {
    val swingListener = UndoableEditListener { listener.documentChanged(DocumentEvent(this)) }
    swingDocument.addUndoableEditListener(swingListener)
    Disposer.register(parent) { swingDocument.removeUndoableEditListener(swingListener) }
  }
}

class LogicalPosition(val line: Int)

class CaretModel(private val component: JTextArea) {
  val offset: Int get() = component.caretPosition
}

/** A text area that a person clicks and types in; its caret moves and focus reach the multicaster. */
class Editor(val document: Document) {
  val component = JTextArea(document.swingDocument)
  val caretModel = CaretModel(component)

  init {
    val multicaster = EditorFactory.multicaster
    component.addCaretListener { multicaster.caretPositionChanged(CaretEvent(this)) }
    component.addFocusListener(object : FocusAdapter() {
      override fun focusGained(e: FocusEvent) = multicaster.focusGained(this@Editor)
    })
  }

  /**
   * Unlike IntelliJ, whose LogicalPosition also carries a column, this stub keeps only the line of
   * the offset.
   */
  fun offsetToLogicalPosition(offset: Int) = LogicalPosition(document.getLineNumber(offset))
}

object EditorFactory {
  internal val multicaster = EditorEventMulticasterEx()
  val eventMulticaster: EditorEventMulticaster = multicaster

  fun getInstance() = this
}
