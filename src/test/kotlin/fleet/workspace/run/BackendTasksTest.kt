package fleet.workspace.run

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import fleet.api.ProjectRootId
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.fs.SharedProjectRootEntity as Root
import fleet.common.run.api.ProvidedRunConfigEntity as Config
import fleet.common.run.api.v2.*
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy.Sequentially
import fleet.common.run.impl.BackendDependentRun
import fleet.common.run.impl.RunTaskExecutionProblemNotificationPayload as Problem
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotificationPayload as Note
import fleet.common.run.impl.backendRestartWithRunningConfigurationsSmartModeProblem as backendProblem
import fleet.common.run.impl.v2.InterceptedTaskEntity as Intercepted
import fleet.common.topology.LOCAL_HOST_ID as LOCAL
import fleet.common.topology.each
import fleet.common.topology.registerService
import fleet.kernel.*
import fleet.kernel.rete.first
import fleet.plugins.smartMode.common.api.SmartModeProblemEntity as SMP
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptorEntity as SBI
import fleet.plugins.smartMode.workspace.api.StopBackendInterceptorResult.CONTINUE
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskType
import fleet.protocol.run.v2.*
import fleet.protocol.run.v2.TaskDescriptor as D
import fleet.util.Either
import fleet.util.UID
import fleet.workspace.run.api.WorkspaceRunAnythingProvider
import kotlin.test.*
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonNull

class BackendTasksTest {
  private suspend fun root() = change { Root.new { it[Root.idAttr] = ProjectRootId(UID.random().id); it[Root.fileAddressAttr] = tempDir() } }

  private fun collector(vararg names: String) = object : RunTaskCollectorApi {
    override fun findAllProjectRunTasks(rootId: ProjectRootId) = names.map { RunTask(it, it, TaskType("command"), JsonNull) }.asFlow()
  }

  @Test
  fun `11-1 tasks of a root's service become provided configs, kept in step`() = pluginTest {
    val root = root()
    val provider = "p" + UID.random().id
    val service = change { registerService(RunTaskCollectorApi, collector("x", "y"), provider, root = root) }
    suspend fun configs(vararg names: String) = waitForNotNull {
      entities(Config.SharedProjectRootEntityAttr, root).associateBy { it.name }.takeIf { it.keys == names.toSet() }
    }
    val y = configs("x", "y")["y"]
    val note = waitForNotNull { Note.all().singleOrNull { it[Note.ConfigurationProviderNameAttr] == "P" + provider.drop(1) } }
    assertEquals(2, note[Note.DetectedConfigurationsCountAttr])
    change { service.delete(); registerService(RunTaskCollectorApi, collector("y", "z"), provider, root = root) }
    assertSame(y, configs("y", "z")["y"])
    assertEquals(2, note[Note.DetectedConfigurationsCountAttr])
  }

  @Test
  fun `11-2 intercepted tasks with transitive dependencies, execution problems`() = pluginTest {
    val root = root()
    val desc = UID.random().id
    fun t(id: String, standalone: Boolean, vararg deps: String) = InterceptedTask(D(id), RpcTask(Either.value(deps.map(::D)), standalone))
    val api = object : ExternalRunTaskApi {
      override fun subscribeExecutionProblems(rootId: ProjectRootId) = flowOf(ExecutionProblem(desc, "cfg"))
      override fun subscribeInterceptedTasks(rootId: ProjectRootId) =
        flowOf(listOf(t("A", true, "B"), t("B", false, "C"), t("C", false), t("D", false)))
    }
    change { registerService(ExternalRunTaskApi, api, "ext", root = root) }
    val stored = waitForNotNull { entities(Intercepted.projectRootAttr, root).singleOrNull() }
    assertEquals(D("A"), stored[Intercepted.descriptorAttr])
    assertEquals(setOf(D("B"), D("C")), stored[Intercepted.dependenciesAttr]!!.keys)
    val problem = waitForNotNull { Problem.all().singleOrNull { it[Problem.descriptionAttr] == desc } }
    assertEquals("cfg", problem[Problem.runConfigurationNameAttr])
  }

  @Test
  fun `11-3 a backend stop or restart waits for the backend-dependent runs`() = pluginTest {
    val interceptor = SBI.all().single()[SBI.interceptorAttr]!!
    fun problems() = entities(SMP.problemIdAttr, backendProblem.id)
    assertEquals(CONTINUE, interceptor.run(LOCAL, "idle", false))
    assertTrue(problems().isEmpty())

    val cli = cliTaskLauncherModifier to CliTaskLauncherParams(tempDir(), emptyMap())
    val uid = launch(Sequentially(listOf(task("cat", commandLineLauncherID.id, commandLineLauncherID.serializer, CommandLineParams("cat"), cli))))
    val step = waitForNotNull { LaunchEntity.byLaunchUid(uid)?.steps?.singleOrNull() }
    change { step[BackendDependentRun.backendDependentAttr] = true }
    val calls = listOf(false, true).map { restart -> async { interceptor.run(LOCAL, "be", restart) } }
    waitFor { problems().size == 2 }
    assertEquals(listOf("restarts", "stops"), problems().map { it[SMP.messageAttr]!!.split(" ")[3] }.sorted())
    delay(200)
    assertTrue(calls.none { it.isCompleted })
    each(LauncherApi).first().api.abortAndCleanupLaunch(uid, 0)
    assertEquals(listOf(CONTINUE, CONTINUE), calls.map { it.await() })
    assertTrue(problems().isEmpty())
  }

  @Test
  fun `11-4 run-anything aliases`() = with(object : WorkspaceRunAnythingProvider {
    override val commandAliases = listOf("npm", "yarn")
    override val icon get() = ProtocolIcon("")
    override suspend fun isApplicable(projectId: ProjectRootId) = true
    override suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int) = listOf<String>()
    override suspend fun getRunTask(projectId: ProjectRootId, command: String) = null
  }) {
    assertEquals(listOf("run build", "npm", "yarnx a", "add"), listOf("npm run build", "npm", "yarnx a", "yarn add").map { trimCommandAlias(it) })
  }
}
