// Stand-in for the host IDE's API: a project with its message bus and its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus

class Project : Disposable {
  val messageBus = MessageBus()
  private val services = HashMap<Class<*>, Any>()

  /** Creates the service once, with this project as its argument; a disposable one goes with the project. */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services[serviceClass]
    ?: serviceClass.getConstructor(Project::class.java).newInstance(this).also {
      services[serviceClass] = it
      if (it is Disposable) Disposer.register(this, it)
    })

  @Synchronized
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  override fun dispose() {}
}
