/*
 * Shows clangd's AST dump for the caret position of the active editor in a read-only styled text
 * pane. Caret moves and editor focus changes reach the synchronizer, which turns them into updates
 * on a 600 ms debounced queue. Each update is checked against the last editor, line and parsed
 * version shown, then the dump is requested from the language service. The result is posted to the
 * UI thread, split on inline color tags and appended chunk by chunk.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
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
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.ClangdCoroutineService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import java.awt.Color
import java.util.regex.Pattern
import javax.swing.JTextPane
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.Nls

internal class ClangdASTPanel(private val project: Project) : ClangdPanelBase() {
  /**
   * Owns all shown text; every redraw clears it before appending.
   */
  private val output = JTextPane(DefaultStyledDocument())

  init {
    add(JBScrollPane(output))
    output.background = Color.DARK_GRAY

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    val viewSynchronizer = ASTViewSynchronizer(this, project)
    // Both listeners are tied to the panel's lifetime, so disposing the panel unregisters them.
    eventMulticaster.addCaretListener(viewSynchronizer, this)
    // Focus events exist only on the extended multicaster; without it, only caret moves trigger
    // refreshes.
    if (eventMulticaster is EditorEventMulticasterEx) {
      eventMulticaster.addFocusChangeListener(viewSynchronizer, this)
    }
  }

  /**
   * Needs read access; returns with no change if the document has no file or the service is not
   * started.
   */
  private fun showAST(editor: Editor, editorOffset: Int) {
    ApplicationManager.getApplication().assertReadAccessAllowed()
    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    val languageServerService = ClangLanguageServiceProvider.getIfStarted(project) ?: return

    languageServerService.dumpAST(virtualFile, editorOffset) { pendingResult ->
      try {
        // Waits at most 5000 ms; a timeout or any other exception leaves the old dump on screen.
        val ast = pendingResult.waitForResult(5000)
        ApplicationManager.getApplication().invokeLater { showAST(ast) }
      }
      catch (e: Exception) {
      }
    }
  }

  /**
   * Null gives an "unavailable" message and 1,000,000 characters or more gives a "too long"
   * message, both in red, instead of rendering.
   */
  private fun showAST(ast: String?) {
    if (ast == null) {
      output.text = ""
      append(output, ClangdBundle.message("clangd.panel.ast.unavailable"), Color.RED)
      return
    }
    if (ast.length >= 1_000_000) {
      output.text = ""
      append(output, ClangdBundle.message("clangd.panel.ast.is.too.long"), Color.RED)
      return
    }
    val textWithColors = processColorsInAST(ast)
    output.text = ""
    for ((text, color) in textWithColors) {
      append(output, text, color)
    }
  }

  /**
   * Moving the caret to the end and setting character attributes before replaceSelection makes the
   * inserted text take this style; a null color keeps the pane's default foreground.
   */
  private fun append(tp: JTextPane, @Nls msg: String, c: Color?) {
    val sc = StyleContext.getDefaultStyleContext()
    var attrSet: AttributeSet = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.FontFamily, "Lucida Console")
    attrSet = sc.addAttribute(attrSet, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED)
    if (c != null) {
      attrSet = sc.addAttribute(attrSet, StyleConstants.Foreground, c)
    }
    tp.caretPosition = tp.document.length
    tp.setCharacterAttributes(attrSet, false)
    tp.replaceSelection(msg)
  }

  private class ASTViewSynchronizer(val panel: ClangdASTPanel, val project: Project) : CaretListener, FocusChangeListener {
    private val panelScope = ClangdCoroutineService.getInstance(project).getChildScope("ClangdASTPanel")
    /**
     * runLatest keeps only the newest update from a burst, and disposing the panel cancels the
     * queue.
     */
    private val updateQueue = DebouncedUpdates.forScope<ASTViewUpdate>(panelScope, "Clang AST View queue", 600.toDuration(DurationUnit.MILLISECONDS))
                                .runLatest { update -> processUpdate(update) }
                                .cancelOnDispose(panel)

    /**
     * Last shown editor, line and parsed version; -1 means nothing has been shown yet.
     */
    var curEditor: Editor? = null
    var curLine: Int = -1
    var curClangFileVersion: Int = -1

    override fun caretPositionChanged(event: CaretEvent) {
      if (!isPanelActive(project, "clangd", ClangdASTPanel::class)) return
      refreshIfNeed(event.editor)
    }

    override fun focusGained(editor: Editor) {
      if (!isPanelActive(project, "clangd", ClangdASTPanel::class)) return
      refreshIfNeed(editor)
    }

    override fun focusLost(editor: Editor) {
    }

    private fun refreshIfNeed(editor: Editor) {
      // Offset and line are read when the event fires, so the update uses that position even if
      // the caret moves before processing.
      val offset = editor.caretModel.offset
      val line = editor.offsetToLogicalPosition(offset).line
      val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
      if (!ClangdBridge.isSupported(project, virtualFile)) return
      updateQueue.queue(ASTViewUpdate(virtualFile!!, editor, offset, line))
    }

    private fun processUpdate(update: ASTViewUpdate) {
      val languageServerService = ClangLanguageServiceProvider.getIfStarted(project) ?: return
      val response = languageServerService.getParsed(update.virtualFile) ?: return
      if ((curEditor == update.editor) && (curLine == update.line) && (curClangFileVersion == response.version)) return
      curEditor = update.editor
      curLine = update.line
      curClangFileVersion = response.version
      // Runs under a blocking read action because showAST asserts read access.
      runReadActionBlocking { panel.showAST(update.editor, update.offset) }
    }

    private data class ASTViewUpdate(
      val virtualFile: VirtualFile,
      val editor: Editor,
      val offset: Int,
      val line: Int
    )
  }

  companion object {
    /**
     * The lazy group ends each match at the first closing tag, and since . does not cross
     * newlines, a tag spanning lines stays as raw text.
     */
    private val COLORED_TEXT_PATTERN: Pattern = Pattern.compile("<color name=([\\w]+)>(.*?)</color>")

    // Splits the AST dump into text parts, coloring those wrapped in <color name=...> tags
    private fun processColorsInAST(ast: String): List<Pair<String, Color?>> {
      val matcher = COLORED_TEXT_PATTERN.matcher(ast)
      val result: MutableList<Pair<String, Color?>> = ArrayList()
      // For "a<color name=RED>b</color>c" this yields ("a", null), ("b", red), ("c", null).
      var lastMatchEnd = 0
      while (matcher.find()) {
        val curMatchStart = matcher.start()
        if (lastMatchEnd < curMatchStart) {
          result.add(Pair(ast.substring(lastMatchEnd, curMatchStart), null))
        }
        val name = matcher.group(1)
        val text = matcher.group(2)
        result.add(Pair(text, toColor(name!!)))
        lastMatchEnd = matcher.end()
      }
      // Keeps any text after the last tag, or the whole dump if no tag matched.
      if (lastMatchEnd != ast.length) {
        result.add(Pair(ast.substring(lastMatchEnd), null))
      }
      return result
    }

    /**
     * Unknown names fall back to black.
     */
    private fun toColor(name: String) = when (name) {
      "BLACK" -> Color.BLACK
      "BLUE" -> Color.BLUE
      "CYAN" -> Color.CYAN
      "MAGENTA" -> Color.MAGENTA
      "GREEN" -> Color.GREEN
      "RED" -> Color.RED
      "WHITE" -> Color.WHITE
      "YELLOW" -> Color.YELLOW
      else -> Color.BLACK
    }
  }
}
