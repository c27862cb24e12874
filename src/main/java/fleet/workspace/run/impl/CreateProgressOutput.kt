/*
 * Creates a progress output entity in the change scope, linking it to the given sequential run
 * node and storing the given completion ratio on it.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity

internal class CreateProgressOutput(
  private val dependantRunNodeEntity: SequentialRunNodeEntity,
  private val ratio: Float,
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    change.new(ProgressOutputEntity) {
      it[ProgressOutputEntity.ptyOutputSubscriberEntityAttr] = dependantRunNodeEntity
      it[ProgressOutputEntity.ratioAttr] = ratio
    }
  }
}
