// Stand-in for the host IDE's API: after a delay of quiet only the latest queued value runs.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class UpdateQueue<T>(parentScope: CoroutineScope, private val delay: Duration) {
  private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))
  private lateinit var action: suspend (T) -> Unit
  private var job: Job? = null

  fun runLatest(action: suspend (T) -> Unit) = apply { this.action = action }

  fun cancelOnDispose(parent: Disposable) = apply { Disposer.register(parent) { scope.cancel() } }

  /** A newer value cancels the one waiting or running. */
  @Synchronized
  fun queue(value: T) {
    job?.cancel()
    job = scope.launch {
      delay(delay)
      action(value)
    }
  }
}

object DebouncedUpdates {
  fun <T> forScope(scope: CoroutineScope, name: String, delay: Duration) = UpdateQueue<T>(scope, delay)
}
