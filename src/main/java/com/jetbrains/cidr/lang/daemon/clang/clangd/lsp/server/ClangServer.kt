/*
 * Declares the JSON-RPC protocol with a clangd process and the bus topic for its lifecycle. lsp4j
 * turns ClangServer into a proxy whose @JsonRequest methods return futures and whose
 * @JsonNotification methods send without a reply. Custom methods use explicit clangd/ names, which
 * must match what the server handles. The lifecycle order is initialize, then initialized, and at
 * the end shutdown, then exit. ClangServerListener is where a service announces running, failure,
 * shut-down and memory reports, always through its own message bus.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server

import com.intellij.util.messages.Topic
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangLineMarker
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangRequestParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangSymbol
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest

/** Sizes in KB; [perFile] maps each open file to its size. */
data class ClangMemoryUsageInfo(val workingSet: Long, val drafts: Long, val unsaved: Long, val perFile: Map<String, Long>)

interface ClangServerListener {
  fun onServerRunning()

  fun onServerFailure()

  fun onServerShutDown()

  /**
   * Has an empty default, so listeners that track only server state need not implement it.
   */
  fun onMemoryUsageInfoReceived(info: ClangMemoryUsageInfo) {}

  companion object {
    val TOPIC = Topic("clangd server", ClangServerListener::class.java)
  }
}

/** What the client asks of a clangd process. */
interface ClangServer {
  /**
   * Without a name, lsp4j uses the method name as the JSON-RPC method, here initialize.
   */
  @JsonRequest
  fun initialize(params: Map<String, Any>): CompletableFuture<Any>

  @JsonNotification
  fun initialized(params: Map<String, Any>)

  @JsonRequest
  fun shutdown(): CompletableFuture<Any>

  @JsonNotification
  fun exit()

  @JsonNotification("textDocument/didOpen")
  fun didOpen(params: ClangRequestParams)

  @JsonNotification("textDocument/didChange")
  fun didChange(params: ClangRequestParams)

  @JsonRequest("clangd/dumpTokens")
  fun dumpTokens(params: ClangRequestParams): CompletableFuture<String>

  @JsonRequest("clangd/gotoDefinition")
  fun gotoDefinition(params: ClangRequestParams): CompletableFuture<List<ClangSymbol>>

  @JsonRequest("clangd/entryPoint")
  fun findEntryPoint(params: ClangRequestParams): CompletableFuture<ClangSymbol>

  @JsonRequest("clangd/slowLineMarkers")
  fun getSlowLineMarkers(params: ClangRequestParams): CompletableFuture<List<ClangLineMarker>>

  @JsonRequest("clangd/dumpAST")
  fun dumpAST(params: ClangRequestParams): CompletableFuture<String>

  @JsonRequest("clangd/timingStats")
  fun requestTimingStats(params: ClangRequestParams): CompletableFuture<ClionFileStats>
}
