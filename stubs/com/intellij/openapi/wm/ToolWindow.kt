// Stand-in for the host IDE's API: the tool windows of a project.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow : Disposable {
  var isVisible = true
  val contentManager = ContentManager(this)

  override fun dispose() {}
}

class ToolWindowManager(private val project: Project) : Disposable {
  private val toolWindows = HashMap<String, ToolWindow>()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  /** What a plug-in descriptor's toolWindow entry makes the host do. */
  fun registerToolWindow(id: String, factory: ToolWindowFactory): ToolWindow = ToolWindow().also {
    toolWindows[id] = it
    Disposer.register(this, it)
    factory.createToolWindowContent(project, it)
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
