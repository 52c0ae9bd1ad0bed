package com.teldevia.drivecore.auth

/**
 * 解析 rclone.conf 时的异常。
 */
class RcloneParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
