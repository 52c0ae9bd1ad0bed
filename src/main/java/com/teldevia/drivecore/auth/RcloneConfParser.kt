/*
 * Scans rclone.conf text line by line and groups key=value pairs under bracketed section headers.
 * Sections whose name contains "drive", or whose type is drive, become RcloneDriveConfig entries
 * in file order. toDriveCredentials then builds credentials from one such entry, taking the
 * refresh token from refresh_token or from the token field. Each call keeps its parsing state in
 * locals, so the object holds no shared state. generateTemplate writes a starter drive section.
 */
package com.teldevia.drivecore.auth

object RcloneConfParser {

    /**
     * Parse rclone.conf content and extract Google Drive configurations
     */
    fun parse(content: String): Result<List<RcloneDriveConfig>> {
        // Any exception thrown while scanning becomes a failed Result wrapping
        // RcloneParseException, so callers never get a partial list.
        return try {
            val configs = mutableListOf<RcloneDriveConfig>()
            val lines = content.lines()
            var currentSection: String? = null
            var currentConfig = mutableMapOf<String, String>()
            
            for (line in lines) {
                val trimmed = line.trim()
                when {
                    // Blank lines and lines starting with # or ; are skipped.
                    trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") -> continue
                    // A section is only saved when the next header or the end of input is reached.
                    // Pairs read before the first header have no section, so they are dropped when
                    // this map is replaced.
                    trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                        // New section - save previous section if it was a drive config
                        currentSection?.let { section ->
                            if (section.lowercase().contains("drive") || currentConfig["type"]?.lowercase() == "drive") {
                                configs.add(buildRcloneConfig(section, currentConfig))
                            }
                        }
                        // Start new section
                        currentSection = trimmed.substring(1, trimmed.length - 1).trim()
                        currentConfig = mutableMapOf()
                    }
                    // The position must be above 0, so lines without '=' or starting with '=' are
                    // ignored. The split is at the first '=', so "client_id = abc=1" gives key
                    // client_id and value "abc=1".
                    trimmed.indexOf('=') > 0 -> {
                        // Key-value pair
                        val equalIndex = trimmed.indexOf('=')
                        val key = trimmed.substring(0, equalIndex).trim()
                        val value = trimmed.substring(equalIndex + 1).trim()
                        
                        // Remove quotes if present
                        val cleanValue = when {
                            // Only one pair of surrounding double quotes is removed. A value that
                            // is a lone quote character makes substring throw, and the outer catch
                            // turns the whole parse into a failure.
                            value.startsWith("\"") && value.endsWith("\"") -> value.substring(1, value.length - 1)
                            else -> value
                        }
                        
                        // A repeated key in one section keeps its last value.
                        currentConfig[key] = cleanValue
                    }
                }
            }
            
            // Don't forget the last section
            currentSection?.let { section ->
                if (section.lowercase().contains("drive") || currentConfig["type"]?.lowercase() == "drive") {
                    configs.add(buildRcloneConfig(section, currentConfig))
                }
            }
            
            // Input with no matching sections gives a successful empty list.
            Result.success(configs)
        } catch (e: Exception) {
            Result.failure(RcloneParseException("Failed to parse rclone.conf", e))
        }
    }
    
    /**
     * Extract Drive credentials from rclone config
     */
    fun toDriveCredentials(config: RcloneDriveConfig): DriveCredentials? {
        // Returns null as soon as the refresh token, client ID or client secret is missing, and
        // also if anything throws.
        return try {
            val refreshToken = extractRefreshToken(config)
            if (refreshToken == null) return null
            
            val clientId = config.clientId
            if (clientId == null) return null
            
            val clientSecret = config.clientSecret
            if (clientSecret == null) return null
            
            DriveCredentials(
                clientId = clientId,
                clientSecret = clientSecret,
                refreshToken = refreshToken,
                tokenUrl = "$oauthBaseUrl/token"
            )
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Generate a template rclone.conf for manual completion
     */
    fun generateTemplate(clientId: String, clientSecret: String): String {
        // The template token holds no refresh_token, so extractRefreshToken returns null for an
        // unedited template.
        return """
[gdrive]
type = drive
client_id = $clientId
client_secret = $clientSecret
scope = drive
token = {"access_token":"your_access_token_here","expiry":"0001-01-01T00:00:00Z"}

# Instructions:
# 1. Replace client_id and client_secret with your Google OAuth credentials
# 2. Run 'rclone authorize gdrive' to fill in the token field
# 3. Copy the completed configuration here
        """.trimIndent()
    }
    
    /**
     * A missing type becomes an empty string; every other absent key becomes null.
     */
    private fun buildRcloneConfig(section: String, config: Map<String, String>): RcloneDriveConfig {
        return RcloneDriveConfig(
            name = section,
            type = config["type"] ?: "",
            clientId = config["client_id"],
            clientSecret = config["client_secret"],
            scope = config["scope"],
            token = config["token"],
            refreshToken = config["refresh_token"],
            teamDrive = config["team_drive"],
            rootFolderId = config["root_folder_id"]
        )
    }
    
    /**
     * Order of preference: a non-blank refresh_token field, then refresh_token inside a JSON
     * token, then a non-JSON token string as given.
     */
    private fun extractRefreshToken(config: RcloneDriveConfig): String? {
        // Try direct refresh_token field first
        config.refreshToken?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        
        // Try to parse from token JSON
        config.token?.let { token ->
            val trimmedToken = token.trim()
            if (trimmedToken.isNotBlank()) {
                // Check if it looks like JSON (rclone tokens are stored as JSON)
                if (trimmedToken.startsWith("{") && trimmedToken.endsWith("}")) {
                    // A JSON token without refresh_token yields null here, and the non-JSON
                    // fallback is not tried.
                    return runCatching { parseTokenJson(trimmedToken).refresh_token }.getOrNull()
                } else {
                    // Treat a non-JSON token string as the refresh token itself
                    return trimmedToken
                }
            }
        }

        return null
    }
    
    private fun parseTokenJson(tokenJson: String): RcloneTokenData {
        // Manual JSON parsing
        // Remove braces and split by commas
        val cleanJson = tokenJson.trim().removePrefix("{").removeSuffix("}")
        // Each fragment is split at its first colon only, so a value that itself contains colons
        // keeps them.
        val pairs = cleanJson.split(",")
        val tokenData = mutableMapOf<String, String>()
        
        for (pair in pairs) {
            val colonIndex = pair.indexOf(":")
            // Fragments with no colon, or with a colon at the start, are skipped.
            if (colonIndex > 0) {
                val key = pair.substring(0, colonIndex).trim().removePrefix("\"").removeSuffix("\"")
                // At most one quote is stripped from each end, and escape sequences are left as
                // they are.
                val value = pair.substring(colonIndex + 1).trim().removePrefix("\"").removeSuffix("\"")
                tokenData[key] = value
            }
        }
        
        // Only access_token, refresh_token and expiry are kept. Other keys are dropped, and a
        // missing key becomes null.
        return RcloneTokenData(
            access_token = tokenData["access_token"],
            refresh_token = tokenData["refresh_token"],
            expiry = tokenData["expiry"]
        )
    }
}
