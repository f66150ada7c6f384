// Stand-in for the host IDE's API: a message bus whose publishers call every subscriber at once.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
  internal val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(parent, it) }

  /**
   * A throwing subscriber stops delivery to later ones and reaches the caller wrapped by
   * reflection; IntelliJ's bus notifies the rest first.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
    })
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val mine = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    mine += subscription
    bus.subscribers += subscription
  }

  override fun dispose() {
    bus.subscribers.removeAll(mine)
  }
}
