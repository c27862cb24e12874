// Stand-in for the host platform's v2 run implementation entities: view requests, run.json tasks, intercepted tasks.
package fleet.common.run.impl.v2

import andel.text.TextRange
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A request to show a view of type [viewTypeIdAttr] at [locationAttr]; [active] once it is shown. */
class SharedViewRequest(override val eid: Int) : Entity {
  val active: Boolean by activeAttr

  companion object : EntityType<SharedViewRequest>(SharedViewRequest::class, ::SharedViewRequest) {
    val viewTypeIdAttr = requiredValue("viewTypeId", String.serializer())
    val locationAttr = requiredValue("location", JsonElement.serializer())
    val activeAttr = requiredValue("active", Boolean.serializer())
  }
}

fun <T> ChangeScope.SharedViewRequest(id: String, location: T, serializer: KSerializer<T>): SharedViewRequest =
  new(SharedViewRequest) {
    it[SharedViewRequest.viewTypeIdAttr] = id
    it[SharedViewRequest.locationAttr] = Json.encodeToJsonElement(serializer, location)
    it[SharedViewRequest.activeAttr] = false
  }

private val viewJson = Json { ignoreUnknownKeys = true }

/** A view location kept as JSON; [get] decodes it, or gives null when it is not a [T]. */
class ViewLocationHolder(val json: JsonElement) {
  fun <T> get(serializer: KSerializer<T>): T? =
    try {
      viewJson.decodeFromJsonElement(serializer, json)
    }
    catch (e: IllegalArgumentException) {
      null
    }
}

/** The view type id of the state's view, and its location. */
fun PtyOutputStateEntity<*>.getViewLocation(): Pair<String, ViewLocationHolder?> =
  getRequired(PtyOutputStateEntity.viewTypeIdAttr) to ViewLocationHolder(getRequired(PtyOutputStateEntity.viewLocationAttr))

/** Asks the user whether a launch may replace the running [launchStepEntityAttr]; [result] is the answer. */
class NoParallelRunEntity(override val eid: Int) : Entity {
  val result: Result? by resultAttr

  @Serializable
  enum class Result { REPLACE_OTHER, KEEP_OTHER }

  companion object : EntityType<NoParallelRunEntity>(NoParallelRunEntity::class, ::NoParallelRunEntity) {
    val launchStepEntityAttr = requiredRef<LaunchStepEntity<*>>("launchStep", RefFlags.CASCADE_DELETE_BY)
    val resultAttr = optionalValue("result", Result.serializer())
  }
}

/** The parse of a run.json document. */
class RunJsonConfigurationsEntity(override val eid: Int) : Entity {
  companion object : EntityType<RunJsonConfigurationsEntity>(RunJsonConfigurationsEntity::class, ::RunJsonConfigurationsEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val configNameAttr = optionalValue("configName", String.serializer())
    val parsedDocumentTimestampAttr = requiredValue("parsedDocumentTimestamp", Long.serializer())
  }
}

fun ChangeScope.RunJsonConfigurationsEntity(document: DocumentEntity, parsedDocumentTimestamp: Long, configName: String?): RunJsonConfigurationsEntity =
  new(RunJsonConfigurationsEntity) {
    it[RunJsonConfigurationsEntity.documentAttr] = document
    it[RunJsonConfigurationsEntity.parsedDocumentTimestampAttr] = parsedDocumentTimestamp
    it[RunJsonConfigurationsEntity.configNameAttr] = configName
  }

/** One task of a parsed run.json: its name, type, properties and dependencies, each possibly an error. */
class RunJsonTaskEntity(override val eid: Int) : Entity {
  val owner: RunJsonConfigurationsEntity by ownerAttr

  companion object : EntityType<RunJsonTaskEntity>(RunJsonTaskEntity::class, ::RunJsonTaskEntity) {
    val ownerAttr = requiredRef<RunJsonConfigurationsEntity>("owner", RefFlags.CASCADE_DELETE_BY)
    val taskDescriptorAttr = requiredValue("taskDescriptor", TaskDescriptor.serializer(), Indexing.INDEXED)
    val nameAttr = requiredTransient<Either<TaskError, String>>("name")
    val textRangeAttr = requiredTransient<TextRange>("textRange")
    val typeAttr = requiredTransient<Either<TaskError, TaskTypeId>>("type")
    val taskAttr = requiredValue("task", JsonObject.serializer())
    val dependenciesAttr = requiredTransient<Either<TaskError, List<TaskDescriptor>>>("dependencies")
  }
}

fun ChangeScope.RunJsonTaskEntity(
  owner: RunJsonConfigurationsEntity,
  taskDescriptor: TaskDescriptor,
  name: Either<TaskError, String>,
  textRange: TextRange,
  type: Either<TaskError, TaskTypeId>,
  task: JsonObject,
  dependencies: Either<TaskError, List<TaskDescriptor>>,
): RunJsonTaskEntity = new(RunJsonTaskEntity) {
  it[RunJsonTaskEntity.ownerAttr] = owner
  it[RunJsonTaskEntity.taskDescriptorAttr] = taskDescriptor
  it[RunJsonTaskEntity.nameAttr] = name
  it[RunJsonTaskEntity.textRangeAttr] = textRange
  it[RunJsonTaskEntity.typeAttr] = type
  it[RunJsonTaskEntity.taskAttr] = task
  it[RunJsonTaskEntity.dependenciesAttr] = dependencies
}

/** A standalone task that a backend intercepted, with the tasks it depends on. */
class InterceptedTaskEntity(override val eid: Int) : Entity {
  companion object : EntityType<InterceptedTaskEntity>(InterceptedTaskEntity::class, ::InterceptedTaskEntity) {
    val descriptorAttr = requiredValue("descriptor", TaskDescriptor.serializer())
    val taskAttr = requiredTransient<RpcTask>("task")
    val dependenciesAttr = requiredTransient<Map<TaskDescriptor, RpcTask>>("dependencies")
    val projectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

/** Errors found while resolving run.json tasks. */
sealed class InternalTaskError(message: String) : TaskError(message) {
  data class AmbiguousTaskName(val name: String) : InternalTaskError("More than one task is named '$name'")

  data class UnknownTaskName(val name: String) : InternalTaskError("No task is named '$name'")
}

fun InternalTaskError.asEither(): Either<InternalTaskError, Nothing> = Either.error(this)
