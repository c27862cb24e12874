// Stand-in for the host platform's RPC core: failures and binary payloads.
package fleet.rpc.core

data class FailureInfo(val message: String)

class RpcException(val failure: FailureInfo) : RuntimeException(failure.message)

fun message(failure: FailureInfo): String = failure.toString()

class Blob(val bytes: ByteArray) {
  override fun toString(): String = bytes.decodeToString()
}
