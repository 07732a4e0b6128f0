package io.livekit.android.sample

/** The outcome of one outbound RPC request. */
sealed class RpcRequestResult {
  /**
   * Holds the response text returned by the remote handler.
   */
  data class Success(val response: String) : RpcRequestResult()
  /** [code] is the error code, or null when there is none. */
  data class Error(val code: Int?, val message: String) : RpcRequestResult()
}
