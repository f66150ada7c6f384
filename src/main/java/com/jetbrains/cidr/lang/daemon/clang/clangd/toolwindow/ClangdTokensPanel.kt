/*
 * Shows clangd's token dump for the caret position in the active editor. Caret moves and editor
 * focus gains feed one listener, which drops events when the panel is inactive or the file is
 * unsupported. The remaining events go into a debounced queue that waits 600 ms and runs only the
 * latest request. The request asks the running language service for the tokens, waits for the
 * result with a limit of 3000, then writes the text to the pane on the UI dispatcher.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.UI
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
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.cidr.lang.daemon.clang.ClangdCoroutineService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import javax.swing.JTextPane
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClangdTokensPanel(private val project: Project) : ClangdPanelBase() {
  private val output: JTextPane = JTextPane(DefaultStyledDocument())

  /**
   * A child coroutine scope from the clangd coroutine service; the update queue runs its work in
   * this scope.
   */
  private val panelScope = ClangdCoroutineService.getInstance(project).getChildScope("ClangdTokensPanel")

  /**
   * During a burst of caret moves only the last position is dumped, and the queue is cancelled
   * when the panel is disposed.
   */
  private val updateQueue: UpdateQueue<ViewUpdate> = DebouncedUpdates
    .forScope<ViewUpdate>(panelScope, "Clang Tokens View Queue", 600.milliseconds)
    .runLatest { processUpdate(it.offset, it.virtualFile) }
    .cancelOnDispose(this)

  init {
    setupTextPane()
    add(JBScrollPane(output))

    val mc = EditorFactory.getInstance().eventMulticaster
    val editorEventListener = EditorEventListener()
    mc.addCaretListener(editorEventListener, this)
    if (mc is EditorEventMulticasterEx) {
      mc.addFocusChangeListener(editorEventListener, this)
    }
  }

  private suspend fun processUpdate(offset: Int, virtualFile: VirtualFile) {
    var tokens: String? = null
    // If the language service is not started, tokens stays null and the pane is cleared.
    ClangLanguageServiceProvider.getIfStarted(project)?.dumpTokens(virtualFile, offset) {
      tokens = it.waitForResult(3000)
    }
    withContext(Dispatchers.UI) {
      output.text = tokens
    }
  }

  private data class ViewUpdate(val offset: Int, val virtualFile: VirtualFile)

  inner class EditorEventListener : CaretListener, FocusChangeListener {
    override fun caretPositionChanged(event: CaretEvent) {
      update(event.editor)
    }

    override fun focusGained(editor: Editor) {
      update(editor)
    }

    override fun focusLost(editor: Editor) {}

    private fun update(editor: Editor) {
      // The listeners stay registered for the panel's whole life, so this check keeps hidden
      // panels from queuing requests.
      if (!isPanelActive(project, "clangd", ClangdTokensPanel::class)) return
      val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
      if (!ClangdBridge.isSupported(project, virtualFile)) return
      updateQueue.queue(ViewUpdate(editor.caretModel.offset, virtualFile!!))
    }
  }


  private fun setupTextPane() {
    val sc = StyleContext.getDefaultStyleContext()
    var attrs: AttributeSet = SimpleAttributeSet.EMPTY
    attrs = sc.addAttribute(attrs, StyleConstants.FontFamily, "Lucida Console")
    attrs = sc.addAttribute(attrs, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    // Passing false merges these attributes into the existing ones instead of replacing them.
    output.setCharacterAttributes(attrs, false)
  }
}
