/*
 * Exercises the run workspace's task launching from the outside: each test registers launchers and
 * modifiers under random ids, launches a tree of `Sequentially` and `InParallel` tasks, and then
 * checks the final statuses per task name and the order of entries in `log`. Launchers append
 * their params to `log` when they end, and modifier bodies append their own lines, so `log` shows
 * both which steps ran and the order in which they ran. Registration goes through `contribute`,
 * which runs inside a `change`, so launchers and modifiers exist before `launch` is called.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.ExitStatus
import fleet.common.run.api.RunNodeStatus.Companion.aborted
import fleet.common.run.api.RunNodeStatus.Companion.succeed
import fleet.common.run.api.RunNodeStatus.Finished
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherModifierKind
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy.InParallel
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy.Sequentially
import fleet.common.run.impl.v2.SharedViewRequest
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.ViewLocation
import fleet.util.UID
import fleet.workspace.run.api.v2.FinishReason
import fleet.workspace.run.api.v2.TaskLauncherScope
import fleet.workspace.run.api.v2.launcherModifier
import fleet.workspace.run.api.v2.taskLauncher
import fleet.workspace.run.api.v2.taskParams
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.run.impl.v2.LaunchViewEntity
import java.util.Collections.synchronizedList
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.serializer

class LaunchTest {
  /**
   * Synchronized because launchers and modifiers may append from different coroutines at the same
   * time, as the parallel and abort tests do.
   */
  private val log = synchronizedList(mutableListOf<String>())

  /**
   * Lets the `taskLauncher` and `launcherModifier` registrations run inside one `change`: the
   * current change scope is delegated, and the plugin scope is taken from `RunWorkspacePlugin`.
   */
  private suspend fun contribute(body: ContributionScope.() -> Unit) = change {
    object : ContributionScope, ChangeScope by this {
      override val pluginScope = findPluginScope(RunWorkspacePlugin)
    }.body()
  }

  /**
   * The random id keeps launchers apart within a test and across tests. The `finally` block logs
   * the params whether the body returns, throws or is cancelled, so a task that fails still
   * appears in `log`.
   */
  private suspend fun launcher(body: suspend TaskLauncherScope<String>.(String) -> Unit) =
    TaskLauncherId("test.launch.${UID.random()}", String.serializer()).also { id ->
      contribute { taskLauncher(id) { try { body(it.launcherParams) } finally { log += it.launcherParams } } }
    }

  /**
   * The body gets the step's params, this modifier's own `Int` value and `next`. If the body never
   * calls `next`, the rest of the chain and the launcher are skipped: task c in the first test
   * shows this.
   */
  private suspend fun modifier(id: TaskLauncherId<String>, body: suspend (TaskLauncherParams<String>, Int, suspend (TaskLauncherParams<String>) -> Unit) -> Unit) =
    TaskLauncherModifier(TaskLauncherModifierKind("test.launch.${UID.random()}"), Int.serializer()).also { m ->
      contribute { launcherModifier(id, m) { p, v, next -> body(p, v, next) } }
    }

  /**
   * Passes `name` both as the task name and as the launcher's `String` params, which is why `log`
   * entries and modifier lines show task names.
   */
  private fun TaskLauncherId<String>.t(name: String, vararg m: Pair<TaskLauncherModifier<*>, Any?>) = task(name, id, serializer, name, *m)

  @Test
  fun `modifiers then launchers run each sequential task in order`() = pluginTest {
    val id = launcher { if (it == "a") delay(200) }
    val m1 = modifier(id) { p, v, next -> log += "m1 ${p.launcherParams} $v"; next(p) }
    // `p.modifiers.size` is 2 for tasks a and c, which carry both modifiers. Task b carries only
    // m1, so it never reaches this body.
    val m2 = modifier(id) { p, v, next -> log += "m2 ${p.launcherParams} $v ${p.modifiers.size}"; if (v > 0) next(p) }
    // Tasks b and c form a group that runs after the first list. Trace: a runs m1 with 1, then m2
    // with 2, then the launcher, which waits 200 ms. Only after that does b start. For c, m2 gets
    // 0 and does not call `next`, so "c" is never logged, yet c still ends as `succeed`.
    val uid = launch(Sequentially(listOf(id.t("a", m1 to 1, m2 to 2)), listOf(Sequentially(listOf(id.t("b", m1 to 3), id.t("c", m1 to 4, m2 to 0))))))
    assertEquals(mapOf("a" to succeed, "b" to succeed, "c" to succeed), finalStatuses(uid))
    assertEquals(listOf("m1 a 1", "m2 a 2 2", "a", "m1 b 3", "b", "m1 c 4", "m2 c 0 2"), log)
  }

  @Test
  fun `parallel tasks run at once`() = pluginTest {
    val started = List(2) { CompletableDeferred<Unit>() }
    // Each task completes its own deferred and then waits for the other's. Run one after the
    // other, the first task would never finish, so the test only ends if both run at once.
    val id = launcher { started[it.toInt()].complete(Unit); started[1 - it.toInt()].await() }
    assertEquals(setOf(succeed), finalStatuses(launch(InParallel(listOf(id.t("0"), id.t("1"))))).values.toSet())
  }

  @Test
  fun `a throwing launcher ends Other and stops the sequence, a finishing reason is kept`() = pluginTest {
    // "f" reports an exit code through `finishing` and then returns normally. Every other task
    // throws.
    val id = launcher { if (it == "f") statusHandler.finishing(FinishReason.Exit(ExitStatus.ExitCode(4))) else error("boom") }
    val uid = launch(Sequentially(listOf(id.t("a"), id.t("b")), listOf(Sequentially(listOf(id.t("c"))))))
    // The exception makes a end as `Other`. The later task b and the following group c are marked
    // `aborted` without running, so only "a" is in `log`.
    assertEquals(mapOf("a" to Finished(ExitStatus.Other), "b" to aborted, "c" to aborted), finalStatuses(uid))
    assertEquals(listOf("a"), log)
    assertEquals(mapOf("f" to Finished(ExitStatus.ExitCode(4))), finalStatuses(launch(Sequentially(listOf(id.t("f"))))))
  }

  @Test
  fun `abort signals, waits the graceful time, cancels, and blocks the uid`() = pluginTest {
    val started = mapOf("a" to CompletableDeferred<Unit>(), "g" to CompletableDeferred(), "d" to CompletableDeferred())
    val id = launcher {
      started[it]?.complete(Unit)
      // "a" waits until it is cancelled. "g" waits for the completion signal, then takes 100 ms
      // before finishing with exit code 5. The rest just wait 300 ms.
      if (it == "g") { completionSignal.join(); delay(100); statusHandler.finish(FinishReason.Exit(ExitStatus.ExitCode(5))) } else if (it == "a") awaitCancellation() else delay(300)
    }
    val api = each(LauncherApi).first().api
    val uid = launch(Sequentially(listOf(id.t("a"))))
    started["a"]!!.await()
    // With a grace value of 0, a is cancelled and ends as `aborted`.
    api.abortAndCleanupLaunch(uid, 0)
    assertEquals(mapOf("a" to aborted), finalStatuses(uid))
    // Reusing the aborted uid starts nothing: "b" never shows up in `log`.
    launch(Sequentially(listOf(id.t("b"))), uid)
    val graceful = launch(Sequentially(listOf(id.t("g"))))
    started["g"]!!.await()
    // Task g answers the signal within its grace, so its own exit code 5 becomes the final status
    // instead of `aborted`.
    api.abortAndCleanupLaunch(graceful, 5)
    assertEquals(mapOf("g" to Finished(ExitStatus.ExitCode(5))), finalStatuses(graceful))
    assertEquals(listOf("a", "g"), log)
    // A launch that the host deletes while it runs ends quietly.
    val uncaught = synchronizedList(mutableListOf<Throwable>())
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    // Any exception that escapes a coroutine after the launch entity is deleted would land here.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
    try {
      val deleted = launch(Sequentially(listOf(id.t("d"))))
      started["d"]!!.await()
      // The entity is deleted while d is still waiting out its 300 ms delay.
      change { delete(LaunchEntity.byLaunchUid(deleted)!!) }
      // Waits until d's `finally` has logged. The extra 200 ms gives late failures time to reach
      // the handler.
      while (log.size < 3) delay(10)
      delay(200)
      assertEquals(listOf(), uncaught)
    }
    finally {
      // Puts the previous handler back so that later tests are not affected.
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
  }

  @Test
  fun `an unregistered launcher or modifier refuses the launch`() = pluginTest {
    val id = launcher {}
    val other = modifier(launcher {}) { _, _, _ -> }
    val uid = UID.random()
    // The unknown launcher sits in the second group, yet the whole launch is refused up front.
    val e = assertFailsWith<IllegalArgumentException> { launch(Sequentially(listOf(id.t("a")), listOf(InParallel(listOf(task("b", "test.launch.none", String.serializer(), ""))))), uid) }
    assertContains(e.message!!, "No launcher test.launch.none")
    // `other` was registered for a different launcher, so using it on `id` is refused too.
    assertFailsWith<IllegalArgumentException> { launch(InParallel(listOf(id.t("a", other to 1))), uid) }
    delay(200)
    // Neither failed attempt created an entity for the uid, and no launcher ran.
    assertNull(LaunchEntity.byLaunchUid(uid))
    assertEquals(listOf(), log)
  }

  @Test
  fun `a step's params and its shared view`() = pluginTest {
    val views = List(3) { CompletableDeferred<String>() }
    val id = launcher {
      val p = launchStepEntity.taskParams
      // With modifier value 9 this gives "a [9]".
      views[0].complete("${p.launcherParams} ${p.modifiers.values}")
      val handle = displayView(ViewLocation("test.view", 7), Int.serializer())
      handle.await(); views[1].complete("active")
      handle.join(); views[2].complete("gone")
    }
    val m = modifier(id) { p, _, next -> next(p) }
    val uid = launch(Sequentially(listOf(id.t("a", m to 9))))
    assertEquals("a [9]", views[0].await())
    // Finds the view request linked to this launch, polling until the launcher has asked for its
    // view.
    val request = waitForNotNull { entity(LaunchViewEntity.launchEntityAttr, LaunchEntity.byLaunchUid(uid)!!)?.let { it[LaunchViewEntity.viewRequestAttr] } }
    delay(100)
    // The handle stays pending until the request is marked active.
    assertFalse(views[1].isCompleted)
    change { request[SharedViewRequest.activeAttr] = true }
    views[1].await()
    delay(100)
    assertFalse(views[2].isCompleted)
    // Deleting the request releases `join`, and the launcher then returns, which gives `succeed`.
    change { delete(request) }
    views[2].await()
    assertEquals(mapOf("a" to succeed), finalStatuses(uid))
  }
}
