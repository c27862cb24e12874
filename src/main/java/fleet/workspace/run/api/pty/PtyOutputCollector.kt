/*
 * Runs a program under a PTY on the host owning its working directory and shares its output
 * through one database entity per PtyOutput. withPTYOutput finds or creates that entity, which
 * holds the input channel, screen and command flows and a timestamp, then runs the body with a
 * collector bound to it. execWithPty, called on that collector, starts the process, reports its
 * info, forwards queued input and redraws PTY updates into the shared flows. When the completion
 * signal fires, it destroys the process and returns its exit status.
 */
package fleet.workspace.run.api.pty

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.exec.CursorShape
import fleet.api.isUnix
import fleet.common.run.api.PtyCommand
import fleet.common.topology.Host
import fleet.common.topology.service
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.AlacrittyApi
import fleet.protocol.run.AlacrittyControl
import fleet.protocol.run.Hacks
import fleet.protocol.run.PtyDimensions
import fleet.protocol.run.execAlacritty
import fleet.rpc.client.durable
import fleet.util.async.use
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.createTerminalCommandsFlow
import fleet.workspace.run.impl.pty.PtyEmitter
import fleet.workspace.run.impl.pty.moveScreenToHistory
import fleet.workspace.run.impl.pty.patchPwshOutputIfNeeded
import fleet.workspace.run.impl.pty.redrawPty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json

interface PtyOutputCollector : CoroutineScope {
  val input: ReceiveChannel<AlacrittyControl>

  suspend fun sendCommand(update: PtyCommand)

  suspend fun sendProcessInfo(info: PtyProcessInfo)

  val processInfo: StateFlow<List<PtyProcessInfo>>

  val ptyOutput: PtyOutput
}

suspend fun withPTYOutput(
  ptyOutput: PtyOutput,
  outputLifetime: Entity,
  userEntity: UserEntity?,
  body: suspend PtyOutputCollector.() -> Unit,
) {
  // Lookup and creation happen in one change, keyed by the unique ptyOutput value. A second call
  // with an equal PtyOutput therefore reuses the first entity, with its channel and flows, instead
  // of creating another.
  val ptyEntity = change {
                    entity(PtyOutputEntity.ptyOutputAttr, ptyOutput) ?: newPtyOutputEntity(
                      lifetime = outputLifetime,
                      userEntity = userEntity,
                      ptyOutput = ptyOutput)
                  }

  // A reused entity keeps the lifetime it was created with. A mismatch is only logged, and the
  // body still runs against the existing entity.
  if (ptyEntity.getRequired(PtyOutputEntity.lifetimeAttr) != outputLifetime) {
    logger.error {
      """
        Different lifetime provided for the same PtyOutput
          PtyOutput           : $ptyOutput
          Lifetime 1 (used)   : ${ptyEntity.getRequired(PtyOutputEntity.lifetimeAttr)}
          Lifetime 2 (ignored): $outputLifetime
      """.trimIndent()
    }
  }

  withEntities(ptyEntity) { body(PtyOutputCollectorImpl(ptyEntity, this)) }
}

private fun ChangeScope.newPtyOutputEntity(
  lifetime: Entity,
  userEntity: UserEntity?,
  ptyOutput: PtyOutput
): PtyOutputEntity {
  return new(PtyOutputEntity) {
    it[PtyOutputEntity.ptyOutputAttr] = ptyOutput
    it[PtyOutputEntity.lifetimeAttr] = lifetime
    it[PtyOutputEntity.initiatorAttr] = userEntity
    // Holds up to 1000 pending controls; with the default overflow policy a sender suspends when
    // the buffer is full.
    it[PtyOutputEntity.inputAttr] = Channel(1000)
    // replay = 1 with DROP_OLDEST keeps only the latest screen, so emits never suspend and a late
    // subscriber gets that one screen at once.
    it[PtyOutputEntity.screenFlowAttr] =
      MutableSharedFlow(replay = 1,
                        extraBufferCapacity = 0,
                        onBufferOverflow = BufferOverflow.DROP_OLDEST)
    it[PtyOutputEntity.commandsFlowAttr] =
      createTerminalCommandsFlow()
    // Starts at 0 and is later read by execWithPty as the timestamp passed to redrawPty.
    it[PtyOutputEntity.lastTimestampAttr] = MutableStateFlow(0L)
  }
}

private val logger by lazy { KLoggers.logger(PtyOutputCollector::class) }

suspend fun PtyOutputCollector.execWithPty(
  program: String,
  arguments: List<String>,
  workingDirectory: FileAddress,
  environment: Map<String, String>,
  completionSignal: Job,
  ptyDimensions: PtyDimensions = PtyDimensions(80, 30),
  cursorShape: CursorShape = CursorShape.BLOCK,
  hacks: Hacks = Hacks(true)
): ExitStatus = coroutineScope {
  val host = requireNotNull(Host.lookup(workingDirectory.hostId)) { "Unknown host: $workingDirectory" }
  val alacrittyRpc = host.service(AlacrittyApi)?.api ?: error("host ${host.hostId} does not have AlacrittyApi")

  // On Unix hosts, map + overwrites any caller value, so TERM=dumb becomes xterm-256color; other
  // hosts get the environment unchanged.
  val env = when (host.os.isUnix) {
    true -> environment + ("TERM" to "xterm-256color") + ("COLORTERM" to "truecolor")
    false -> environment
  }

  val alacrittyProcess = durable {
    with(alacrittyRpc) {
      execAlacritty(
        program,
        arguments,
        workingDirectory.path,
        EnvironmentOpts.Merge(env),
        ptyDimensions,
        mapOf("DEFAULT_CURSOR_SHAPE" to Json.encodeToString(CursorShape.serializer(), cursorShape)),
        hacks
      )
    }
  }
  // Published before any input is forwarded; its exit status is the process's exitCode, which may
  // still be pending.
  sendProcessInfo(PtyProcessInfo(alacrittyProcess.pid, program, arguments, alacrittyProcess.exitCode))

  // Forward input to the process until completion is signalled
  val processJob: Job = launch {
    while (true) {
      // Each pass either forwards one queued control to the process and loops, or returns true
      // once completionSignal completes.
      val completed = select<Boolean> {
        input.onReceive { sendable ->
          alacrittyProcess.control.send(sendable)
          false
        }
        completionSignal.onJoin {
          true
        }
      }
      if (completed) break
    }
  }
  processJob.use {
    launch {
      // Throws if no entity exists for this collector's ptyOutput; withPTYOutput creates it before
      // running its body.
      val ptyOutputEntity = requireNotNull(entity(PtyOutputEntity.ptyOutputAttr, ptyOutput))
      try {
        val updates = patchPwshOutputIfNeeded(program, alacrittyProcess.ptyUpdates)
        // Redraws PTY updates through an emitter for this collector, starting from the entity's
        // last timestamp.
        redrawPty(PtyEmitter.v2(this@execWithPty),
                  updates,
                  0L,
                  ptyOutputEntity.lastTimestamp.value)
      }
      finally {
        // Runs even when redrawing fails or is cancelled, so the entity's flows always reach
        // moveScreenToHistory.
        moveScreenToHistory(ptyOutputEntity.commandsFlow, ptyOutputEntity.screenFlow)
      }
    }
    // Once completionSignal completes, the process is destroyed, passing true.
    val destroyJob = launch {
      completionSignal.join()
      alacrittyProcess.destroy(true)
    }
    destroyJob.use {
      alacrittyProcess.awaitTermination()
    }
  }
}
