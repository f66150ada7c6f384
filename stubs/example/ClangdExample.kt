// The example: does the host IDE's part and no more. It makes a project, runs the plug-in's
// project-open activity, opens the files named on the command line in editors, registers the tool
// window that plugin.xml names, and shows editors and tool window in one window.
package example

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFrame
import javax.swing.JSplitPane
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

private fun pluginEntry(tag: String): Element {
  val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Project::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  return descriptor.getElementsByTagName(tag).item(0) as Element
}

private fun instance(entry: Element, attribute: String) = Class.forName(entry.getAttribute(attribute)).getDeclaredConstructor().newInstance()

/** Opens a project as the host would, with [files] in editors and the tool window that plugin.xml names. */
fun openProject(files: List<String>): Project {
  val project = Project()
  runBlocking { (instance(pluginEntry("postStartupActivity"), "implementation") as ProjectActivity).execute(project) }
  SwingUtilities.invokeAndWait {
    files.forEach { FileEditorManager.getInstance(project).openFile(VirtualFile(File(it).absolutePath)) }
    val toolWindow = pluginEntry("toolWindow")
    ToolWindowManager.getInstance(project).registerToolWindow(toolWindow.getAttribute("id"), instance(toolWindow, "factoryClass") as ToolWindowFactory)
  }
  return project
}

fun main(args: Array<String>) {
  val project = openProject(args.toList())
  SwingUtilities.invokeLater {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(pluginEntry("toolWindow").getAttribute("id"))!!
    JFrame("clangd").apply {
      add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, FileEditorManager.getInstance(project).component, toolWindow.contentManager.component)
            .apply { dividerLocation = 450 })
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          Disposer.dispose(project)
          exitProcess(0)
        }
      })
      setSize(1300, 750)
      isVisible = true
    }
  }
}
