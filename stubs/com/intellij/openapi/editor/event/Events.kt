// Stand-in for the host IDE's API: editor and document events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

class CaretEvent(val editor: Editor)

/**
 * Only the document; IntelliJ's DocumentEvent also gives the offset and the old and new text.
 */
class DocumentEvent(val document: Document)

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent)
}

interface EditorEventMulticaster {
  fun addCaretListener(listener: CaretListener, parent: Disposable)
}

interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}
