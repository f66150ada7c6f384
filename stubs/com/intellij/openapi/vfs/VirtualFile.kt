// Stand-in for the host IDE's API: a file on disk.
package com.intellij.openapi.vfs

data class VirtualFile(val path: String) {
  val extension: String get() = path.substringAfterLast('/').substringAfterLast('.', "")
}
