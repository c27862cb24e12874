/*
 * Runs a task's work against a pseudoterminal output area tied to a launch, and keeps that area's
 * view state in shared entities. The flavor-based overload picks a location id, reusing the one in
 * a matching state entity of the launch, and passes it to the general overload. The general
 * overload finds or makes the launch's PtyOutput and finds, updates or creates its state entity in
 * one change. It then shows the view and runs the body and an output observer side by side over a
 * command channel. displayOutputView and displayFlavor are thin uses of this path.
 */
package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.v2.getViewLocation
import fleet.kernel.change
import fleet.kernel.shared
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.PtyOutputViewLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ptyOutputTypeId
import fleet.util.UID
import fleet.util.channels.channels
import fleet.workspace.run.api.pty.PtyOutputCollectorImpl
import fleet.workspace.run.api.pty.PtyOutputEntity
import fleet.workspace.run.api.pty.execWithPty
import fleet.workspace.run.api.pty.withPTYOutput
import kotlinx.coroutines.channels.BufferOverflow
import fleet.util.channels.use
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * Execute a program with a pseudoterminal and stream its output to an output area.
 *
 * If there's already a pty output with the given [flavor] in this launch, it will simply be appended.
 * Otherwise, a new output area is displayed.
 */
public suspend fun <L> TaskLauncherScope<L>.displayOutputView(
  program: String,
  arguments: List<String>,
  workingDirectory: FileAddress,
  environment: Map<String, String>,
  flavor: PtyOutputFlavor? = null,
) {
  withPTYOutput(
    flavor = flavor
  ) {
    val exitStatus = execWithPty(
      program,
      arguments,
      workingDirectory,
      environment,
      completionSignal,
    )
    // Reports the program's exit status as the finish reason, after execWithPty has returned.
    statusHandler.finishing(FinishReason.Exit(exitStatus))
  }
}

/**
 * Reveal a pty output area for this launch, reusing the id of a matching existing one.
 */
public suspend fun <L> TaskLauncherScope<L>.withPTYOutput(
  flavor: PtyOutputFlavor? = null,
  body: suspend PtyOutputScope<L, PtyOutputLocation>.() -> Unit,
) {
  // Sorting by a Boolean puts false first, so with flavor X the states [unflavored, X] become [X,
  // unflavored] and the X state is tried first.
  val matchingState = EntityWithLazyLaunchEntityRef
    .byLaunchId(launchStepEntity.launchUid)
    .filterIsInstance<PtyOutputStateEntity<*>>()
    // The exact flavor comes first; a state with no flavor matches only when it shows a pty output.
    .sortedBy { it.ptyOutputFlavor != flavor }
    .firstOrNull {
      val view = it.getViewLocation()
      view.first == ptyOutputTypeId && (it.ptyOutputFlavor == flavor || it.ptyOutputFlavor == null)
    }
  // The reused id is read by deserializing the matched state's stored location. With no match, or
  // no stored location, a random id is used instead.
  val id = matchingState?.getViewLocation()
    ?.second?.get(PtyOutputLocation.serializer())
    ?.id ?: UID.random()
  val ptyOutputLocation = PtyOutputLocation(id = id, flavor = flavor, view = null)
  withPTYOutput(
    viewLocation = ViewLocation(
      id = ptyOutputTypeId,
      location = ptyOutputLocation,
    ),
    viewSerializer = PtyOutputLocation.serializer(),
    body = body,
  )
}

/** provide the [PtyOutputScope] */
public suspend fun <T : PtyOutputViewLocation, L> TaskLauncherScope<L>.withPTYOutput(
  viewLocation: ViewLocation<T>,
  viewSerializer: KSerializer<T>,
  body: suspend PtyOutputScope<L, T>.() -> Unit,
) {
  val taskLauncherScope = this
  // The PtyOutput comes from the launch's PtyOutputEntity, then from any pty state entity of the
  // launch, and is made new only when neither exists. Repeated calls within one launch therefore
  // reuse an existing output.
  val ptyOutputEntity = entities(PtyOutputEntity.lifetimeAttr, launchStepEntity.launchEntity).firstOrNull()
  val ptyOutput = if (ptyOutputEntity != null) {
    ptyOutputEntity.ptyOutput
  }
  else {
    val ptyOutputViewEntity = EntityWithLazyLaunchEntityRef
      .byLaunchId(launchStepEntity.launchUid)
      .filterIsInstance<PtyOutputStateEntity<*>>()
      .firstOrNull()
    if (ptyOutputViewEntity != null) {
      ptyOutputViewEntity.ptyOutput
    }
    else {
      PtyOutput(UID.random())
    }
  }

  val taskIdentifier = launchStepEntity.taskIdentifier
  // Lookup and create-or-update run in one change on shared state, and the resulting entity is the
  // one later handed to the scope.
  val viewEntity = change {
    shared {
      // Fall back to the unflavored state entity when it shows the same view type
      val viewEntity =
        PtyOutputStateEntity.byPtyOutput(ptyOutput, viewLocation.location.flavor)
        ?: PtyOutputStateEntity.byPtyOutput(ptyOutput, null)?.takeIf {
          it.getViewLocation().first == viewLocation.id
        }

      if (viewEntity != null) {
        // An entity reached through the unflavored fallback has a different flavor, so its stored
        // view location is rewritten to the requested one. An exact match is left unchanged.
        if (viewEntity.ptyOutputFlavor != viewLocation.location.flavor) {
          viewEntity.updateViewLocation(viewLocation, viewSerializer)
        }
        // Each reuse marks this step's task as the entity's active task.
        viewEntity.updateActiveTask(taskIdentifier)
        viewEntity
      }
      else {
        PtyOutputStateEntity(ptyOutput, launchStepEntity.launchUid, taskIdentifier, viewLocation, viewSerializer)
      }
    }
  }

  // The view is displayed before output starts, and its handle stays shared while the body and the
  // observer run.
  val viewHandle = displayView(viewLocation, viewSerializer)
  withSharedViews(arrayOf(viewHandle)) {
    withPTYOutput(ptyOutput, launchStepEntity.launchEntity, launchStepEntity.launchEntity.initiator) {
      // With DROP_OLDEST, sends do not wait. Once 1000 commands are queued, the oldest one is
      // discarded to make room.
      val (chOut, chIn) = channels<PtyCommand>(capacity = 1000, onBufferOverflow = BufferOverflow.DROP_OLDEST)

      // The collector forwards commands into chOut, and it needs the receiver here to be a
      // PtyOutputCollectorImpl.
      val collector = TaskPtyOutputCollectorImpl(sink = chOut, collector = this as PtyOutputCollectorImpl)
      launch {
        // The body runs in its own coroutine while observeOutput reads chIn in a sibling one. use
        // ties the sink's lifetime to the body's run.
        chOut.use {
          PtyOutputScopeImpl(taskLauncherScope, collector, this@launch, viewEntity, viewHandle, viewSerializer).body()
        }
      }
      launch {
        observeOutput(launchStepEntity, collector.processInfo, chIn)
      }
    }
  }
}

/**
 * Shows the same output area under another flavor by copying the current location with only the
 * flavor changed. The scope's own viewLocation is not reassigned.
 */
public suspend fun PtyOutputScope<*, PtyOutputLocation>.displayFlavor(flavor: PtyOutputFlavor) {
  displayView(location = viewLocation.copy(location = viewLocation.location.copy(flavor = flavor)),
              serializer = PtyOutputLocation.serializer())
}
