/*
 * Runs a CLI task inside a pseudo-terminal and keeps a terminal metadata entity's working
 * directory up to date while it runs. `terminalLauncher` registers a pass-through modifier and a
 * task launcher. The launcher picks a terminal view location, opens PTY output and reads caret
 * shape, hacks and profile from the modifier params. It wraps `execWithPty` in `withTerminalMeta`
 * and reports the exit status as the finish reason. `withTerminalMeta` sits between the body and
 * the parent collector, watching typed input and shell-integration commands to update the entity's
 * cwd.
 */
package fleet.workspace.run.impl.terminal

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exec.CursorShape
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.ShellName
import fleet.common.run.api.shellName
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.run.impl.terminal.terminalLauncherId
import fleet.common.run.impl.terminal.terminalLauncherModifier
import fleet.common.run.impl.terminal.terminalPtyStateEntity
import fleet.common.run.impl.v2.getViewLocation
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.first
import fleet.kernel.shared
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.TerminalLocation
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.terminalViewTypeId
import fleet.protocol.run.AlacrittyControl
import fleet.protocol.run.Hacks
import fleet.util.UID
import fleet.util.channels.channels
import fleet.workspace.run.api.pty.PtyOutputCollector
import fleet.workspace.run.api.pty.execWithPty
import fleet.workspace.run.api.v2.FinishReason
import fleet.workspace.run.api.v2.cliTaskLauncher
import fleet.workspace.run.api.v2.effectiveEnvironment
import fleet.workspace.run.api.v2.launcherModifier
import fleet.workspace.run.api.v2.withPTYOutput
import fleet.workspace.run.api.v2.workingDir
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Line-feed and carriage-return bytes; either one in typed input counts as an entered line.
 */
private const val NL: Byte = 10
private const val CR: Byte = 13

fun ContributionScope.terminalLauncher() {
  // Passes the params through unchanged to the parent launcher.
  launcherModifier(terminalLauncherId, terminalLauncherModifier) { params, _, parent ->
    parent(params)
  }

  cliTaskLauncher(terminalLauncherId) { params ->
    val knownOutputState = launchStepEntity.terminalPtyStateEntity
    // Reuses the terminal location stored on the launch step's existing PTY state when present;
    // otherwise starts a fresh `PtyRef` with a random UID.
    val viewLocation = knownOutputState?.getViewLocation()?.second
      ?.get(TerminalLocation.serializer()) ?: TerminalLocation.PtyRef(PtyOutput(UID.random()), null)
    withPTYOutput(ViewLocation(terminalViewTypeId, viewLocation), TerminalLocation.serializer()) {
      // The non-null assertion expects the PTY state entity to exist once inside `withPTYOutput`.
      val stateEntity = launchStepEntity.terminalPtyStateEntity!!
      val terminalLauncherParams = params.get(terminalLauncherModifier)
      // With no modifier params this falls back to a block caret, `Hacks(false)` and no profile.
      val caretShape = terminalLauncherParams?.caretShape ?: CursorShape.BLOCK
      val hacks = terminalLauncherParams?.hacks ?: Hacks(false)
      val profile = terminalLauncherParams?.profile

      with(params.launcherParams) {
        // Derives the shell kind from the program and arguments, using OTHER when no shell is
        // recognised.
        val shellName = CommandLineParams(program, args).shellName(workingDir) ?: ShellName.OTHER
        withTerminalMeta(stateEntity, workingDir, shellName, profile) {
          val exitStatus = execWithPty(
            program = program,
            arguments = args,
            workingDirectory = workingDir,
            environment = effectiveEnvironment(),
            completionSignal = completionSignal,
            cursorShape = caretShape,
            hacks = hacks,
          )
          // Runs only after `execWithPty` returns, so the finish carries the process exit status.
          statusHandler.finish(FinishReason.Exit(exitStatus))
        }
      }
    }
  }
}

/**
 * Runs `body` against a wrapping collector that passes input through unchanged and records the
 * terminal's cwd on a new `TerminalMetaEntity`, returning once `body` finishes.
 */
suspend fun PtyOutputCollector.withTerminalMeta(
  ptyOutputStateEntity: PtyOutputStateEntity<*>,
  initialWorkingDir: FileAddress,
  shellName: ShellName,
  profile: Profile?,
  body: suspend PtyOutputCollector.() -> Unit,
) {
  // Both updater coroutines write `cwdAttr` on this entity.
  val metaEntity = change {
    shared {
      TerminalMetaEntity(ptyOutputStateEntity, initialWorkingDir, shellName, profile)
    }
  }
  val parentCollector = this

  coroutineScope {
    // Set once shell integration reports a working directory, which ends the polling fallback.
    val shellIntegrationWorking = AtomicBoolean(false)

    val (nlSnd, nlRcv) = channels<Unit>(capacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val (cwdSnd, cwdRcv) = channels<ProtocolPath>(capacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updaterJob = launch {
      // Until shell integration reports the working directory, poll the process cwd after entered newlines
      launch {
        // Suspends until the first process is reported, then polls that process's pid.
        val pid = processInfo.first { it.isNotEmpty() }.first().pid
        val host = Host.query(initialWorkingDir.hostId).first()
        val exec = host.exec
        // A burst of Enter presses within 500 ms leads to a single cwd query; the flow ends at the
        // first signal after the flag is set.
        nlRcv.consumeAsFlow().debounce(500L).takeWhile { !shellIntegrationWorking.get() }.collect {
          // A missing process, a missing cwd or an unparseable path skips this signal instead of
          // failing.
          val processInfo = exec.getProcessInfo(pid) ?: return@collect
          val cwd = processInfo.cwd ?: return@collect
          val protocolPath = ProtocolPath.parsePath(host.os, cwd).getOrNull() ?: return@collect
          val fileAddress = FileAddress(initialWorkingDir.hostId, protocolPath)
          change {
            metaEntity[TerminalMetaEntity.cwdAttr] = fileAddress
          }
        }
      }
      launch {
        // Directories reported by shell integration are written as soon as they arrive.
        cwdRcv.consumeEach { path ->
          val fileAddress = FileAddress(initialWorkingDir.hostId, path)
          change {
            metaEntity[TerminalMetaEntity.cwdAttr] = fileAddress
          }
        }
      }
    }

    val (inputSender, inputReceiver) = channels<AlacrittyControl>()
    val inputJob = launch {
      for (input in input) {
        inputSender.send(input)
        // Newline signals are skipped once the polling flow has ended and its channel is closed;
        // `trySend` never suspends input forwarding.
        if (!nlSnd.isClosedForSend && input is AlacrittyControl.Input) {
          if (input.content.bytes.any { it == NL || it == CR }) {
            nlSnd.trySend(Unit)
          }
        }
      }
    }
    // Delegates everything to the parent except `input`, which now reads the forwarded stream, and
    // `sendCommand`, which also picks up reported working directories.
    object : PtyOutputCollector by parentCollector {
      override val input: ReceiveChannel<AlacrittyControl>
        get() = inputReceiver

      override suspend fun sendCommand(update: PtyCommand) {
        parentCollector.sendCommand(update)
        if (update is PtyCommand.ExecutionUnitComplete) {
          update.workingDirectory?.let {
            // The flag is set before sending, so the poller stops at its next newline signal.
            shellIntegrationWorking.set(true)
            cwdSnd.send(it)
          }
        }
      }
    }.body()

    // `coroutineScope` waits for its children, so these open-ended jobs must be cancelled for the
    // function to return.
    inputJob.cancel()
    updaterJob.cancel()
  }
}
