/*
 * Validates a signup form held as immutable values: each field's error is computed when the
 * instance is built, isValid needs all four errors to be null, and an error stays hidden until its
 * touch flag is set, so callers move the form forward through copy().
 */
package com.pelvevex.app.ui.screens.auth

import androidx.compose.runtime.Immutable

@Immutable
data class SignupFormState(val username: String = "", val email: String = "", val password: String = "", val passwordConfirm: String = "", val usernameTouched: Boolean = false, val emailTouched: Boolean = false, val passwordTouched: Boolean = false, val confirmTouched: Boolean = false) {
    /**
     * Checks run in order and the first match wins, so a 2-character name gets the minimum-length
     * message, never the pattern one.
     */
    val usernameError: String? = when {
        username.isBlank() -> "Pseudo requis"
        username.length < 3 -> "3 caracteres minimum"
        username.length > 32 -> "32 caracteres maximum"
        // The regex repeats the 3 to 32 bound, but the branches above catch those lengths first.
        !USERNAME_REGEX.matches(username) -> "Lettres, chiffres, _ ou - uniquement"
        else -> null
    }

    val emailError: String? = when {
        email.isBlank() -> "Email requis"
        !(email.contains("@") && email.contains(".")) -> "Email invalide"
        email.length > 254 -> "Email trop long"
        else -> null
    }

    val passwordError: String? = if (password.length < 8) "8 caracteres minimum" else null

    val confirmError: String? = when {
        // An empty confirmation gets its own message before the mismatch check.
        passwordConfirm.isEmpty() -> "Confirme ton mot de passe"
        passwordConfirm != password -> "Les mots de passe ne correspondent pas"
        else -> null
    }

    val isValid: Boolean = usernameError == null && emailError == null && passwordError == null && confirmError == null

    // Errors are only shown once the field has been touched.
    val visibleUsernameError: String? = if (usernameError != null && usernameTouched) usernameError else null

    val visibleEmailError: String? = if (emailError != null && emailTouched) emailError else null

    val visiblePasswordError: String? = if (passwordError != null && passwordTouched) passwordError else null

    val visibleConfirmError: String? = if (confirmError != null && confirmTouched) confirmError else null

    companion object {
        private val USERNAME_REGEX = Regex("^[A-Za-z0-9_-]{3,32}$")
    }
}
