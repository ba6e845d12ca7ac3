// Stand-in for the IDE host's application: its services, its client sessions, its paths and its one thread.
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientAppSession
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers

class Application {
  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  /** The clients connected to this host; the launcher adds them. */
  val sessions: MutableList<ClientAppSession> = mutableListOf()

  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
}

object PathManager {
  fun getConfigDir(): Path = Path.of(System.getProperty("user.home"), ".unattended-host", "config")
}

class ModalityState private constructor() {
  companion object {
    private val any = ModalityState()

    fun any(): ModalityState = any
  }
}

// This host runs its start on one thread: the UI thread and modality add nothing to a coroutine's context.
val Dispatchers.EDT: CoroutineContext
  get() = EmptyCoroutineContext

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
