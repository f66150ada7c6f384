/*
 * Shows clangd diagnostics in a tool window panel: memory usage, preamble statistics for the
 * selected file, process IDs and statuses of the main server, the indexer and the stateless
 * indexer, module paths, and per-module and per-file tables. The constructor reads the current
 * state from the language service provider, builds the layout, then subscribes to message bus
 * topics. Server lifecycle events, memory reports, preamble telemetry and editor selection changes
 * then update the labels and table models. The three status fields are shared by all lifecycle
 * listeners, because every PID line rebuild reads all three. Each connection is made with this
 * panel as its owner, so it lasts as long as the panel.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdToolWindowBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.BuildPreambleError
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetryListener
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextPane

internal class ClangdInfoPanel(val project: Project) : ClangdPanelBase() {
    /**
     * Marked volatile because listener callbacks write these while PID text rebuilds read them.
     * Each stays at the stopped message until the open-time check below or a lifecycle event
     * changes it.
     */
    @Volatile var mainStatus: String = ClangdToolWindowBundle.message("clangd.toolwindow.status.stopped")
    @Volatile var indexerStatus: String = ClangdToolWindowBundle.message("clangd.toolwindow.status.stopped")
    @Volatile var statelessIndexerStatus: String = ClangdToolWindowBundle.message("clangd.toolwindow.status.stopped")

    init {
        // Each lookup gives null when there is no provider or that server has not started, and
        // then no listeners are attached for that server.
        val service = ClangLanguageServiceProvider.getProvider(project)?.ifStarted
        val indexerService = ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer
        val statelessIndexerService = ClangLanguageServiceProvider.getProvider(project)?.ifStartedStatelessIndexer

        // A started service counts as running at open time only when its PID is not -1. Otherwise
        // the status keeps its stopped default until a lifecycle event arrives.
        if (service != null && service.serverPid != -1) mainStatus = "Running"
        if (indexerService != null && indexerService.serverPid != -1) indexerStatus = "Running"
        if (statelessIndexerService != null && statelessIndexerService.serverPid != -1) statelessIndexerStatus = "Running"

        // Stays at N/A until the first memory report arrives from the main server.
        val memoryUsageLabel = copyableLabel("Memory usage info: N/A")
        val preambleStatsLabel = copyableLabel(makePreambleStatsText(project))
        val pidLabel = copyableLabel(makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus))
        val clangdModulesLabel = copyableLabel(makeClangdModulesLine(project))
        val cpp20ModulesLabel = copyableLabel(makeCpp20ModulesLine(project))
        // perFileModel is filled from memory reports and perModuleModel from preamble telemetry.
        // The tables wrap these same instances, so updates to the models are what the tables show.
        val perFileModel = PerFileModel()
        val perModuleModel = PerModuleModel()
        val perModuleTable = JBTable(perModuleModel)
        val perFileTable = JBTable(perFileModel)

        // Each nested BorderLayout level puts one label at PAGE_START and the next panel in the
        // centre. This stacks the five labels top to bottom and leaves the remaining space to the
        // tables.
        val centerPanel: JPanel = JPanel(BorderLayout()).apply {
            add(memoryUsageLabel, BorderLayout.PAGE_START)

            add(JPanel(BorderLayout()).apply {
                add(preambleStatsLabel, BorderLayout.PAGE_START)

                add(JPanel(BorderLayout()).apply {
                    add(pidLabel, BorderLayout.PAGE_START)

                    add(JPanel(BorderLayout()).apply {
                        add(clangdModulesLabel, BorderLayout.PAGE_START)

                        add(JPanel(BorderLayout()).apply {
                            add(cpp20ModulesLabel, BorderLayout.PAGE_START)

                            add(JPanel().apply {
                                // In a vertical BoxLayout, children with different alignmentX
                                // values are offset from each other. All four children below are
                                // therefore set to LEFT_ALIGNMENT so they line up.
                                layout = BoxLayout(this, BoxLayout.PAGE_AXIS)

                                val modulesLabel = JLabel(ClangdBundle.message("language.cpp.clangd.info.panel.per.module.label"))
                                modulesLabel.alignmentX = Component.LEFT_ALIGNMENT

                                val filesLabel = JLabel(ClangdBundle.message("language.cpp.clangd.info.panel.per.file.label"))
                                filesLabel.alignmentX = Component.LEFT_ALIGNMENT

                                perModuleTable.alignmentX = Component.LEFT_ALIGNMENT
                                perFileTable.alignmentX = Component.LEFT_ALIGNMENT

                                add(modulesLabel)
                                add(perModuleTable)
                                add(filesLabel)
                                add(perFileTable)
                            })
                        })
                    })
                })
            }, BorderLayout.CENTER)
        }

        add(centerPanel)

        if (service != null) {
            // Each event sets only the main status but rebuilds the whole PID line, which also
            // queries all PIDs again. A restarted server therefore shows its new PID.
            service.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
                override fun onServerRunning() {
                    mainStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.running")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerFailure() {
                    mainStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.failure")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerShutDown() {
                    mainStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.shut.down")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                // Only the main server's listener handles memory reports. The indexers' listeners
                // ignore them.
                override fun onMemoryUsageInfoReceived(info: ClangMemoryUsageInfo) {
                    memoryUsageLabel.text = "Memory usage info:" +
                            " working set: ${kb2Mb(info.workingSet)}" +
                            ", drafts: ${kb2Mb(info.drafts)}" +
                            ", unsaved: ${kb2Mb(info.unsaved)}"
                    // Replaces all per-file rows. updateUI then makes the table redraw from the
                    // updated model.
                    perFileModel.setPerFile(info.perFile)
                    perFileTable.updateUI()
                }
            })
        }

        if (indexerService != null) {
            // Same pattern as the main server listener, but only indexerStatus is written.
            indexerService.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
                override fun onServerRunning() {
                    indexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.running")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerFailure() {
                    indexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.failure")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerShutDown() {
                    indexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.shut.down")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }
            })
        }

        if (statelessIndexerService != null) {
            // Same pattern again, writing only statelessIndexerStatus.
            statelessIndexerService.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
                override fun onServerRunning() {
                    statelessIndexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.running")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerFailure() {
                    statelessIndexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.failure")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }

                override fun onServerShutDown() {
                    statelessIndexerStatus = ClangdToolWindowBundle.message("clangd.toolwindow.status.shut.down")
                    pidLabel.text = makePidText(project, mainStatus, indexerStatus, statelessIndexerStatus)
                }
            })
        }

        if (service != null) {
            // Preamble telemetry is subscribed only on the main server. The listener gets the
            // label, the panel, the module model and the module table so it can update all of
            // them.
            service.messageBus.connect(this).subscribe(ClangTelemetryListener.TOPIC, PreambleTelemetryListener(preambleStatsLabel, this, perModuleModel, perModuleTable))
        }
        // Subscribed on the project bus, not a server bus, so editor selection changes are
        // received even when no clangd server has started.
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, FileEditorListener(preambleStatsLabel, this))
    }

    /**
     * Reports counters for the selected editor's file from the main server's preamble telemetry.
     * Reparsed is parses minus cancels: 5 parses with 2 cancelled gives "reparsed: 3, cancelled:
     * 2". Failures with DidntHitTargetFile are counted again on their own and shown in parentheses
     * after the total. The N/A text is used when no editor is selected or the server has not
     * started.
     */
    internal fun makePreambleStatsText(project: Project): String {
        val curFile = FileEditorManager.getInstance(project).selectedEditor?.file?.path
        val service = ClangLanguageServiceProvider.getIfStarted(project)
        val telemetry = service?.telemetry

        return if (curFile != null && telemetry != null) {
            with(telemetry.preambleTelemetry) {
                val parses = getPreambleParses(curFile)
                val reuses = getPreambleReuses(curFile)
                val fails = getPreambleFailures(curFile)
                val didntHitFails = getPreambleFailures(curFile, BuildPreambleError.DidntHitTargetFile)
                val cancels = getPreambleCancels(curFile)

                "Preamble [reparsed: ${parses - cancels}, cancelled: $cancels, reused: $reuses, failed: $fails ($didntHitFails didn't hit)]"
            }
        } else {
            "Preamble [reparsed: N/A, cancelled: N/A, reused: N/A, failed: N/A, empty: N/A]"
        }
    }

    /**
     * PIDs are read again on every call and are not cached. The status strings come from the
     * caller's fields. A server that has not started shows "Unknown", and one with PID 1234 shows
     * "1234 [status]".
     */
    private fun makePidText(project: Project, status: String, indexerStatus: String, statelessIndexerStatus: String): String {
        val pid = ClangLanguageServiceProvider.getProvider(project)?.ifStarted?.serverPid
        val indexerPid = ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer?.serverPid
        val statelessIndexerPid = ClangLanguageServiceProvider.getProvider(project)?.ifStartedStatelessIndexer?.serverPid

        return "Clangd server PID: ${pid?.toString() ?: "Unknown"} [$status], " +
                "Clangd indexer PID: ${indexerPid?.toString() ?: "Unknown"} [$indexerStatus], " +
                "Clangd stateless indexer PID: ${statelessIndexerPid?.toString() ?: "Unknown"} [$statelessIndexerStatus]"
    }

    private fun makeClangdModulesLine(project: Project): String {
        // When the server has not started, modulesPath is null and the string template prints
        // "null".
        val modulesPath = ClangLanguageServiceProvider.getProvider(project)?.ifStarted?.clangdModulesPath
        return "Clangd modules path: $modulesPath"
    }

    private fun makeCpp20ModulesLine(project: Project): String {
        val modulesPath = ClangLanguageServiceProvider.getProvider(project)?.ifStarted?.cpp20ModulesPath
        return "C++20 modules path: $modulesPath"
    }

    /**
     * Returns a component that displays the specified text.
     * The text is capable of being copy-pasted.
     */
    private fun copyableLabel(text: String): JTextPane {
        // The throwaway label is used only for its preferred height. This gives the pane the
        // height of one line of default label text, and the width of Int.MAX_VALUE lets the layout
        // stretch it across the panel.
        val tmpLabel = JLabel("Dummy")
        return JTextPane().apply {
            preferredSize = Dimension(Int.MAX_VALUE, tmpLabel.preferredSize.height)
            // The HTML content type is set before the text, because changing the content type
            // replaces the document. Any text set earlier would be lost.
            contentType = "text/html"
            isEditable = false
            // A null background makes the pane take its parent's colour. Together with the null
            // border, it looks like a plain label while its text can still be selected.
            background = null
            border = null
            this.text = text
        }
    }
}
