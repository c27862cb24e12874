// Stand-in for the host platform's terminal run support: the terminal launcher's ids and params, and terminal metadata.
package fleet.common.run.impl.terminal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import fleet.api.FileAddress
import fleet.api.exec.CursorShape
import fleet.common.run.api.ShellName
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherModifierKind
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.v2.getViewLocation
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.terminalViewTypeId
import fleet.protocol.run.Hacks
import kotlinx.serialization.Serializable

/** The shell a terminal runs; where it runs comes from the cli modifier. */
@Serializable
data class TerminalLauncherParams(val program: String, val args: List<String> = emptyList())

@Serializable
data class TerminalModifierParams(val caretShape: CursorShape? = null, val hacks: Hacks? = null, val profile: Profile? = null)

val terminalLauncherId: TaskLauncherId<TerminalLauncherParams> =
  TaskLauncherId("terminal", TerminalLauncherParams.serializer())

val terminalLauncherModifier: TaskLauncherModifier<TerminalModifierParams> =
  TaskLauncherModifier(TaskLauncherModifierKind("terminal"), TerminalModifierParams.serializer())

/** What is known of a terminal: its shell, profile, and the working directories it started in and is now in. */
class TerminalMetaEntity(override val eid: Int) : Entity {
  companion object : EntityType<TerminalMetaEntity>(TerminalMetaEntity::class, ::TerminalMetaEntity) {
    val stateAttr = requiredRef<PtyOutputStateEntity<*>>("state", RefFlags.CASCADE_DELETE_BY)
    val initialWorkingDirAttr = requiredValue("initialWorkingDir", FileAddress.serializer())
    val shellNameAttr = requiredValue("shellName", ShellName.serializer())
    val profileAttr = optionalValue("profile", Profile.serializer())
    val cwdAttr = optionalValue("cwd", FileAddress.serializer())
  }
}

fun ChangeScope.TerminalMetaEntity(
  state: PtyOutputStateEntity<*>,
  initialWorkingDir: FileAddress,
  shellName: ShellName,
  profile: Profile?,
): TerminalMetaEntity = new(TerminalMetaEntity) {
  it[TerminalMetaEntity.stateAttr] = state
  it[TerminalMetaEntity.initialWorkingDirAttr] = initialWorkingDir
  it[TerminalMetaEntity.shellNameAttr] = shellName
  it[TerminalMetaEntity.profileAttr] = profile
  it[TerminalMetaEntity.cwdAttr] = initialWorkingDir
}

/** The terminal pty output state of this step's launch, written by this step's task. */
val LaunchStepEntity<*>.terminalPtyStateEntity: PtyOutputStateEntity<*>?
  get() = EntityWithLazyLaunchEntityRef.byLaunchId(launchUid)
    .filterIsInstance<PtyOutputStateEntity<*>>()
    .firstOrNull { it.getRequired(PtyOutputStateEntity.activeTaskAttr) == taskIdentifier && it.getViewLocation().first == terminalViewTypeId }
