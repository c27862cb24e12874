package fleet.workspace.run.api.download

import fleet.protocol.run.RunTask

/**
 * A list of [RunTask] together with the task output paths expected for download.
 *
 * @param taskForRun tasks to run
 * @param expectedPaths list of expected paths for download
 */
@Deprecated("Legacy run api. Should have never been part of public api. In new run api, replace with DownloadArtifactsLauncherModifier.")
data class DownloadDependencies(
  public val taskForRun: List<RunTask>,
  public val expectedPaths: List<String>,
)
