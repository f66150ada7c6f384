// Stand-in for the host IDE's API: the tabs of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JTabbedPane

/** What is registered with a content is disposed with it. */
class Content(val component: JComponent, val displayName: String) : Disposable {
  override fun dispose() {}
}

object ContentFactory {
  fun getInstance() = this

  fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)
}

/** The selected content is the tab that the person picked. */
class ContentManager(private val parent: Disposable) {
  val component = JTabbedPane()
  val contents = ArrayList<Content>()

  val selectedContent: Content? get() = contents.getOrNull(component.selectedIndex)

  fun addContent(content: Content) {
    contents += content
    component.addTab(content.displayName, content.component)
    Disposer.register(parent, content)
  }
}
