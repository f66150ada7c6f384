// Stand-in for the host IDE's API: file documents and the editor tabs of a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JScrollPane
import javax.swing.JTabbedPane

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getInstance() = this

  /**
   * Reads the file from disk on first request and never gives null, unlike IntelliJ's getDocument,
   * which gives null for files it cannot show as text.
   */
  fun getDocument(file: VirtualFile): Document = documents.getOrPut(file) { Document(File(file.path).readText(), file) }

  fun getFile(document: Document): VirtualFile? = document.file
}

class FileEditor(val file: VirtualFile, val editor: Editor)

class FileEditorManagerEvent(val newFile: VirtualFile?)

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    val FILE_EDITOR_MANAGER = Topic("file editor manager", FileEditorManagerListener::class.java)
  }
}

/** One tab an opened file; picking a tab changes the selected editor. */
class FileEditorManager(private val project: Project) {
  val component = JTabbedPane()
  private val editors = ArrayList<FileEditor>()
  private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  val selectedEditor: FileEditor? get() = editors.getOrNull(component.selectedIndex)

  init {
    component.addChangeListener { publisher.selectionChanged(FileEditorManagerEvent(selectedEditor?.file)) }
  }

  /**
   * Opening a file again adds a second tab, whereas IntelliJ selects the open one.
   */
  fun openFile(file: VirtualFile): Editor {
    val editor = Editor(FileDocumentManager.getDocument(file))
    editors += FileEditor(file, editor)
    publisher.fileOpened(this, file)
    component.addTab(File(file.path).name, JScrollPane(editor.component))
    component.selectedIndex = editors.size - 1
    return editor
  }

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
