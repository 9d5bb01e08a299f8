/*
 * Holds the login form's values and touch flags and computes each error once per instance, so
 * every copy() re-runs the checks; an error shows only after its field is touched.
 */
package com.pelvevex.app.ui.screens.auth

import androidx.compose.runtime.Immutable

@Immutable
data class LoginFormState(val login: String = "", val password: String = "", val loginTouched: Boolean = false, val passwordTouched: Boolean = false) {
    val loginError: String? = if (login.isBlank()) "Identifiant requis" else null

    /**
     * Counts characters only, so seven fail and eight pass.
     */
    val passwordError: String? = if (password.length < 8) "8 caracteres minimum" else null

    val isValid: Boolean = loginError == null && passwordError == null

    // Errors are only shown once the field has been touched.
    val visibleLoginError: String? = if (loginError != null && loginTouched) loginError else null

    val visiblePasswordError: String? = if (passwordError != null && passwordTouched) passwordError else null
}
