/*
 * Reads the reserved task properties name, type and dependsOn out of a task's JSON object,
 * returning either the decoded value or a TaskError instead of throwing.
 */
package fleet.workspace.run.impl.v2

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.taskError
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal val json = Json

sealed interface RunJsonSpecialProp<T> {
  val key: String
  val serializer: KSerializer<T>
  /**
   * Looks up key and decodes it with serializer; a missing key yields "no <key> provided", and a
   * value the serializer rejects (kotlinx serialization errors extend IllegalArgumentException)
   * yields "invalid <key>", e.g. a dependsOn that is not a JSON array.
   */
  fun retriveFrom(obj: JsonObject): Either<TaskError, T> {
    return obj[key]?.let { element ->
      try {
        Either.value(json.decodeFromJsonElement(serializer, element))
      }
      catch (e: IllegalArgumentException) {
        Either.taskError("invalid $key")
      }
    } ?: Either.taskError("no $key provided")
  }

  object Name : RunJsonSpecialProp<String> {
    override val key: String
      get() = "name"
    override val serializer: KSerializer<String>
      get() = String.serializer()

  }

  object Type : RunJsonSpecialProp<TaskTypeId> {
    override val key: String
      get() = "type"
    override val serializer: KSerializer<TaskTypeId>
      get() = TaskTypeId.serializer()
  }

  object Dependencies : RunJsonSpecialProp<List<String>> {
    override val key: String
      get() = "dependsOn"
    override val serializer: KSerializer<List<String>>
      get() = ListSerializer(String.serializer())

    // A missing key means the task has no dependencies.
    override fun retriveFrom(obj: JsonObject): Either<TaskError, List<String>> = when (obj[key]) {
      // Only an absent key is defaulted; an explicit JSON null is a JsonNull element, not Kotlin
      // null, so it goes to super and is reported as "invalid dependsOn".
      null -> Either.value(emptyList<String>())
      else -> super.retriveFrom(obj)
    }
  }
}
