/*
 * Keeps a run node's progress output in step with a ratio. A non-null ratio creates the output if
 * the node has none, or otherwise updates its ratio. A null ratio deletes any existing output.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.output.progressOutputEntity

internal class PropagateProgressChange(
  private val ratio: Float?,
  private val dependantRunNodeEntity: SequentialRunNodeEntity
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    if (ratio != null) {
      if (dependantRunNodeEntity.progressOutputEntity == null) {
        // Creation goes through CreateProgressOutput, run in default part 2.
        change.withDefaultPart(2, CreateProgressOutput(dependantRunNodeEntity, ratio))
      }
      else {
        dependantRunNodeEntity.progressOutputEntity?.let {
          change.set(it, ProgressOutputEntity.ratioAttr, ratio)
        }
      }
    }
    else {
      // A null ratio removes the output, and when the node has no output nothing happens.
      dependantRunNodeEntity.progressOutputEntity?.let(change::delete)
    }
  }
}
