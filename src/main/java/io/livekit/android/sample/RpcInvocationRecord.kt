package io.livekit.android.sample

import io.livekit.android.room.participant.Participant

/** One inbound RPC invocation. */
data class RpcInvocationRecord(
  val timestamp: Long,
  val caller: Participant.Identity,
  val payload: String,
)
