/*
 * Drives the clangd tool window end to end. Each test writes its sources to a temporary directory
 * and opens them as a project. It then selects tabs and moves carets on the UI thread, and polls
 * the text a tab shows until it matches or ten seconds pass. Request counts come from the main
 * server's own timing stats, and the project is disposed after each test, which stops its servers.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionActionStats
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryEvent
import example.openProject
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.event.FocusEvent
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import javax.swing.text.StyleConstants
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each test opens a project through the example host, on the stand-in clangd. */
class ClangdToolWindowTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  private val source = "#include <cstdio>\nimport mymod;\nint helper(int a);\nint helper(int a) { return a; }\nint main() {\n  int x = helper(1);\n}\n"

  /**
   * Disposing the project stops its three servers; the test that opens two projects disposes the
   * first one itself.
   */
  @AfterEach
  fun closeProject() = Disposer.dispose(project)

  private fun open(vararg files: Pair<String, String>) {
    project = openProject(files.map { (name, text) -> dir.resolve(name).toFile().apply { writeText(text) }.path })
  }

  /**
   * Runs the action on the UI thread and rethrows whatever it threw in the calling thread, so
   * assertions inside still fail the test.
   */
  private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /**
   * Switching editors by index is how the Info test changes the file whose preamble line is shown.
   */
  private fun editor(index: Int = 0): Editor = onEdt {
    FileEditorManager.getInstance(project).component.selectedIndex = index
    FileEditorManager.getInstance(project).selectedEditor!!.editor
  }

  private fun path(name: String) = dir.resolve(name).toFile().path

  private fun pick(tab: String): Component = onEdt {
    val contentManager = ToolWindowManager.getInstance(project).getToolWindow("clangd")!!.contentManager
    // An unknown tab name gives index -1.
    contentManager.component.selectedIndex = contentManager.contents.indexOfFirst { it.displayName == tab }
    contentManager.selectedContent!!.component
  }

  /**
   * Setting the caret fires the text area's caret listener, which the editor forwards to the event
   * multicaster.
   */
  private fun moveCaret(editor: Editor, offset: Int) = onEdt { editor.component.caretPosition = offset }

  /**
   * Calls the focus listeners directly, so the editor counts as focused without a real window
   * having focus.
   */
  private fun focus(editor: Editor) = onEdt { editor.component.focusListeners.forEach { it.focusGained(FocusEvent(editor.component, FocusEvent.FOCUS_GAINED)) } }

  /**
   * Flattens a component tree to text: text components give their content, tables give one line
   * per row with cells joined by spaces, and containers recurse while skipping children that show
   * nothing.
   */
  private fun shown(c: Component): String = when (c) {
    is JTextComponent -> c.document.run { getText(0, length) }
    is JLabel -> c.text
    is JTable -> (0 until c.rowCount).joinToString("\n") { r -> (0 until c.columnCount).joinToString(" ") { "${c.getValueAt(r, it)}" } }
    is Container -> c.components.map { shown(it) }.filter { it.isNotEmpty() }.joinToString("\n")
    else -> ""
  }

  /**
   * Depth-first search that returns the first component of the type.
   */
  private fun <T> find(c: Component, type: Class<T>): T? =
    if (type.isInstance(c)) type.cast(c) else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, type) }

  /**
   * Polls every 50 ms; after ten seconds it fails with the last text shown, else it returns the
   * text that matched.
   */
  private fun await(panel: Component, shows: (String) -> Boolean): String {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      val text = onEdt { shown(panel) }
      if (shows(text)) return text
      check(System.currentTimeMillis() < deadline) { "not shown: $text" }
      Thread.sleep(50)
    }
  }

  /** How often the main server served [action] for [name], from its own timing stats. */
  private fun served(name: String, action: String) = ClangLanguageServiceProvider.getIfStarted(project)!!
    .requestTimingStats(VirtualFile(path(name))).get().actions!![action]?.counter ?: 0

  @Test
  fun startLaunchesThreeServersAndFillsTheToolWindow() {
    open("a.cpp" to source)
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    val services = listOf(provider.ifStarted, provider.ifStartedIndexer, provider.ifStartedStatelessIndexer)
    // Each of the three roles must have a live process.
    assertTrue(services.all { ProcessHandle.of(it.serverPid.toLong()).isPresent })
    val contents = ToolWindowManager.getInstance(project).getToolWindow("clangd")!!.contentManager.contents
    assertEquals(listOf("Tokens", "Caret", "AST", "Info", "Timings"), contents.map { it.displayName })
  }

  @Test
  fun tokensShowTheCaretLine() {
    open("a.cpp" to source)
    val panel = pick("Tokens")
    moveCaret(editor(), source.indexOf("x ="))
    val text = await(panel) { it.isNotEmpty() }
    assertEquals(listOf("keyword 'int' 6:3", "identifier 'x' 6:7", "punctuation '=' 6:9", "identifier 'helper' 6:11"), text.lines().take(4))
  }

  @Test
  fun caretShowsDefinitionsEntryPointAndLineMarkers() {
    open("a.cpp" to source)
    val panel = pick("Caret")
    moveCaret(editor(), source.indexOf("helper(int a) {"))
    val p = path("a.cpp")
    assertEquals("helper at $p:3:5\nhelper at $p:4:5\n\nEntry point at: $p:5:5\n\nhelper at $p:3:5\n", await(panel) { it.isNotBlank() })
  }

  @Test
  fun astShowsColouredOutlineAndIsFetchedAgainOnlyOnChange() {
    open("a.cpp" to source)
    val panel = pick("AST")
    val editor = editor()
    moveCaret(editor, source.indexOf("x ="))
    // The enclosing function comes first, then the variable, indented by two spaces.
    await(panel) { it == "FunctionDecl main int 5:5\n  VarDecl x int 6:7" }
    val pane = find(panel, JTextPane::class.java)!!
    // Reads the foreground colour of the first character of the word's first occurrence.
    val colourAt = { word: String -> onEdt { StyleConstants.getForeground(pane.styledDocument.getCharacterElement(pane.text.indexOf(word)).attributes) } }
    assertEquals(Color.GREEN, colourAt("main"))
    assertEquals(Color.CYAN, colourAt("int 5"))

    moveCaret(editor, source.indexOf("helper(1)"))
    // A caret move inside the same function with no edit must not fetch the AST again, so the
    // count stays at 1.
    Thread.sleep(1500)
    assertEquals(1, served("a.cpp", "dumpAST"))
    // The edit changes the document, and the caret move after it causes the second fetch.
    onEdt { editor.component.insert(" ", source.indexOf("helper(1)")) }
    moveCaret(editor, source.indexOf("x ="))
    await(panel) { served("a.cpp", "dumpAST") == 2 }

    // Offset 3 is inside the include line, which has no AST, and the message is shown in red.
    moveCaret(editor, 3)
    await(panel) { it == "AST is unavailable" }
    assertEquals(Color.RED, colourAt("AST"))
  }

  @Test
  fun infoShowsServersMemoryPreambleAndModules() {
    open("a.cpp" to source, "b.cpp" to "#include <vector>\nint f();\n")
    val panel = pick("Info")
    val running = Regex("Clangd server PID: \\d+ \\[Running], Clangd indexer PID: \\d+ \\[Running], Clangd stateless indexer PID: \\d+ \\[Running]")
    // Waits until all three servers are running and a.cpp shows one preamble parse.
    var text = await(panel) { running in it && "Preamble [reparsed: 1, cancelled: 0, reused: 0" in it }
    assertTrue(Regex("working set: \\d+\\.\\d\\d MB") in text, text)
    // The import of mymod yields one module event; a.cpp is only a few KB, so kb/1024 prints as
    // 0.00 MB.
    assertTrue("mymod 1" in text && "${path("a.cpp")} 0.00 MB" in text, text)

    val second = editor(1)
    // Offset 18 is just past "#include <vector>\n" (17 characters plus the newline), so the edit
    // leaves the preamble intact and it is reused.
    onEdt { second.component.insert("int g();\n", 18) }
    await(panel) { "Preamble [reparsed: 1, cancelled: 0, reused: 1" in it }
    editor(0)
    // Counts are kept per file, so switching back to a.cpp shows its own reuse count of 0.
    text = await(panel) { "Preamble [reparsed: 1, cancelled: 0, reused: 0" in it }
    assertTrue("Clangd modules path: " in text && "C++20 modules path: " in text, text)
  }

  @Test
  fun timingsRefreshShowsSortedActionsOfTheLastFocusedFile() {
    open("a.cpp" to source)
    val editor = editor()
    val tokens = pick("Tokens")
    moveCaret(editor, 30)
    await(tokens) { it.isNotEmpty() }
    val ast = pick("AST")
    moveCaret(editor, source.indexOf("x ="))
    await(ast) { it.startsWith("FunctionDecl") }
    val panel = pick("Timings")
    val labelSetOffEdt = mutableListOf<String>()
    // Records every label text change made off the UI thread; the list must stay empty.
    onEdt { find(panel, JLabel::class.java)!!.addPropertyChangeListener("text") { if (!SwingUtilities.isEventDispatchThread()) labelSetOffEdt += "${it.newValue}" } }
    focus(editor)
    onEdt { find(panel, JButton::class.java)!!.doClick() }
    val text = await(panel) { "dumpAST" in it }
    assertTrue("File: ${path("a.cpp")}" in text, text)
    assertEquals(listOf<String>(), labelSetOffEdt)
    // timingStats appears too, because the refresh's own stats request is counted.
    assertEquals(listOf("Action", "dumpAST", "dumpTokens", "timingStats"), text.lines().dropWhile { !it.startsWith("Action") }.map { it.substringBefore(' ') })
  }

  @Test
  fun timingsAverageIsTotalOverCount() {
    open("a.cpp" to source)
    val panel = pick("Timings") as ClangdTimingsPanel
    // Sets the stats directly; the average is total over count, 300 / 4 = 75.00 ms, followed by
    // last, total and count.
    panel.fileStats = ClangdTimingsPanel.FileStats("a.cpp", listOf(ClionActionStats("dumpAST", 50, 300, 4)))
    assertTrue("dumpAST 75.00 ms 50 ms 300 ms 4" in await(panel) { "dumpAST" in it })
  }

  @Test
  fun onlyTheSelectedTabOfAVisibleToolWindowSendsRequests() {
    open("a.cpp" to source)
    val editor = editor()
    // Info is selected while the caret moves, and Tokens is selected only once the window is
    // hidden, so neither move may reach the server.
    pick("Info")
    moveCaret(editor, source.indexOf("x ="))
    pick("Tokens")
    onEdt { ToolWindowManager.getInstance(project).getToolWindow("clangd")!!.isVisible = false }
    moveCaret(editor, 30)
    Thread.sleep(1500)
    assertEquals(listOf(0, 0, 0), listOf("dumpTokens", "gotoDefinition", "dumpAST").map { served("a.cpp", it) })
  }

  @Test
  fun preambleLineCountsReparsesCancelsAndFailuresOfOneError() {
    // With no files open, every counter shows N/A; the first project is disposed here because open
    // replaces it.
    open()
    val panel = pick("Info")
    assertTrue("Preamble [reparsed: N/A, cancelled: N/A, reused: N/A, failed: N/A, empty: N/A]" in shown(panel))
    Disposer.dispose(project)

    open("a.cpp" to source)
    val service = ClangLanguageServiceProvider.getIfStarted(project)!!
    for ((result, error) in listOf("cancel" to null, "failure" to "DidntHitTargetFile", "failure" to "Other")) {
      // Feeds events through the notification method: each failure counts under both the plain
      // failure key and the failure key with its error, so the two failures give failed 2, of
      // which 1 is DidntHitTargetFile.
      service.telemetryEvent(ClangTelemetryEvent("preamble", path("a.cpp"), result, error, null))
    }
    await(pick("Info")) { "Preamble [reparsed: 0, cancelled: 1, reused: 0, failed: 2 (1 didn't hit)]" in it }
  }

  @Test
  fun infoShowsFailureWhenAServerDiesAndShutDownAfterAnOrderlyStop() {
    open("a.cpp" to source)
    val panel = pick("Info")
    val provider = ClangLanguageServiceProvider.getProvider(project)!!
    await(panel) { "indexer PID: ${provider.ifStartedIndexer.serverPid} [Running]" in it }
    // Killing the indexer from outside leaves stopping false, which reports Failure; disposing the
    // stateless indexer sets it first, which reports Shut down.
    ProcessHandle.of(provider.ifStartedIndexer.serverPid.toLong()).get().destroy()
    Disposer.dispose(provider.ifStartedStatelessIndexer)
    await(panel) { "Clangd indexer PID: -1 [Failure], Clangd stateless indexer PID: -1 [Shut down]" in it }
  }

  @Test
  fun filesThatAreNotCOrCppAreSkipped() {
    // A .txt file is never sent to the server, so it has no parsed version, the Tokens tab stays
    // empty and Timings never shows its path.
    open("notes.txt" to "int x = 1;\n")
    assertFalse(ClangdBridge.isSupported(project, null))
    assertEquals(null, ClangLanguageServiceProvider.getIfStarted(project)!!.getParsed(VirtualFile(path("notes.txt"))))
    val editor = editor()
    val tokens = pick("Tokens")
    moveCaret(editor, 5)
    val timings = pick("Timings")
    focus(editor)
    onEdt { find(timings, JButton::class.java)!!.doClick() }
    Thread.sleep(1500)
    assertEquals("", shown(tokens))
    assertFalse(path("notes.txt") in shown(timings))
  }
}
