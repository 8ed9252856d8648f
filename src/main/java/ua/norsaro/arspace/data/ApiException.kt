package ua.norsaro.arspace.data

import java.io.IOException

/**
 * Помилка мережевого виклику з HTTP-статусом і машинним кодом (`code`).
 */
class ApiException(val status: Int, message: String, val code: String) : IOException(message)
