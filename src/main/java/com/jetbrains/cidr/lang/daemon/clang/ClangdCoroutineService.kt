/*
 * Holds one supervisor scope on the default dispatcher and hands out named child scopes under its
 * job, so cancelling it at dispose cancels every child.
 */
package com.jetbrains.cidr.lang.daemon.clang

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

/**
 * Project service whose child scopes end with the project.
 */
class ClangdCoroutineService(project: Project) : Disposable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Each child gets its own SupervisorJob whose parent is the service job, so a failing coroutine
   * cancels neither its siblings nor the service scope.
   */
  fun getChildScope(name: String) = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job) + CoroutineName(name))

  override fun dispose() = scope.cancel()

  companion object {
    fun getInstance(project: Project): ClangdCoroutineService = project.getService(ClangdCoroutineService::class.java)
  }
}
