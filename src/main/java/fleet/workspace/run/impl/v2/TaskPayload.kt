/*
 * Holds one task's descriptor, raw JSON object and text range, with its name and type each stored
 * as either a TaskError or a value.
 */
package fleet.workspace.run.impl.v2

import andel.text.TextRange
import fleet.common.run.api.v2.TaskError
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import kotlinx.serialization.json.JsonObject

internal data class TaskPayload(
    val id: TaskDescriptor,
    val name: Either<TaskError, String>,
    val type: Either<TaskError, TaskTypeId>,
    val task: JsonObject,
    val range: TextRange,
)
