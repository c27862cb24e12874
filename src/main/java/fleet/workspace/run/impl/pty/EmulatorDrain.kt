/*
 * Runs the emulator to exhaustion, calling next until hasNext returns false and discarding each
 * result.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.emulator.JediEmulator

internal fun consumeEmulator(emulator: JediEmulator) {
  while (emulator.hasNext()) {
    emulator.next()
  }
}
