package com.ixrevan.sns.internal.log

import android.util.Log

internal enum class LoggerType { KIBANA }

/**
 * Writes to android.util.Log, with the logger's type before each message.
 */
internal class Logger(private val type: LoggerType) {
    fun e(tag: String, message: String) {
        Log.e(tag, "[$type] $message")
    }
}

internal object LoggerRegistry {
    fun getLogger(type: LoggerType): Logger = Logger(type)
}

internal object LoggerTags {
    fun tag(any: Any): String = any.javaClass.simpleName
}
