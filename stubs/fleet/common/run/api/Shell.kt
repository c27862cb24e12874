// Stand-in for the host platform's run API: which shell a command line starts.
package fleet.common.run.api

import fleet.api.FileAddress
import fleet.common.run.api.v2.CommandLineParams
import kotlinx.serialization.Serializable

@Serializable
enum class ShellName { OTHER, SH, BASH, ZSH, FISH, POWERSHELL, CMD }

/** The shell that [CommandLineParams.program] is, told by its file name; null when it is none known. */
fun CommandLineParams.shellName(workingDir: FileAddress): ShellName? =
  when (program.substringAfterLast('/').substringAfterLast('\\').lowercase().removeSuffix(".exe")) {
    "sh", "dash" -> ShellName.SH
    "bash" -> ShellName.BASH
    "zsh" -> ShellName.ZSH
    "fish" -> ShellName.FISH
    "powershell", "pwsh" -> ShellName.POWERSHELL
    "cmd" -> ShellName.CMD
    else -> null
  }
