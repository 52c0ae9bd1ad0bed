/*
 * Checks that RcloneConfParser reads rclone config text into drive sections and turns a section
 * into DriveCredentials. It also checks that the generated template parses back.
 */
package com.teldevia.drivecore.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RcloneConfParserTest {

    /**
     * The sample mixes ; and # comments, a key before any section, a quoted value, a value
     * containing =, and a section of another type, s3remote.
     */
    private val conf = """
        ; rclone config
        orphan = dropped
        [gdrive]
        type = drive
        client_id = "id.apps"
        client_secret = secret=with=equals
        # a comment
        token = {"access_token":"at","token_type":"Bearer","refresh_token":"rt-json","expiry":"2024-01-01T00:00:00Z"}

        [s3remote]
        type = s3

        [MyDriveBackup]
        type = other
        client_id = id2
        client_secret = s2
        refresh_token = rt-field
        token = {"refresh_token":"ignored"}
    """.trimIndent()

    @Test
    fun parseKeepsDriveSectionsWithCommentsAndQuotesHandled() {
        val configs = RcloneConfParser.parse(conf).getOrThrow()
        // s3remote is dropped while MyDriveBackup, of type other, is kept. The quotes around
        // id.apps are stripped, and the secret keeps every = after the first.
        assertEquals(listOf("gdrive", "MyDriveBackup"), configs.map { it.name })
        val gdrive = configs[0]
        assertEquals("drive", gdrive.type)
        assertEquals("id.apps", gdrive.clientId)
        assertEquals("secret=with=equals", gdrive.clientSecret)
        assertEquals(emptyList<RcloneDriveConfig>(), RcloneConfParser.parse("").getOrThrow())
    }

    @Test
    fun credentialsTakeTheRefreshTokenFromTheFieldOrTheTokenJson() {
        val (gdrive, backup) = RcloneConfParser.parse(conf).getOrThrow()
        // A refresh_token field wins over the token JSON. A token that isn't JSON is taken as the
        // refresh token itself. Without a secret, there are no credentials.
        assertEquals(DriveCredentials("id.apps", "secret=with=equals", "rt-json"), RcloneConfParser.toDriveCredentials(gdrive))
        assertEquals("rt-field", RcloneConfParser.toDriveCredentials(backup)!!.refreshToken)
        assertEquals("plain", RcloneConfParser.toDriveCredentials(gdrive.copy(token = "plain"))!!.refreshToken)
        assertNull(RcloneConfParser.toDriveCredentials(gdrive.copy(clientSecret = null)))
    }

    @Test
    fun templateParsesBackWithoutCredentialsUntilFilledIn() {
        // The template parses into a single gdrive section, which gives no credentials because it
        // has no refresh token.
        val template = RcloneConfParser.parse(RcloneConfParser.generateTemplate("cid", "csecret")).getOrThrow().single()
        assertEquals("gdrive", template.name)
        assertEquals("cid", template.clientId)
        assertEquals("csecret", template.clientSecret)
        assertNull(RcloneConfParser.toDriveCredentials(template))
    }
}
