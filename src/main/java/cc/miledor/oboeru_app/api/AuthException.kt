package cc.miledor.oboeru_app.api

import java.io.IOException

/**
 * Thrown when the server rejects a credential: a 401 for an expired or unknown access token, which
 * the caller may refresh once, or invalid_grant for a code or refresh token.
 */
class AuthException(message: String) : IOException(message)
