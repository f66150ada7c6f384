/*
 * Runs one clangd process for a role and talks to it through lsp4j JSON-RPC over the process's
 * stdin and stdout. Supported files opened in editors are sent whole with didOpen, then again with
 * didChange after every edit, each time with a higher version. Request methods wrap the returned
 * future in a ClangPendingResult and give it to the caller's callback at once. Notifications from
 * the server arrive on lsp4j's listening thread, where parsed versions are stored and memory and
 * telemetry reports are republished on the UI thread. The exit handler reports a shut-down or a
 * failure depending on whether dispose has set the stopping flag first.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangLineMarker
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangParsedFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangRequestParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangSymbol
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryListener
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification

/** A request's result: [waitForResult] gives it, or null on time-out or error. */
class ClangPendingResult<T>(private val future: CompletableFuture<T>) {
  /**
   * Blocks the calling thread for up to timeoutMs; a time-out, an interrupt, a cancelled future
   * and an error reply all become null, so the caller cannot tell them apart.
   */
  fun waitForResult(timeoutMs: Long): T? = try {
    future.get(timeoutMs, TimeUnit.MILLISECONDS)
  }
  catch (e: Exception) {
    null
  }
}

/**
 * One clangd process, spoken to in JSON-RPC with LSP framing over its stdin and stdout. Editors'
 * C/C++ files are opened on it and each edit is sent; what it reports is published on [messageBus].
 */
class ClangLanguageService(project: Project, role: String) : Disposable {
  val messageBus = MessageBus()
  val telemetry = ClangTelemetry()
  /**
   * One directory per IDE process and role, so the three services of a project never share module
   * caches; for example, pid 4321 and role indexer give clangd-4321-indexer under the temp
   * directory.
   */
  private val cacheDir = File(System.getProperty("java.io.tmpdir"), "clangd-${ProcessHandle.current().pid()}-$role")
  val clangdModulesPath = "$cacheDir/modules"
  val cpp20ModulesPath = "$cacheDir/cxx20-modules"

  /** -1 when the process is not running. */
  @Volatile
  var serverPid = -1
    /**
     * Written only by init and by the exit handler, which can run on another thread.
     */
    private set

  /**
   * Set by dispose before it asks the server to stop, so the exit handler that runs afterwards
   * reports a shut-down and not a failure.
   */
  @Volatile
  private var stopping = false
  /**
   * Keyed by file path and filled only by the clangd/parsed notification; a later report
   * overwrites an earlier one.
   */
  private val parsedFiles = ConcurrentHashMap<String, ClangParsedFile>()
  /**
   * Per-path counter: putIfAbsent with 0 marks a file as opened, and each send adds one, so
   * didOpen carries version 1 and the first edit carries version 2.
   */
  private val versions = ConcurrentHashMap<String, Int>()
  /**
   * Creating the service spawns clangd here; the executable comes from the clangd.executable
   * property, or else clangd on the PATH, and stderr goes to the IDE's own.
   */
  private val process = ProcessBuilder(System.getProperty("clangd.executable", "clangd"), "--role=$role",
                                       "--modules-path=$clangdModulesPath", "--cxx20-modules-path=$cpp20ModulesPath")
    .redirectError(ProcessBuilder.Redirect.INHERIT).start()
  private val server: ClangServer

  init {
    // The pid is set before the exit hook is registered, so the reset to -1 after an early exit is
    // not overwritten afterwards.
    serverPid = process.pid().toInt()
    process.onExit().thenRun {
      serverPid = -1
      publish(ClangServerListener.TOPIC) { if (stopping) onServerShutDown() else onServerFailure() }
    }
    // Passing this as the local service makes lsp4j route server notifications to the
    // @JsonNotification methods below; ClangServer becomes the proxy for outgoing calls.
    val launcher = Launcher.createLauncher(this, ClangServer::class.java, process.inputStream, process.outputStream)
    launcher.startListening()
    server = launcher.remoteProxy
    // initialized and the Running event follow only after the initialize reply arrives.
    server.initialize(mapOf("processId" to ProcessHandle.current().pid())).thenRun {
      server.initialized(emptyMap())
      publish(ClangServerListener.TOPIC) { onServerRunning() }
    }
    // Connected with this as parent, so disposing the service ends the subscription; files reach
    // open only through this event.
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        if (ClangdBridge.isSupported(project, file)) open(file)
      }
    })
  }

  private fun open(file: VirtualFile) {
    // Returns early for a path that is already open, so a second editor on the same file sends no
    // second didOpen and adds no second listener.
    if (versions.putIfAbsent(file.path, 0) != null) return
    val document = FileDocumentManager.getInstance().getDocument(file)
    // Every send carries the full current text with the next version; for example, an open
    // followed by two edits sends versions 1, 2 and 3.
    val send = { notify: (ClangRequestParams) -> Unit -> notify(ClangRequestParams(file.path, text = document.text, version = versions.merge(file.path, 1, Int::plus))) }
    send(server::didOpen)
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = send(server::didChange)
    }, this)
  }

  /** Listeners hear each event on the UI thread. */
  private fun <L : Any> publish(topic: Topic<L>, event: L.() -> Unit) =
    ApplicationManager.getApplication().invokeLater { messageBus.syncPublisher(topic).event() }

  /**
   * Calls the callback at once, before any reply arrives; the callback chooses whether to block
   * and for how long.
   */
  private fun <T> request(c: (ClangPendingResult<T>) -> Unit, future: CompletableFuture<T>) = c(ClangPendingResult(future))

  /** The version that the server last reported parsed, or null before its first parse. */
  fun getParsed(file: VirtualFile): ClangParsedFile? = parsedFiles[file.path]

  fun dumpTokens(file: VirtualFile, offset: Int, c: (ClangPendingResult<String>) -> Unit) =
    request(c, server.dumpTokens(ClangRequestParams(file.path, offset)))

  fun gotoDefinition(file: VirtualFile, offset: Int, c: (ClangPendingResult<List<ClangSymbol>>) -> Unit) =
    request(c, server.gotoDefinition(ClangRequestParams(file.path, offset)))

  fun findEntryPoint(file: VirtualFile, c: (ClangPendingResult<ClangSymbol>) -> Unit) =
    request(c, server.findEntryPoint(ClangRequestParams(file.path)))

  fun getSlowLineMarkers(file: VirtualFile, start: Int, end: Int, c: (ClangPendingResult<List<ClangLineMarker>>) -> Unit) =
    request(c, server.getSlowLineMarkers(ClangRequestParams(file.path, start, end)))

  fun dumpAST(file: VirtualFile, offset: Int, c: (ClangPendingResult<String>) -> Unit) =
    request(c, server.dumpAST(ClangRequestParams(file.path, offset)))

  /**
   * Unlike the other requests, this one returns the bare future, so the caller may wait on it with
   * no time-out.
   */
  fun requestTimingStats(file: VirtualFile): CompletableFuture<ClionFileStats> = server.requestTimingStats(ClangRequestParams(file.path))

  @JsonNotification("clangd/parsed")
  fun parsed(file: ClangParsedFile) {
    parsedFiles[file.file] = file
  }

  @JsonNotification("clangd/memoryUsage")
  fun memoryUsage(info: ClangMemoryUsageInfo) = publish(ClangServerListener.TOPIC) { onMemoryUsageInfoReceived(info) }

  @JsonNotification("telemetry/event")
  fun telemetryEvent(event: ClangTelemetryEvent) {
    telemetry.record(event)
    // Listeners get the same live object after it has been updated, so when they run on the UI
    // thread it may already hold later events.
    publish(ClangTelemetryListener.TOPIC) { onTelemetry(telemetry) }
  }

  /** An orderly stop: shutdown and exit, then the process ends and Shut down is published. */
  override fun dispose() {
    stopping = true
    try {
      // Waits up to two seconds for the shutdown reply; exit is sent only if that reply came, and
      // any failure is ignored.
      server.shutdown().get(2, TimeUnit.SECONDS)
      server.exit()
    }
    catch (e: Exception) {
    }
    // Kills the process if it is still alive two seconds later; in either case the exit handler
    // then publishes Shut down, because stopping is already set.
    if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy()
  }
}
