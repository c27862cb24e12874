/*
 * Holds a parsed run file with an optional name; EMPTY has no name and no configurations.
 */
package fleet.workspace.run.impl.v2

internal data class RawRunJson(
  val name: String? = null,
  val configurations: List<ConfigurationWithOffset>,
) {
  companion object {
    val EMPTY = RawRunJson(null, emptyList())
  }
}
