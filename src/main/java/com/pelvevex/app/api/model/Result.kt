package com.pelvevex.app.api.model

/**
 * Outcome of a repository call. code is the HTTP status where there was one, else -1.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val message: String, val code: Int = -1, val cause: Throwable? = null) : Result<Nothing>()
    data object Loading : Result<Nothing>()
}
