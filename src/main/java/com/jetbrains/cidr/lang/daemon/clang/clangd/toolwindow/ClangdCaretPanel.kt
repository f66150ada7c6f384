/*
 * Shows a text pane describing clangd's view of the caret position: definition targets, the file's
 * entry point, and line markers on the caret's line. Caret and focus events from editors go to
 * EditorEventListener, which queues a ViewUpdate if the panel is active and the file is supported.
 * The debounced queue waits 600 ms and then runs processUpdate with only the newest update.
 * processUpdate collects three strings from the started language service and writes them to the
 * pane on the UI dispatcher. The listeners and the queue are tied to this panel's disposal.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.UI
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.cidr.lang.daemon.clang.ClangdCoroutineService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import javax.swing.JTextPane
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClangdCaretPanel(private val project: Project) : ClangdPanelBase() {
  /**
   * Captures the document, offset and file when the event fires, so the delayed run uses those
   * values rather than the editor's later state.
   */
  private data class ViewUpdate(val document: Document, val offset: Int, val virtualFile: VirtualFile)

  private val output = JTextPane(DefaultStyledDocument())
  private val panelScope = ClangdCoroutineService.getInstance(project).getChildScope("ClangdCaretPanel")
  // Debounced: only the latest caret position is processed
  private val updateQueue =
    DebouncedUpdates.forScope<ViewUpdate>(panelScope, "Clang Caret Context Queue", 600.toDuration(DurationUnit.MILLISECONDS)).runLatest { update ->
      processUpdate(update.document, update.offset, update.virtualFile)
    }.cancelOnDispose(this)

  inner class EditorEventListener : CaretListener, FocusChangeListener {
    override fun caretPositionChanged(event: CaretEvent) {
      update(event.editor)
    }

    override fun focusGained(editor: Editor) {
      update(editor)
    }

    override fun focusLost(editor: Editor) {
    }

    // Does nothing unless the panel is active and clangd supports the document's file.
    private fun update(editor: Editor) {
      if (isPanelActive(project, "clangd", ClangdCaretPanel::class)) {
        val document = editor.document
        val virtualFile = FileDocumentManager.getInstance().getFile(document)
        if (ClangdBridge.isSupported(project, virtualFile)) {
          updateQueue.queue(ViewUpdate(document, editor.caretModel.offset, virtualFile!!))
        }
      }
    }
  }

  private suspend fun processUpdate(document: Document, offset: Int, virtualFile: VirtualFile) {
    // When the service has not started, every service call below is skipped and the pane is set to
    // just the two separators, "\n\n".
    val service = ClangLanguageServiceProvider.getIfStarted(project)
    try {
      var gotoResult = ""
      service?.gotoDefinition(virtualFile, offset) {
        // Waits up to 3 seconds; a null result leaves gotoResult empty, and each symbol adds a
        // line of the form "name at path:line:column".
        val resSyms = it.waitForResult(3000L)
        resSyms?.forEach {
          gotoResult += it.name + " at " + it.startLoc.path + ":" + it.startLoc.position.line + ":" + it.startLoc.position.column + "\n"
        }
      }

      var entryPoint = ""
      service?.findEntryPoint(virtualFile) {
        val ep = it.waitForResult(3000L)
        if (ep != null) {
          entryPoint = "Entry point at: " + ep.startLoc + "\n"
        }
        else {
          entryPoint = "No entry point in this file\n"
        }
      }

      var markersResult = ""
      // Markers are requested only for the caret's line, from its start offset to its end offset.
      val lineNumber = document.getLineNumber(offset)
      service?.getSlowLineMarkers(virtualFile, document.getLineStartOffset(lineNumber), document.getLineEndOffset(lineNumber)) {
        val resMarkers = it.waitForResult(5000L)
        resMarkers?.forEach { marker ->
          marker.targets.forEach {
            markersResult += "$it\n"
          }
        }
      }

      // Swing components must be changed on the UI thread, so the text is set there after the
      // waits finish.
      withContext(Dispatchers.UI) {
        output.text = gotoResult + "\n" + entryPoint + "\n" + markersResult
      }
    }
    catch (ex: Throwable) {

    }
  }

  private fun setupTextPane() {
    val sc = StyleContext.getDefaultStyleContext()
    // Builds Lucida Console with justified alignment; passing false merges these attributes
    // instead of replacing existing ones.
    var attrset: AttributeSet = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.FontFamily, "Lucida Console")
    attrset = sc.addAttribute(attrset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    output.setCharacterAttributes(attrset, false)
  }

  init {
    setupTextPane()
    add(JBScrollPane(output))

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    val listener = EditorEventListener()
    // Passing this as the parent disposable removes the listener when the panel is disposed.
    eventMulticaster.addCaretListener(listener, this)
    // Focus listeners exist only on the extended multicaster; without it, only caret moves trigger
    // updates.
    if (eventMulticaster is EditorEventMulticasterEx) {
      eventMulticaster.addFocusChangeListener(listener, this)
    }

  }
}
