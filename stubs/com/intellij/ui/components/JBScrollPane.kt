// Stand-in for the host IDE's API: a plain Swing scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component) : JScrollPane(view)
