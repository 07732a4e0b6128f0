package io.livekit.android.sample

import kotlinx.coroutines.flow.MutableStateFlow

/** Per-handler UI state: the RPC method, the response returned to every
 *  invocation, and the invocations received so far. */
class RpcHandlerState(
  val method: String,
  /** The response this handler returns to every invocation. */
  val staticResponse: MutableStateFlow<String>,
  val invocations: MutableStateFlow<List<RpcInvocationRecord>>,
)
