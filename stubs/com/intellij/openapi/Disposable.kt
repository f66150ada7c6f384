// Stand-in for the host IDE's API: only the members this plug-in calls.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
