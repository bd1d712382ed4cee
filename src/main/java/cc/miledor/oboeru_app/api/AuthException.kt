package cc.miledor.oboeru_app.api

import java.io.IOException

/**
 * Thrown when the server answers 401: the access token is expired or unknown, so the caller may
 * refresh it once.
 */
class AuthException(message: String) : IOException(message)
