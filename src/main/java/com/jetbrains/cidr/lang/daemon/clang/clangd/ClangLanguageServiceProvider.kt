package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Project service: creating it launches the main clangd, the indexer and the stateless indexer
 * from the executable that the system property `clangd.executable` names (`clangd` on the PATH by
 * default); they stop with the project, the last started first.
 */
class ClangLanguageServiceProvider(project: Project) : Disposable {
  val ifStarted = start(project, "main")
  val ifStartedIndexer = start(project, "indexer")
  val ifStartedStatelessIndexer = start(project, "stateless-indexer")

  private fun start(project: Project, role: String) = ClangLanguageService(project, role).also { Disposer.register(this, it) }

  override fun dispose() {}

  companion object {
    fun getProvider(project: Project): ClangLanguageServiceProvider? = project.getServiceIfCreated(ClangLanguageServiceProvider::class.java)

    fun getIfStarted(project: Project): ClangLanguageService? = getProvider(project)?.ifStarted
  }
}
