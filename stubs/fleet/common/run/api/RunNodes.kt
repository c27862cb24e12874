// Stand-in for the host platform's run API: run nodes (one per launched run), their status and process info.
package fleet.common.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import fleet.api.ExitStatus
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Serializable
sealed class RunNodeStatus {
  @Serializable
  data object Running : RunNodeStatus()

  @Serializable
  data class Suspended(val reason: String) : RunNodeStatus()

  /** The run is ending with [exitStatus] but still has work to do. */
  @Serializable
  data class Finishing(val exitStatus: ExitStatus) : RunNodeStatus()

  @Serializable
  data class Finished(val exitStatus: ExitStatus) : RunNodeStatus()

  companion object {
    val aborted: RunNodeStatus = Finished(ExitStatus.Aborted)
    val succeed: RunNodeStatus = Finished(ExitStatus.ExitCode(0))
  }
}

val RunNodeStatus.isTerminal: Boolean
  get() = this is RunNodeStatus.Finished

fun RunNodeStatus.isAborted(): Boolean =
  (this as? RunNodeStatus.Finished)?.exitStatus == ExitStatus.Aborted || (this as? RunNodeStatus.Finishing)?.exitStatus == ExitStatus.Aborted

/** A launched run, whose output subscribers show it; a part of a [SequentialRunNodeEntity] when [sequenceAttr] is set. */
interface RunNodeEntity : PtyOutputSubscriberEntity {
  val title: String get() = getRequired(titleAttr)
  val status: RunNodeStatus get() = getRequired(statusAttr)
  val order: Int? get() = getOptional(orderAttr)

  companion object : Mixin<RunNodeEntity>(RunNodeEntity::class) {
    val titleAttr = requiredValue("title", String.serializer())
    val statusAttr = requiredValue("status", RunNodeStatus.serializer())
    val orderAttr = optionalValue("order", Int.serializer())
    val sequenceAttr = optionalRef<SequentialRunNodeEntity>("sequence", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A run node of its own, with nothing but the [RunNodeEntity] attributes. */
class PlainRunNodeEntity(override val eid: Int) : RunNodeEntity {
  companion object : EntityType<PlainRunNodeEntity>(PlainRunNodeEntity::class, ::PlainRunNodeEntity, PtyOutputSubscriberEntity, RunNodeEntity)
}

/** A new run node titled [title], running. */
fun ChangeScope.RunNodeEntity(title: String): RunNodeEntity = new(PlainRunNodeEntity) {
  it[RunNodeEntity.titleAttr] = title
  it[RunNodeEntity.statusAttr] = RunNodeStatus.Running
}

/** A run node made of the run nodes whose [RunNodeEntity.sequenceAttr] is it. */
class SequentialRunNodeEntity(override val eid: Int) : RunNodeEntity {
  val nodes: Set<RunNodeEntity> get() = entities(RunNodeEntity.sequenceAttr, this)

  companion object : EntityType<SequentialRunNodeEntity>(SequentialRunNodeEntity::class, ::SequentialRunNodeEntity, PtyOutputSubscriberEntity, RunNodeEntity)
}

/** The process that a run node started. */
class ProcessInfoEntity(override val eid: Int) : Entity {
  val commandLine: String by commandLineAttr
  val pid: Int? by pidAttr

  companion object : EntityType<ProcessInfoEntity>(ProcessInfoEntity::class, ::ProcessInfoEntity) {
    val runNodeAttr = requiredRef<RunNodeEntity>("runNode", RefFlags.CASCADE_DELETE_BY)
    val commandLineAttr = requiredValue("commandLine", String.serializer())
    val pidAttr = optionalValue("pid", Int.serializer())
  }
}

val RunNodeEntity.processInfoEntity: ProcessInfoEntity?
  get() = entity(ProcessInfoEntity.runNodeAttr, this)

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }
