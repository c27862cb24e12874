package fleet.workspace.run.impl.v2

import andel.text.TextRange
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import kotlinx.serialization.json.JsonObject

/**
 * Equality covers every field, so the same task at another range differs.
 */
internal data class TaskPayload(
    val id: TaskDescriptor,
    val name: Either<*, *>,
    val type: Either<*, *>,
    val task: JsonObject,
    val range: TextRange,
)
