/*
 * Checks that loading the run workspace plug-in leaves its pieces in place: launcher and
 * params-serializer entities for the command-line and terminal launchers, the run, attach and
 * launcher services, output attachers, a registered entity type, and a set of named workers that
 * are still active.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.impl.registeredEntityTypes
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunApi
import fleet.common.run.api.internal.ExecPtyWithSharedOutputApi
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.impl.terminal.terminalLauncherId
import fleet.common.topology.each
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.workspace.run.impl.OutputAttacherEntity
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.run.impl.v2.TaskLauncherEntity
import fleet.workspace.run.impl.v2.TaskLaunchParamsSerializerEntity
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PluginTest {
  @Test
  fun `loading the plug-in registers its launchers, services, attachers and workers`() = pluginTest {
    // Each launcher id needs both a launcher entity and a serializer entity for its params.
    for (id in listOf(commandLineLauncherID.id, terminalLauncherId.id)) {
      assertNotNull(entity(TaskLauncherEntity.idAttr, id), id)
      assertNotNull(entity(TaskLaunchParamsSerializerEntity.idAttr, id), id)
    }
    // `first()` waits for a service of each kind to be published; nothing more is checked about
    // it.
    each(LauncherApi).first()
    each(AttachApiV2).first()
    each(ExecPtyWithSharedOutputApi).first()
    each(AttachApi).first()
    each(RunApi).first()
    // At least two output attachers are expected, with no check of which.
    assertTrue(OutputAttacherEntity.all().size >= 2)
    assertTrue(TaskLauncherEntity in registeredEntityTypes())
    val workers = findPluginScope(RunWorkspacePlugin).workers
    // Workers are looked up by name in the plug-in scope; a missing or stopped one fails with the
    // list of names that are present.
    for (name in listOf("run json parser", "collectInterceptedTasks", "startTerminalWorker", "startAlacrittyWorker", "fetchExternalRunTasks", "showNotificationOnExecutionProblem")) {
      assertTrue(workers[name]?.isActive == true, "$name in ${workers.keys}")
    }
  }
}
