package com.teldevia.drivecore.auth

import kotlinx.serialization.Serializable

/**
 * 解析后的 Google Drive rclone.conf 配置对象。
 *
 * @param name         [remote name]（不含方括号）
 * @param type         rclone 类型，通常为 "drive"
 * @param clientId     OAuth 2.0 客户端 ID
 * @param clientSecret OAuth 2.0 客户端密钥
 * @param scope        OAuth scope（如 drive.readonly / drive / drive.file）
 * @param token        JSON 格式 OAuth Token
 * @param refreshToken Refresh Token
 * @param teamDrive    团队盘 ID（可选，普通 drive 通常为 null）
 * @param rootFolderId 根文件夹 ID（可选，指定同步根目录）
 */
@Serializable
data class RcloneDriveConfig(
    val name: String,
    /** 远端类型，例如 "drive" */
    val type: String,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val scope: String? = null,
    /** 完整 token JSON */
    val token: String? = null,
    val refreshToken: String? = null,
    /** 团队盘 ID（可选） */
    val teamDrive: String? = null,
    /** 根文件夹 ID（可选） */
    val rootFolderId: String? = null
) {
    /** 是否包含登录所需的最小字段 */
    fun hasRequiredFields(): Boolean {
        // Whitespace-only values count as missing. Scope and tokens are not checked here.
        return !clientId.isNullOrBlank() && !clientSecret.isNullOrBlank()
    }

    /** 是否具备 refresh token（单独字段或 token JSON 中包含） */
    fun hasTokens(): Boolean {
        // The token JSON is not parsed. Any token text containing "refresh_token" counts, even if
        // its value is empty. A non-blank refreshToken alone is enough.
        return !refreshToken.isNullOrBlank() || (!token.isNullOrBlank() && token.contains("refresh_token"))
    }
}
