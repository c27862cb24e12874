// Stand-in for the host platform's multiplatform shims: an atomic reference.
package fleet.multiplatform.shims

import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)

  fun get(): T = ref.get()

  fun updateAndGet(f: (T) -> T): T = ref.updateAndGet(f)
}
