package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry

import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

enum class BuildPreambleError {
  DidntHitTargetFile
}

/**
 * A preamble event has [file] and [result] (parse, reuse, failure or cancel; a cancelled parse is
 * also a parse) and, for a failure, its [error]; a module event has its module [name].
 */
data class ClangTelemetryEvent(val kind: String, val file: String?, val result: String?, val error: String?, val name: String?)

class PreambleTelemetry {
  private val counts = ConcurrentHashMap<String, Int>()

  internal fun record(file: String, result: String, error: String?) {
    listOfNotNull("$file $result", error?.let { "$file $result $it" }).forEach { counts.merge(it, 1, Int::plus) }
  }

  private fun count(key: String) = counts[key] ?: 0

  fun getPreambleParses(file: String) = count("$file parse")

  fun getPreambleReuses(file: String) = count("$file reuse")

  fun getPreambleFailures(file: String) = count("$file failure")

  fun getPreambleFailures(file: String, error: BuildPreambleError) = count("$file failure $error")

  fun getPreambleCancels(file: String) = count("$file cancel")
}

/** What one server reported: preamble counts per file, and module events per module. */
class ClangTelemetry {
  val preambleTelemetry = PreambleTelemetry()
  val moduleEvents = ConcurrentHashMap<String, Int>()

  fun record(event: ClangTelemetryEvent) {
    if (event.kind == "module") moduleEvents.merge(event.name!!, 1, Int::plus)
    else preambleTelemetry.record(event.file!!, event.result!!, event.error)
  }
}

interface ClangTelemetryListener {
  fun onTelemetry(telemetry: ClangTelemetry)

  companion object {
    val TOPIC = Topic("clangd telemetry", ClangTelemetryListener::class.java)
  }
}
