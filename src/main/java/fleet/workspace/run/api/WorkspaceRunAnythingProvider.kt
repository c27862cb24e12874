package fleet.workspace.run.api

import fleet.api.ProjectRootId
import fleet.api.codeinsight.ProtocolIcon
import fleet.protocol.run.RunTask

@Deprecated("Legacy run api. In new run api, use run anything DSL.")
interface WorkspaceRunAnythingProvider {
  /**
   * If a command line starts with one of these aliases followed by a space,
   * [trimCommandAlias] removes that prefix from the command line.
   */
  val commandAliases: List<String>

  val icon: ProtocolIcon
  suspend fun isApplicable(projectId: ProjectRootId): Boolean
  suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int = -1): List<String>
  suspend fun getRunTask(projectId: ProjectRootId, command: String): RunTask?

  fun WorkspaceRunAnythingProvider.trimCommandAlias(commandLine: String): String {
    // Aliases are tried in list order, and only the first match is stripped, once; e.g. alias
    // "npm" turns "npm run build" into "run build", but a bare "npm" stays unchanged.
    return commandAliases.firstOrNull { alias -> commandLine.startsWith("${alias} ") }?.let { alias ->
      commandLine.removePrefix("${alias} ")
    } ?: commandLine
  }
}
