package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlin.reflect.KClass

/**
 * A tool-window tab: what is added fills it, and its listeners and queues are disposed with it.
 */
open class ClangdPanelBase : JPanel(BorderLayout()), Disposable {
  override fun dispose() {}
}

/**
 * True only while tool window [id] is visible and its selected tab is a panel of [panelClass].
 */
fun isPanelActive(project: Project, id: String, panelClass: KClass<out ClangdPanelBase>): Boolean {
  val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(id) ?: return false
  return toolWindow.isVisible && panelClass.isInstance(toolWindow.contentManager.selectedContent?.component)
}

fun kb2Mb(kb: Long): String = String.format("%.2f MB", kb / 1024.0)
