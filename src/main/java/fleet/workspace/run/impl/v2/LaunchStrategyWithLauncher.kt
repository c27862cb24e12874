package fleet.workspace.run.impl.v2

/**
 * Launch strategy tree where each level carries its task launchers together with their parameters.
 */
internal sealed interface LaunchStrategyWithLauncher {
  data class Sequentially(
    val tasks: List<TaskLauncherWithParams<Any?>>,
    val childStrategies: List<LaunchStrategyWithLauncher>,
  ) : LaunchStrategyWithLauncher

  /**
   * Same fields as Sequentially; only the variant type tells parallel handling apart from
   * sequential.
   */
  data class InParallel(
    val tasks: List<TaskLauncherWithParams<Any?>>,
    val childStrategies: List<LaunchStrategyWithLauncher>,
  ) : LaunchStrategyWithLauncher
}
