// Stand-in for the host platform's run API: running a program in a pty whose output is shared per PtyOutput.
package fleet.common.run.api.internal

import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.navigation.common.api.PtyOutput
import fleet.rpc.RemoteApiDescriptor

interface ExecPtyWithSharedOutputApi {
  /** Runs [program] in a pty that writes into [ptyOutput]; returns once it exits. */
  suspend fun execPty(
    ptyOutput: PtyOutput,
    program: String,
    arguments: List<String>,
    workingDirectory: FileAddress,
    environment: Map<String, String>,
  ): ExitStatus

  companion object : RemoteApiDescriptor<ExecPtyWithSharedOutputApi>(ExecPtyWithSharedOutputApi::class)
}
