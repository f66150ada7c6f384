/*
 * Builds the clangd tool window from five panels, one per tab, in the order of the list, which the
 * tests check by display name. Each panel is registered under its content, so closing the tab
 * disposes the panel's listeners. Contents are created with isLockable false.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/** Fills tool window "clangd" with the five panels as tabs, each disposed with its tab. */
class ClangdToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val panels = listOf("Tokens" to ClangdTokensPanel(project), "Caret" to ClangdCaretPanel(project), "AST" to ClangdASTPanel(project),
                        "Info" to ClangdInfoPanel(project), "Timings" to ClangdTimingsPanel(project))
    for ((name, panel) in panels) {
      val content = ContentFactory.getInstance().createContent(panel, name, false)
      Disposer.register(content, panel)
      toolWindow.contentManager.addContent(content)
    }
  }
}
