// Stand-in for the LiveKit Android SDK's log levels (see io.livekit.android.LiveKit).
package io.livekit.android.util

enum class LoggingLevel { VERBOSE, INFO, DEBUG, WARN, ERROR, WTF, OFF }
