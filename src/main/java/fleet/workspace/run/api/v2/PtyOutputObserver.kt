/*
 * Lets plugins attach PTY output observers to a launcher id and passes each launch step's terminal
 * commands to them. ptyOutputObserver stores a factory in an entity indexed by launcher id. Under
 * a supervisor, observeOutput keeps a live map from entity id to an observer built from each
 * entity. It waits until that map covers every matching entity, then forwards each screen update
 * or history line to every current observer. An observer that throws is logged and skipped for
 * that one command, and the other observers still receive it.
 */
package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.internal.taskDescription
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.tokensFlow
import fleet.util.async.catching
import fleet.util.async.withSupervisor
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.pty.PtyProcessInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

public interface PtyOutputObserver {
  public suspend fun appendHistory(line: PtyCommand.AppendHistory)
  public suspend fun updateScreen(screen: PtyCommand.UpdateScreen)
  /**
   * Holds the logger for observers that fail, read by observeOutput.
   */
  companion object {
    internal val logger: KLogger = KLoggers.logger(PtyOutputObserver::class)
  }
}

/**
 * Null when no process has been reported yet or when the latest one is no longer active, and
 * earlier processes are never consulted.
 */
val <T> OutputObserverScope<T>.activeProcessInfo: PtyProcessInfo?
  get() = processInfoState.value.lastOrNull()?.takeIf { it.exitStatus.isActive }

@ContributionPoint
@ApiStatus.Experimental
fun <T> ContributionScope.ptyOutputObserver(type: TaskLauncherId<T>, listener: OutputObserverScope<T>.() -> PtyOutputObserver) {
  new(PtyOutputObserverEntity) {
    it[PtyOutputObserverEntity.typeAttr] = type.id
    // The factory's type parameter is erased to Any? so that a single attribute can hold factories
    // for every launcher type.
    @Suppress("UNCHECKED_CAST")
    it[PtyOutputObserverEntity.listenerAttr] = listener as OutputObserverScope<Any?>.() -> PtyOutputObserver
  }
}

suspend fun observeOutput(launcherStepEntity: LaunchStepEntity<*>, processState: StateFlow<List<PtyProcessInfo>>, outputChannel: ReceiveChannel<PtyCommand>) {
  withSupervisor { supervisor ->
    val observers = observersState(supervisor, launcherStepEntity, processState)
    outputChannel.consumeEach { command ->
      for (observer in observers.value.values.filterNotNull()) {
        catching {
          if (command is PtyCommand.UpdateScreen) observer.updateScreen(command)
          if (command is PtyCommand.AppendHistory) observer.appendHistory(command)
        }.exceptionOrNull()?.let { exception ->
          PtyOutputObserver.logger.error(exception) {
            """
           Failed to observe output
             observer: $observer
             command: $command 
          """.trimIndent()
          }
        }
      }
    }
  }
}

private suspend fun observersState(scope: CoroutineScope, launcherStepEntity: LaunchStepEntity<*>, processState: StateFlow<List<PtyProcessInfo>>): StateFlow<Map<Int, PtyOutputObserver?>> = run {
  @Suppress("UNCHECKED_CAST")
  val context = OutputObserverScopeImpl<Any?>(
    scope = scope,
    launchStepEntity = launcherStepEntity as LaunchStepEntity<Any?>,
    processInfoState = processState,
  )
  val observersState = MutableStateFlow<Map<Int, PtyOutputObserver?>>(emptyMap())
  scope.launch {
    queryMany { launcherStepEntity.ptyObservers }
      .mapNotNull { it.eid to it.listener }
      .tokensFlow()
      .collect { insertOrRetract ->
        observersState.update { prev ->
          if (insertOrRetract.added) {
            // Each newly added entity is instantiated once, with the shared context whose
            // coroutine scope is the supervisor scope.
            prev + (insertOrRetract.value.first to insertOrRetract.value.second(context))
          }
          else {
            prev - insertOrRetract.value.first
          }
        }
      }
  }
  // wait until every registered observer entity has been instantiated
  observersState.first { state -> state.keys == launcherStepEntity.ptyObservers.map { it.eid }.toSet() }
  observersState.asStateFlow()
}

/**
 * Observer entities are matched by comparing their stored type string with the launcher id in this
 * step's task description.
 */
private val LaunchStepEntity<*>.ptyObservers: Set<PtyOutputObserverEntity>
  get() = entities(PtyOutputObserverEntity.typeAttr, taskDescription.launcherId)
