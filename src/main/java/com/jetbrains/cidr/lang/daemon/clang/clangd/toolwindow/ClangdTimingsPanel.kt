/*
 * Shows clangd timing statistics for the file in the most recently focused editor. A focus
 * listener records that editor, and the Refresh button asks the running language service for the
 * file's per-action timings. The reply arrives off the UI thread, where the actions are sorted by
 * name before the new stats, the file label and the table are updated on the UI thread. The table
 * model reads the volatile stats field on every call, so replacing that field is all it takes to
 * change what the table shows.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionActionStats
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import javax.swing.table.JTableHeader

class ClangdTimingsPanel(project: Project) : ClangdPanelBase() {
  /**
   * Written by the focus listener and read when Refresh is pressed; while it is null, pressing
   * Refresh does nothing.
   */
  @Volatile
  var lastEditor: Editor? = null

  /**
   * Replaced whole on the UI thread once a timing request completes, and read by the table model.
   */
  @Volatile
  var fileStats: FileStats? = null

  init {
    add(createTable(project))
    val eventMulticaster = EditorFactory.getInstance().eventMulticaster
    if (eventMulticaster is EditorEventMulticasterEx)
      // Registering with this panel as the parent disposable removes the listener when the panel
      // is disposed.
      eventMulticaster.addFocusChangeListener(EditorEventListener(), this)
  }

  private enum class Columns(val index: Int) {
    NAME(0),
    AVERAGE(1),
    LAST(2),
    TOTAL(3),
    COUNT(4)
  }

  /**
   * The table goes straight into a plain panel with no scroll pane, so the column titles are
   * served as row 0 of the model rather than by a visible header.
   */
  private fun createTable(project: Project): JPanel {
    val fileLabel = JLabel("File: ")
    val tableModel = object : AbstractTableModel() {

      override fun getRowCount(): Int {
        // The extra row is the title row, so with no stats loaded the table still shows one row of
        // titles.
        return (fileStats?.actions?.size ?: 0) + 1
      }

      override fun getColumnCount(): Int = Columns.values().size

      override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        if (rowIndex == 0) {
          return when (columnIndex) {
            Columns.NAME.index -> "Action"
            Columns.AVERAGE.index -> "Avg."
            Columns.LAST.index -> "Last"
            Columns.TOTAL.index -> "Total"
            Columns.COUNT.index -> "Count"
            else -> null
          }
        } else {
          // Data rows are shifted by one for the title row; for example, row 3 shows action 2 of
          // the sorted list.
          val index = rowIndex - 1
          val stats: ClionActionStats? = fileStats?.actions?.get(index)
          return when (columnIndex) {
            Columns.NAME.index -> stats?.name ?: "Impossible"
            // Built from the two stored totals; for example, 30 ms over 4 runs gives "7.50 ms".
            Columns.AVERAGE.index -> formatMs(average(stats))
            Columns.LAST.index -> formatMs(stats?.lastTimeMs)
            Columns.TOTAL.index -> formatMs(stats?.totalTimeMs)
            Columns.COUNT.index -> stats?.counter ?: 0
            else -> null
          }
        }
      }

      private fun formatMs(time: Long?): String {
        // A missing value shows as "0 ms" instead of leaving the cell empty.
        return if (time == null) "0 ms" else "$time ms"
      }

      private fun formatMs(time: Double): String {
        return String.format("%.2f", time) + " ms"
      }

      private fun average(stats: ClionActionStats?): Double {
        return if (stats == null) 0.0 else stats.totalTimeMs.toDouble() / stats.counter
      }
    }
    val table = JBTable(tableModel)
    table.tableHeader = JTableHeader()

    val button = JButton("Refresh!")
    button.addActionListener {
      val editor = lastEditor ?: return@addActionListener
      val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
      if (!ClangdBridge.isSupported(project, virtualFile)) return@addActionListener
      if (virtualFile == null) return@addActionListener
      // Nothing is requested unless the language service is already running; this never starts it.
      val ls = ClangLanguageServiceProvider.getIfStarted(project) ?: return@addActionListener
      ls.requestTimingStats(virtualFile).thenAccept { clionFileStats ->
        if (clionFileStats == null) return@thenAccept
        val sortedActionsStats = ArrayList(clionFileStats.actions!!.values)
        // Sorting by name keeps row order stable between refreshes, whatever order the reply map
        // uses.
        if (sortedActionsStats.size > 1) sortedActionsStats.sortBy { it.name }
        // The callback runs off the UI thread, so the stats, label and table change on it.
        ApplicationManager.getApplication().invokeLater {
          fileStats = FileStats(clionFileStats.fileName!!, sortedActionsStats)
          fileLabel.text = "File: ${clionFileStats.fileName}"
          // The model has no change events of its own, so the table is refreshed here to pick up
          // the new row count and values.
          table.updateUI()
        }
      }
    }

    val container = JPanel(BorderLayout())
    container.add(button, BorderLayout.PAGE_START)

    val filePanel = JPanel(BorderLayout())
    filePanel.add(fileLabel, BorderLayout.PAGE_START)
    filePanel.add(table, BorderLayout.CENTER)
    container.add(filePanel, BorderLayout.CENTER)

    return container
  }

  class FileStats(val fileName: String, val actions: List<ClionActionStats>)

  inner class EditorEventListener : FocusChangeListener {

    override fun focusGained(editor: Editor) {
      lastEditor = editor
    }

    override fun focusLost(editor: Editor) {}
  }
}
