/*
 * Holds one shared logger for terminal code, named after the JediTerm Terminal class.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object TerminalLogger {
  val logger: KLogger = KLoggers.logger(Terminal::class)
}
