/*
 * Resolves tool-window message keys to text; getString throws MissingResourceException for an
 * unknown key.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import java.util.ResourceBundle
import org.jetbrains.annotations.Nls

object ClangdToolWindowBundle {
  private val bundle = ResourceBundle.getBundle("messages.ClangdToolWindowBundle")

  @Nls
  fun message(key: String): String = bundle.getString(key)
}
