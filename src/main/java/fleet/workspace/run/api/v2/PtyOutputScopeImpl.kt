package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.v2.getViewLocation
import fleet.kernel.change
import fleet.navigation.common.api.PtyOutputViewLocation
import fleet.navigation.common.api.ViewLocation
import fleet.workspace.run.api.pty.PtyOutputCollector

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlin.coroutines.CoroutineContext

internal class PtyOutputScopeImpl<L, T : PtyOutputViewLocation>(
  private val taskLauncherScope: TaskLauncherScope<L>,
  private val collector: PtyOutputCollector,
  scope: CoroutineScope,
  val viewEntity: PtyOutputStateEntity<*>,
  val viewHandle: SharedViewHandle,
  private val viewSerializer: KSerializer<T>,
) : PtyOutputScope<L, T>, TaskLauncherScope<L> by taskLauncherScope, PtyOutputCollector by collector {
  // Both delegates are coroutine scopes; the body runs in the one it was launched in.
  override val coroutineContext: CoroutineContext = scope.coroutineContext

  /**
   * Read from the state entity on each access, so a rewritten view location is seen.
   */
  override val viewLocation: ViewLocation<T>
    get() {
      val (id, holder) = viewEntity.getViewLocation()
      val location = requireNotNull(holder?.get(viewSerializer)) { "No view location of the requested kind on $viewEntity" }
      return ViewLocation(id, location)
    }

  override suspend fun reportProgress(progress: Float?) {
    // -1 is unknown progress and null clears it; a fraction out of range (or NaN from an empty
    // total) is kept within those meanings.
    val value = when {
      progress == null -> null
      progress.isNaN() || progress < 0f -> -1f
      else -> progress.coerceAtMost(1f)
    }
    change {
      if (viewEntity.exists()) viewEntity[PtyOutputStateEntity.progressAttr] = value
    }
  }
}
