package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ClangdBridge {
  private val C_CPP_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "ixx", "cppm")

  /** False for a missing file and for a file that is not C or C++. */
  fun isSupported(project: Project, file: VirtualFile?): Boolean = file != null && file.extension.lowercase() in C_CPP_EXTENSIONS
}
