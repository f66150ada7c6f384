/*
 * Resolves message keys to text from one resource bundle, loaded on first use.
 */
package com.jetbrains.cidr.lang.daemon

import java.util.ResourceBundle
import org.jetbrains.annotations.Nls

object ClangdBundle {
  private val bundle = ResourceBundle.getBundle("messages.ClangdBundle")

  @Nls
  fun message(key: String): String = bundle.getString(key)
}
