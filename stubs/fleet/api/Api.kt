// Stand-in for the host platform's protocol types: hosts, paths, exit statuses, download and archive results.
package fleet.api

import fleet.common.topology.Filesystem
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

typealias HostId = String

@Serializable
sealed class ExitStatus {
  @Serializable
  data object Aborted : ExitStatus()

  @Serializable
  data object Other : ExitStatus()

  @Serializable
  data class ExitCode(val code: Int) : ExitStatus()
}

/** An absolute path on some host, always with '/' as separator. */
@Serializable
data class ProtocolPath(val path: String) {
  val name: String get() = path.trimEnd('/').substringAfterLast('/')

  fun parent(): ProtocolPath? {
    val trimmed = path.trimEnd('/')
    val i = trimmed.lastIndexOf('/')
    return when {
      i < 0 || trimmed.isEmpty() -> null
      i == 0 -> ProtocolPath("/")
      else -> ProtocolPath(trimmed.substring(0, i))
    }
  }

  fun child(name: String): ProtocolPath = ProtocolPath(if (path.endsWith("/")) path + name else "$path/$name")

  /** [relative] may hold several segments, `.` and `..`. */
  fun resolveChild(relative: String): ProtocolPath =
    relative.split('/', '\\').filter { it.isNotEmpty() && it != "." }.fold(this) { acc, segment ->
      if (segment == "..") acc.parent() ?: acc else acc.child(segment)
    }

  override fun toString(): String = path

  companion object {
    private val windowsDrive = Regex("^[A-Za-z]:/.*")

    fun parsePath(os: OsInfo, path: String): Result<ProtocolPath> = runCatching {
      val normalized = if (os.isWindows) path.replace('\\', '/') else path
      require(normalized.startsWith("/") || (os.isWindows && windowsDrive.matches("$normalized/"))) { "Not an absolute path: $path" }
      ProtocolPath(if (normalized.length > 1) normalized.trimEnd('/').ifEmpty { "/" } else normalized)
    }
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

@Serializable
data class Directory(val fileAddress: FileAddress)

@Serializable
data class ProjectRootId(val id: String)

@Serializable
data class OsInfo(val name: String)

val OsInfo.isWindows: Boolean get() = name.startsWith("Windows", ignoreCase = true)

val OsInfo.isUnix: Boolean get() = !isWindows

sealed class EnvironmentOpts {
  /** These variables over the inherited environment. */
  data class Merge(val variables: Map<String, String>) : EnvironmentOpts()
}

sealed class Checksum {
  data object NotValidated : Checksum()
}

data class DownloadProgress(val downloaded: Long, val total: Long)

sealed class DownloadResult {
  data class Done(val path: ProtocolPath) : DownloadResult()
  /** [progress] is null while the size is unknown. */
  data class Downloading(val progress: DownloadProgress?) : DownloadResult()
  data class Failed(val failure: String) : DownloadResult()
}

data class ExtractProgress(val extracted: Long, val total: Long)

sealed class ExtractResult {
  data object Done : ExtractResult()
  data class Extracting(val progress: ExtractProgress?) : ExtractResult()
  data class Failed(val failure: String) : ExtractResult()
}

enum class ExtractionMode { CleanTargetDirectoryIfExists }

interface ArchiveApi {
  fun extract(src: ProtocolPath, dst: ProtocolPath, mode: ExtractionMode): Flow<ExtractResult>
}

fun <T> Result<T>.unwrap(): T = getOrThrow()

suspend fun Filesystem.exists(path: ProtocolPath): Boolean = withContext(Dispatchers.IO) { Files.exists(nioPath(path)) }

/** Writes [bytes] to [path], replacing it, and creates missing parent folders. */
suspend fun Filesystem.createFile(path: ProtocolPath, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
  runCatching {
    val target = nioPath(path)
    target.parent?.let { Files.createDirectories(it) }
    Files.write(target, bytes)
    Unit
  }
}
