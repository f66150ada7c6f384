package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryListener
import javax.swing.JTextPane
import javax.swing.table.AbstractTableModel

/**
 * Two columns, name and value; the Info panel refreshes its table after each new set of rows.
 */
abstract class NameValueModel : AbstractTableModel() {
  protected var rows: List<Pair<String, Any>> = emptyList()

  override fun getRowCount() = rows.size

  override fun getColumnCount() = 2

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = rows[rowIndex].toList()[columnIndex]
}

/** Memory of each open file, KB shown as MB. */
class PerFileModel : NameValueModel() {
  fun setPerFile(perFile: Map<String, Long>) {
    rows = perFile.map { it.key to kb2Mb(it.value) }
  }
}

/** Module events counted by module name. */
class PerModuleModel : NameValueModel() {
  fun setPerModule(perModule: Map<String, Int>) {
    rows = perModule.map { it.key to it.value }
  }
}

/**
 * Rewrites the preamble line and refills the per-module table on each telemetry event of the main
 * server.
 */
internal class PreambleTelemetryListener(
  private val label: JTextPane,
  private val panel: ClangdInfoPanel,
  private val perModuleModel: PerModuleModel,
  private val perModuleTable: JBTable
) : ClangTelemetryListener {
  override fun onTelemetry(telemetry: ClangTelemetry) {
    label.text = panel.makePreambleStatsText(panel.project)
    perModuleModel.setPerModule(telemetry.moduleEvents)
    perModuleTable.updateUI()
  }
}

/**
 * Rewrites the preamble line for the newly selected editor's file.
 */
internal class FileEditorListener(private val label: JTextPane, private val panel: ClangdInfoPanel) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    label.text = panel.makePreambleStatsText(panel.project)
  }
}
