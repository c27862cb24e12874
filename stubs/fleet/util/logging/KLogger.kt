// Stand-in for the host platform's logging: messages go to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("fleet.debug") != null

  fun log(level: String, e: Throwable?, message: String) {
    System.err.println("[$level] $name: $message")
    e?.printStackTrace()
  }

  fun debug(message: String) { if (isDebugEnabled) log("DEBUG", null, message) }
  fun debug(f: () -> Any?) { if (isDebugEnabled) log("DEBUG", null, f().toString()) }
  fun trace(f: () -> Any?) { if (isDebugEnabled) log("TRACE", null, f().toString()) }
  fun info(f: () -> Any?) { if (isDebugEnabled) log("INFO", null, f().toString()) }
  fun info(e: Throwable?, f: () -> Any?) { if (isDebugEnabled) log("INFO", e, f().toString()) }
  fun warn(e: Throwable?, f: () -> Any?) = log("WARN", e, f().toString())
  fun error(f: () -> Any?) = log("ERROR", null, f().toString())
  fun error(e: Throwable?, f: () -> Any?) = log("ERROR", e, f().toString())
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
}
