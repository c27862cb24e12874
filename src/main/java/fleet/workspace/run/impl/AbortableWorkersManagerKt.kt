package fleet.workspace.run.impl

import fleet.kernel.plugins.PluginScope
import kotlin.time.Duration

/**
 * Named like the interface so call sites read as construction.
 */
internal fun AbortableWorkersManager(
  pluginScope: PluginScope,
  requestInvalidationTimeout: Duration,
): AbortableWorkersManager = AbortableWorkersManagerImpl(
  pluginScope = pluginScope,
  requestInvalidationTimeout = requestInvalidationTimeout,
)
