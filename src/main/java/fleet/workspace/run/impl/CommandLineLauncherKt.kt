package fleet.workspace.run.impl

import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.CommandLineTask
import fleet.workspace.run.api.RunTaskLauncher

internal fun ContributionScope.createCommandLineLauncher() {
  new(CommandLineLauncher) {
    // Tags this launcher entity with CommandLineTask.TYPE as its task type attribute.
    it.set(RunTaskLauncher.TypeAttr, CommandLineTask.TYPE)
  }
}
