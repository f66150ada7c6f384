package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params

/** One shape for what the client sends about a file: its text and version, or an offset range. */
data class ClangRequestParams(
  val file: String,
  val offset: Int? = null,
  val end: Int? = null,
  val text: String? = null,
  val version: Int? = null
)

/** The version of [file] that the server last parsed. */
data class ClangParsedFile(val file: String, val version: Int)

data class ClangPosition(val line: Int, val column: Int)

data class ClangLocation(val path: String, val position: ClangPosition) {
  override fun toString() = "$path:${position.line}:${position.column}"
}

data class ClangSymbol(val name: String, val startLoc: ClangLocation) {
  override fun toString() = "$name at $startLoc"
}

/** A function declared in the asked lines, with the other places that declare it. */
data class ClangLineMarker(val name: String, val startLoc: ClangLocation, val targets: List<ClangSymbol>)

data class ClionActionStats(val name: String, val lastTimeMs: Long, val totalTimeMs: Long, val counter: Int)

data class ClionFileStats(val fileName: String?, val actions: Map<String, ClionActionStats>?)
