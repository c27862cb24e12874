// Stand-in for the host platform's hosts: the one local host, with file system, download, archive and exec services over java.nio, java.util.zip and ProcessBuilder.
package fleet.common.topology

import fleet.api.ArchiveApi
import fleet.api.Checksum
import fleet.api.DownloadProgress
import fleet.api.DownloadResult
import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.ExtractProgress
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.HostId
import fleet.api.OsInfo
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.PtyColor
import fleet.api.exec.ScreenState
import fleet.kernel.change
import fleet.kernel.rete.Query
import fleet.kernel.rete.queryNotNull
import fleet.protocol.run.AlacrittyApi
import fleet.protocol.run.AlacrittyControl
import fleet.protocol.run.AlacrittyProcess
import fleet.protocol.run.Hacks
import fleet.protocol.run.PtyDimensions
import fleet.protocol.run.PtyUpdate
import fleet.rpc.RemoteApiDescriptor
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

const val LOCAL_HOST_ID: HostId = "local"

/** A machine that runs programs and holds files; here only the local one. */
class Host(val hostId: HostId, val os: OsInfo) {
  val fs: Filesystem = Filesystem()
  val download: DownloadApi = DownloadApi()
  val archive: ArchiveApi = ZipArchive
  val exec: ExecApi = ExecApi()

  companion object {
    private val hosts = ConcurrentHashMap<HostId, Host>()

    fun lookup(hostId: HostId): Host? = hosts[hostId]

    fun query(hostId: HostId): Query<Host> = queryNotNull { lookup(hostId) }

    internal fun register(host: Host): Host = hosts.putIfAbsent(host.hostId, host) ?: host
  }
}

/** The service of [descriptor] that this host provides. */
@Suppress("UNCHECKED_CAST")
fun <A : Any> Host.service(descriptor: RemoteApiDescriptor<A>): Service<A>? =
  ServiceEntity.all().firstOrNull { it.hostId == hostId && it.descriptor == descriptor }?.service as Service<A>?

/** Registers this machine as host "local", with its AlacrittyApi service; again only what is missing. */
suspend fun bootLocalHost(): Host {
  val host = Host.register(Host(LOCAL_HOST_ID, OsInfo(System.getProperty("os.name"))))
  change {
    if (host.service(AlacrittyApi) == null) {
      registerService(AlacrittyApi, LocalAlacrittyApi(host), "local", hostId = host.hostId)
    }
  }
  return host
}

private fun Path.protocolPath(): ProtocolPath = ProtocolPath(toAbsolutePath().toString().replace('\\', '/'))

private suspend fun <T> io(f: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(f) }

private fun deleteTree(path: Path) {
  if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
  Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
}

class Filesystem {
  internal fun nioPath(path: ProtocolPath): Path = Path.of(path.path)

  suspend fun delete(path: ProtocolPath, recursive: Boolean): Result<Unit> = io {
    if (recursive) deleteTree(nioPath(path)) else Files.deleteIfExists(nioPath(path))
    Unit
  }

  suspend fun setExecutable(path: ProtocolPath, executable: Boolean): Result<Unit> = io {
    check(nioPath(path).toFile().setExecutable(executable, false)) { "Cannot change the executable bit of $path" }
  }
}

/** Where [DownloadApi] keeps a download, and whether it is there yet. */
data class CacheInfo(val path: ProtocolPath, val isDownloaded: Boolean)

/** Downloads from `file:` and `http://127.0.0.1` addresses into a cache folder (system property `fleet.download.cache`). */
class DownloadApi {
  private fun cacheFile(uri: String): Path {
    val root = System.getProperty("fleet.download.cache")?.let { Path.of(it) }
               ?: Path.of(System.getProperty("java.io.tmpdir"), "download-cache")
    val key = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    val name = URI(uri).path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: "download"
    return root.resolve(key).resolve(name).toAbsolutePath()
  }

  suspend fun fetchCacheInfo(uri: String): CacheInfo = withContext(Dispatchers.IO) {
    val file = cacheFile(uri)
    CacheInfo(file.protocolPath(), Files.isRegularFile(file))
  }

  fun download(uri: String, checksum: Checksum): Flow<DownloadResult> = channelFlow {
    try {
      val target = cacheFile(uri)
      Files.createDirectories(target.parent)
      val part = target.resolveSibling("${target.fileName}.part")
      val (input, total) = open(uri)
      fun progress(done: Long) = DownloadResult.Downloading(if (total > 0) DownloadProgress(done, total) else null)
      input.use {
        Files.newOutputStream(part).use { out ->
          val buffer = ByteArray(64 * 1024)
          var done = 0L
          send(progress(0))
          while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            done += n
            send(progress(done))
          }
        }
      }
      Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
      send(DownloadResult.Done(target.protocolPath()))
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      send(DownloadResult.Failed(e.message ?: e.toString()))
    }
  }.flowOn(Dispatchers.IO)

  /** The content of [uri] and its size (-1 when unknown). */
  private fun open(uri: String): Pair<InputStream, Long> {
    val address = URI(uri)
    return when {
      address.scheme == "file" -> Path.of(address).let { Files.newInputStream(it) to Files.size(it) }
      address.scheme == "http" && address.host == "127.0.0.1" -> {
        val connection = address.toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        if (connection.responseCode != 200) {
          connection.disconnect()
          throw IOException("HTTP ${connection.responseCode} for $uri")
        }
        connection.inputStream to connection.contentLengthLong
      }
      else -> throw IllegalArgumentException("Only file: and http://127.0.0.1 addresses are served: $uri")
    }
  }
}

private object ZipArchive : ArchiveApi {
  override fun extract(src: ProtocolPath, dst: ProtocolPath, mode: ExtractionMode): Flow<ExtractResult> = channelFlow {
    try {
      val target = Path.of(dst.path).toAbsolutePath().normalize()
      if (mode == ExtractionMode.CleanTargetDirectoryIfExists) deleteTree(target)
      Files.createDirectories(target)
      ZipFile(src.path).use { zip ->
        val entries = zip.entries().toList()
        val total = entries.size.toLong()
        send(ExtractResult.Extracting(if (total > 0) ExtractProgress(0, total) else null))
        entries.forEachIndexed { i, entry ->
          val out = target.resolve(entry.name).normalize()
          require(out.startsWith(target)) { "Archive entry outside the target folder: ${entry.name}" }
          if (entry.isDirectory) {
            Files.createDirectories(out)
          }
          else {
            Files.createDirectories(out.parent)
            zip.getInputStream(entry).use { Files.copy(it, out, StandardCopyOption.REPLACE_EXISTING) }
          }
          send(ExtractResult.Extracting(ExtractProgress(i + 1L, total)))
        }
      }
      send(ExtractResult.Done)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      send(ExtractResult.Failed(e.message ?: e.toString()))
    }
  }.flowOn(Dispatchers.IO)
}

/** What /proc tells of a running process. */
data class ProcessInfo(val cwd: String?)

class ExecApi {
  /** Null when there is no such process. */
  suspend fun getProcessInfo(pid: Int): ProcessInfo? = withContext(Dispatchers.IO) {
    val proc = Path.of("/proc", pid.toString())
    if (!Files.isDirectory(proc)) null
    else ProcessInfo(runCatching { Files.readSymbolicLink(proc.resolve("cwd")).toString() }.getOrNull())
  }

  /** Starts [program] as if in a terminal of [columns] x [rows]: stderr goes into stdout. [env] goes over the inherited environment. */
  suspend fun execPty(program: String, args: List<String>, workDir: ProtocolPath, env: Map<String, String>,
                      columns: Int, rows: Int): ExecApiProcess =
    startLocal(program, args, workDir, mapOf("COLUMNS" to "$columns", "LINES" to "$rows") + env, mergeStderr = true)
      .also { it.resize(columns, rows) }

  /** Starts [program] with stdout and stderr apart. [env] goes over the inherited environment. */
  suspend fun exec(program: String, args: List<String>, workDir: ProtocolPath, env: Map<String, String>): ExecApiProcess =
    startLocal(program, args, workDir, env, mergeStderr = false)

  internal suspend fun startLocal(program: String, args: List<String>, workDir: ProtocolPath, env: Map<String, String>,
                                  mergeStderr: Boolean): LocalProcess = withContext(Dispatchers.IO) {
    // The program's streams are plain pipes here, even for execPty, so a program that tests isatty
    // finds no terminal, which a real pty would give it.
    val builder = ProcessBuilder(listOf(program) + args).directory(File(workDir.path)).redirectErrorStream(mergeStderr)
    builder.environment().putAll(env)
    LocalProcess(builder.start(), mergeStderr)
  }
}

private const val LF = '\n'.code.toByte()
private const val CR = '\r'.code.toByte()

internal class LocalProcess(val process: Process, private val stderrMerged: Boolean) : ExecApiProcess {
  @Volatile
  private var destroyed = false

  @Volatile
  var dimensions = PtyDimensions(80, 24)
    private set

  override val pid: Int = process.pid().toInt()

  override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
    if (!stderrMerged) return@withContext readOrEnd(process.inputStream, buffer)
    // As a terminal's output processing does, each LF of a pty's output comes out as CR LF.
    val raw = ByteArray(buffer.size / 2)
    val n = readOrEnd(process.inputStream, raw)
    var size = 0
    for (i in 0 until n) {
      if (raw[i] == LF) buffer[size++] = CR
      buffer[size++] = raw[i]
    }
    if (n < 0) n else size
  }

  override suspend fun readStderr(buffer: ByteArray): Int =
    if (stderrMerged) -1 else withContext(Dispatchers.IO) { readOrEnd(process.errorStream, buffer) }

  // A stream closed under a read (the process was killed) is its end.
  private fun readOrEnd(stream: InputStream, buffer: ByteArray): Int = try {
    stream.read(buffer)
  }
  catch (e: IOException) {
    -1
  }

  // Writing to a program that has ended is dropped.
  override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
    try {
      process.outputStream.write(bytes)
      process.outputStream.flush()
    }
    catch (e: IOException) {
    }
  }

  override suspend fun closeInput() = withContext(Dispatchers.IO) {
    try {
      process.outputStream.close()
    }
    catch (e: IOException) {
    }
  }

  override suspend fun resize(columns: Int, rows: Int) {
    // Only the recorded size changes and the running program is not told, whereas resizing a real
    // pty sends its foreground process SIGWINCH.
    dimensions = PtyDimensions(columns, rows)
  }

  override suspend fun awaitExit(): ExitStatus {
    val code = process.onExit().await().exitValue()
    return if (destroyed) ExitStatus.Aborted else ExitStatus.ExitCode(code)
  }

  override suspend fun destroy() = kill(force = false)

  /** Ends the program, then its descendants: at once when [force], else after 5 s of grace. */
  suspend fun kill(force: Boolean) = withContext(Dispatchers.IO) {
    if (!process.isAlive) return@withContext
    destroyed = true
    val handles = listOf(process.toHandle()) + process.descendants().toList()
    if (force) {
      handles.forEach { it.destroyForcibly() }
    }
    else {
      handles.forEach { it.destroy() }
      if (!process.waitFor(5, TimeUnit.SECONDS)) handles.forEach { it.destroyForcibly() }
    }
  }
}

private class LocalAlacrittyApi(private val host: Host) : AlacrittyApi {
  override suspend fun start(program: String, args: List<String>, workDir: ProtocolPath, env: EnvironmentOpts,
                             dimensions: PtyDimensions, meta: Map<String, String>, hacks: Hacks): AlacrittyProcess {
    val variables = when (env) {
      is EnvironmentOpts.Merge -> env.variables
    }
    val merged = mapOf("COLUMNS" to "${dimensions.columns}", "LINES" to "${dimensions.rows}") + variables
    val process = host.exec.startLocal(program, args, workDir, merged, mergeStderr = true)
    process.resize(dimensions.columns, dimensions.rows)
    return LineTerminal(process).start(meta + ("PROGRAM" to program))
  }
}

/**
 * A terminal without a pty: each finished output line goes to history; the unfinished one is the screen.
 * Escape sequences are dropped, and a lone CR lets the text after it replace the line.
 */
private class LineTerminal(private val process: LocalProcess) {
  private val updates = Channel<PtyUpdate>(Channel.UNLIMITED)
  private val controls = Channel<AlacrittyControl>(Channel.UNLIMITED)
  private val exitCode = CompletableDeferred<ExitStatus>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val lock = Mutex()
  private val pending = StringBuilder()

  fun start(meta: Map<String, String>): AlacrittyProcess {
    val reader = scope.launch { readOutput() }
    scope.launch { for (control in controls) lock.withLock { control(control) } }
    scope.launch {
      val status = process.awaitExit()
      withTimeoutOrNull(2_000) { reader.join() } // output still in the pipe
      updates.close()
      exitCode.complete(status)
      scope.cancel()
    }
    // A reader that cancels the updates hangs the terminal up, as closing a pty does.
    updates.invokeOnClose { cause -> if (cause != null) scope.launch { process.kill(true) } }
    return AlacrittyProcess(process.pid, meta, exitCode, controls, updates) { force -> process.kill(force) }
  }

  private suspend fun readOutput() {
    val reader = InputStreamReader(process.process.inputStream, Charsets.UTF_8)
    val buffer = CharArray(8192)
    while (true) {
      val n = try {
        reader.read(buffer)
      }
      catch (e: IOException) {
        -1
      }
      if (n < 0) break
      lock.withLock { append(String(buffer, 0, n)) }
    }
  }

  private fun append(text: String) {
    pending.append(text)
    val finished = mutableListOf<Line>()
    while (true) {
      val end = pending.indexOf("\n")
      if (end < 0) break
      finished += line(pending.substring(0, end))
      pending.delete(0, end + 1)
    }
    updates.trySend(PtyUpdate.StateUpdate(screen(), finished))
  }

  /**
   * Input goes to the program's stdin pipe byte for byte, with no echo, line editing or Ctrl-C
   * turned into SIGINT, all of which the line discipline of a real pty would apply.
   */
  private suspend fun control(control: AlacrittyControl) {
    when (control) {
      is AlacrittyControl.Input -> process.write(control.content.bytes)
      is AlacrittyControl.Resize -> process.resize(control.columns, control.rows)
      AlacrittyControl.ClearScreen -> {
        pending.clear()
        updates.trySend(PtyUpdate.StateUpdate(screen(), emptyList()))
      }
    }
  }

  private fun screen(): ScreenState {
    val text = visible(pending.toString())
    return ScreenState(
      lines = if (text.isEmpty()) emptyList() else listOf(line(pending.toString())),
      cursorColumn = text.length,
      width = process.dimensions.columns,
      height = process.dimensions.rows,
    )
  }

  private fun line(raw: String) =
    Line(listOf(LineChunk(visible(raw), PtyColor.Indexed(0), PtyColor.Indexed(15), 0)), softWrapped = false)

  private fun visible(raw: String): String =
    raw.replace(escapes, "").removeSuffix("\r").substringAfterLast('\r').replace(controlChars, "")

  companion object {
    // CSI and OSC sequences, two-character escapes, and an escape cut off at the end of the text.
    private val escapes = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[^\\[\\]]|\u001B(\\[[0-?]*[ -/]*|\\][^\u0007\u001B]*)?$")
    private val controlChars = Regex("[\u0000-\u0008\u000B-\u001F\u007F]")
  }
}
