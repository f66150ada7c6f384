package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** On project open, launches the clangd processes. */
class ClangdStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    project.getService(ClangLanguageServiceProvider::class.java)
  }
}
