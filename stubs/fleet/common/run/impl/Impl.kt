// Stand-in for the host platform's run implementation entities: pty owners, run.json documents, provided configs, notifications.
package fleet.common.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.isTerminal
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.settings.Setting
import fleet.common.user.UserEntity
import fleet.plugins.smartMode.common.api.SmartModeProblem
import kotlinx.serialization.builtins.serializer

/** The user whose view shows a pty output, with the view's size and the time of its last "clear". */
class PtyOwnerEntity(override val eid: Int) : Entity {
  val columns: Int by columnsAttr
  val rows: Int by rowsAttr
  val clearTimestamp: Long by clearTimestampAttr

  companion object : EntityType<PtyOwnerEntity>(PtyOwnerEntity::class, ::PtyOwnerEntity) {
    val ptyAttr = requiredRef<PtyOutputSubscriberEntity>("pty", RefFlags.CASCADE_DELETE_BY)
    val ownerAttr = requiredRef<UserEntity>("owner", RefFlags.CASCADE_DELETE_BY)
    val rowsAttr = requiredValue("rows", Int.serializer())
    val columnsAttr = requiredValue("columns", Int.serializer())
    val clearTimestampAttr = requiredValue("clearTimestamp", Long.serializer())
  }
}

/** A project's run.json document. */
class RunConfigDocumentEntity(override val eid: Int) : Entity {
  companion object : EntityType<RunConfigDocumentEntity>(RunConfigDocumentEntity::class, ::RunConfigDocumentEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

/** How many history lines a pty output keeps for clients that attach later. */
val outputBufferLines: Setting<Int> = Setting("run.outputBufferLines", Int.serializer(), 1000)

/** The run configurations of one provider for one project root. */
class ProvidedRunConfigGroupEntity(override val eid: Int) : Entity {
  companion object : EntityType<ProvidedRunConfigGroupEntity>(ProvidedRunConfigGroupEntity::class, ::ProvidedRunConfigGroupEntity) {
    val IdAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
  }
}

/** Tells the user that a provider detected run configurations. */
class WorkspaceConfigurationsAvailableNotificationPayload(override val eid: Int) : Entity {
  companion object : EntityType<WorkspaceConfigurationsAvailableNotificationPayload>(
    WorkspaceConfigurationsAvailableNotificationPayload::class, ::WorkspaceConfigurationsAvailableNotificationPayload) {
    val ConfigurationProviderIdAttr = requiredValue("configurationProviderId", String.serializer(), Indexing.UNIQUE)
    val ConfigurationProviderNameAttr = requiredValue("configurationProviderName", String.serializer())
    val DetectedConfigurationsCountAttr = requiredValue("detectedConfigurationsCount", Int.serializer())
  }
}

/** Tells the user that a backend could not run a task. */
class RunTaskExecutionProblemNotificationPayload(override val eid: Int) : Entity {
  companion object : EntityType<RunTaskExecutionProblemNotificationPayload>(
    RunTaskExecutionProblemNotificationPayload::class, ::RunTaskExecutionProblemNotificationPayload) {
    val descriptionAttr = requiredValue("description", String.serializer())
    val runConfigurationNameAttr = requiredValue("runConfigurationName", String.serializer())
  }
}

/** Marks a run (a [RunNodeEntity] or a [LaunchStepEntity]) that needs its backend while it runs. */
object BackendDependentRun : Mixin<Entity>(Entity::class) {
  val backendDependentAttr = optionalValue("backendDependent", Boolean.serializer(), Indexing.INDEXED)
}

/** The backend-dependent runs that have not finished; a reactive read. */
val backendDependentRunningConfigs: Collection<Entity>
  get() = entities(BackendDependentRun.backendDependentAttr, true).filter {
    when (it) {
      is RunNodeEntity -> !it.status.isTerminal
      is LaunchStepEntity<*> -> !it.status.isTerminal
      else -> false
    }
  }

val backendRestartWithRunningConfigurationsSmartModeProblem: SmartModeProblem =
  SmartModeProblem("run.backendRestartWithRunningConfigurations", "The backend stops once the running configurations that depend on it finish")
