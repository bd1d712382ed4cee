/*
 * Makes the secret verifier kept during a login and the challenge sent in the authorize URL; at
 * the exchange the server hashes the verifier it receives and compares the two.
 */
package cc.miledor.oboeru_app.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE (RFC 7636) with the S256 method.
 */
object PkceHelper {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /** 32 random bytes, base64url without padding: 43 characters of the unreserved set. */
    fun generateCodeVerifier(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return encoder.encodeToString(bytes)
    }

    fun generateCodeChallenge(codeVerifier: String): String {
        // The 32 hash bytes encode to 43 characters, the same length as the verifier.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return encoder.encodeToString(digest)
    }
}
