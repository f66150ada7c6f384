// Stand-in for the host IDE's API: the application's threading rules.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

object Application {
  internal val reading: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

  /** Reading is allowed on the UI thread and inside a read action. */
  fun assertReadAccessAllowed() = check(reading.get() || SwingUtilities.isEventDispatchThread()) { "Read access is not allowed" }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  fun getApplication() = Application
}

fun <T> runReadActionBlocking(action: () -> T): T {
  Application.reading.set(true)
  try {
    return action()
  }
  finally {
    Application.reading.set(false)
  }
}

val Dispatchers.UI: CoroutineDispatcher get() = Dispatchers.Swing
