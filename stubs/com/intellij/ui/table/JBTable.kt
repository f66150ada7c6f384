// Stand-in for the host IDE's API: a plain Swing table.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

class JBTable(model: TableModel) : JTable(model)
