/*
 * Holds the login and signup form contents and one shared screen state, and exposes each as a
 * read-only StateFlow for the UI. Field edits update the matching form and reset a visible error
 * to Idle. A submit first validates the form held at that moment: an invalid form marks every
 * field touched and sets an Error. A valid form sends a repository call in viewModelScope, and its
 * Result becomes Success or Error. Both forms share the one screen state, so a login and a signup
 * cannot be in flight together.
 */
package com.pelvevex.app.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.api.model.Result
import com.pelvevex.app.api.repository.AuthRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * VM de l'écran d'authentification (login et signup).
 */
class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    // ── Form states ──────────────────────────────────────────────
    private val _loginState = MutableStateFlow(LoginFormState())
    val loginState: StateFlow<LoginFormState> = _loginState.asStateFlow()

    private val _signupState = MutableStateFlow(SignupFormState())
    val signupState: StateFlow<SignupFormState> = _signupState.asStateFlow()

    // ── Screen state (loading + success + error) ─────────────────
    private val _screenState = MutableStateFlow<AuthScreenState>(AuthScreenState.Idle)
    val screenState: StateFlow<AuthScreenState> = _screenState.asStateFlow()

    // ── Login ──────────────────────────────────────────────────
    fun onLoginChanged(value: String) {
        // The touched flag only moves from false to true: typing "a" sets it, and deleting back to
        // "" keeps it true. An empty value on a fresh field leaves it false.
        _loginState.update {
            it.copy(
                login = value,
                loginTouched = it.loginTouched || value.isNotEmpty()
            )
        }
        // Editing any field hides the current error, so a stale message does not stay up next to
        // corrected input.
        clearErrorIfShown()
    }

    fun onLoginPasswordChanged(value: String) {
        _loginState.update {
            it.copy(
                password = value,
                passwordTouched = it.passwordTouched || value.isNotEmpty()
            )
        }
        clearErrorIfShown()
    }

    /**
     * These set touched even when the field is still empty, which the change handlers never do.
     */
    fun touchLoginField() = _loginState.update { it.copy(loginTouched = true) }
    fun touchLoginPasswordField() = _loginState.update { it.copy(passwordTouched = true) }

    // ── Signup ─────────────────────────────────────────────────
    fun onUsernameChanged(value: String) {
        _signupState.update {
            it.copy(
                username = value,
                usernameTouched = it.usernameTouched || value.isNotEmpty()
            )
        }
        clearErrorIfShown()
    }

    fun onEmailChanged(value: String) {
        _signupState.update {
            it.copy(
                email = value,
                emailTouched = it.emailTouched || value.isNotEmpty()
            )
        }
        clearErrorIfShown()
    }

    fun onSignupPasswordChanged(value: String) {
        _signupState.update {
            it.copy(
                password = value,
                passwordTouched = it.passwordTouched || value.isNotEmpty()
            )
        }
        clearErrorIfShown()
    }

    fun onPasswordConfirmChanged(value: String) {
        _signupState.update {
            it.copy(
                passwordConfirm = value,
                confirmTouched = it.confirmTouched || value.isNotEmpty()
            )
        }
        clearErrorIfShown()
    }

    fun touchUsername() = _signupState.update { it.copy(usernameTouched = true) }
    fun touchEmail() = _signupState.update { it.copy(emailTouched = true) }
    fun touchSignupPassword() = _signupState.update { it.copy(passwordTouched = true) }
    fun touchConfirm() = _signupState.update { it.copy(confirmTouched = true) }

    // ── Submit ─────────────────────────────────────────────────

    fun submitLogin() {
        // A second tap while a request is running is ignored rather than starting a parallel call.
        if (_screenState.value is AuthScreenState.Submitting) return
        val form = _loginState.value
        if (!form.isValid) {
            // All fields are marked touched so that every field's own error can appear, not only
            // those already edited.
            _loginState.update { it.copy(loginTouched = true, passwordTouched = true) }
            // The message is the first non-null error, taken in field order. For example, an empty
            // login with a bad password shows the login error. The fixed text is used only when
            // neither field reports one.
            _screenState.value = AuthScreenState.Error(
                form.loginError ?: form.passwordError ?: "Formulaire invalide"
            )
            return
        }
        // form was read before launch, so edits made while the call is pending do not change what
        // is sent.
        viewModelScope.launch {
            _screenState.value = AuthScreenState.Submitting
            // Result.Loading leaves the state unchanged. Success and Error replace Submitting.
            when (val r = authRepository.login(form.login, form.password)) {
                is Result.Success -> _screenState.value = AuthScreenState.Success(r.data)
                is Result.Error   -> _screenState.value = AuthScreenState.Error(r.message, r.code)
                is Result.Loading -> Unit
            }
        }
    }

    fun submitSignup() {
        if (_screenState.value is AuthScreenState.Submitting) return
        val form = _signupState.value
        if (!form.isValid) {
            _signupState.update {
                it.copy(
                    usernameTouched = true,
                    emailTouched = true,
                    passwordTouched = true,
                    confirmTouched = true
                )
            }
            // The error is chosen in this order: username, then email, then password, then
            // confirmation.
            _screenState.value = AuthScreenState.Error(
                form.usernameError
                    ?: form.emailError
                    ?: form.passwordError
                    ?: form.confirmError
                    ?: "Formulaire invalide"
            )
            return
        }
        viewModelScope.launch {
            _screenState.value = AuthScreenState.Submitting
            // This mirrors submitLogin. Only the repository call and its three arguments differ.
            when (val r = authRepository.signup(form.username, form.email, form.password)) {
                is Result.Success -> _screenState.value = AuthScreenState.Success(r.data)
                is Result.Error   -> _screenState.value = AuthScreenState.Error(r.message, r.code)
                is Result.Loading -> Unit
            }
        }
    }

    /**
     * Only an Error is cleared. A Submitting or Success state is left untouched, so dismissing
     * cannot cancel progress or hide a result.
     */
    fun dismissError() {
        if (_screenState.value is AuthScreenState.Error)
            _screenState.value = AuthScreenState.Idle
    }

    // ── Helpers ────────────────────────────────────────────────
    private fun clearErrorIfShown() {
        // Same rule as dismissError, so typing during Submitting or after Success never overwrites
        // that state.
        if (_screenState.value is AuthScreenState.Error)
            _screenState.value = AuthScreenState.Idle
    }

    /** Reset complet des formulaires et de l'état de l'écran. */
    fun reset() {
        // New default instances replace all touched flags and values. The screen returns to Idle,
        // even if a request launched earlier may still set its result afterwards.
        _loginState.value = LoginFormState()
        _signupState.value = SignupFormState()
        _screenState.value = AuthScreenState.Idle
    }

    companion object {
        /** Factory qui construit le VM avec le repository fourni par [ApiClient]. */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return when {
                    // Only AuthViewModel or one of its supertypes is accepted. Any other class
                    // throws, which makes the unchecked cast hold for the accepted case.
                    modelClass.isAssignableFrom(AuthViewModel::class.java) -> {
                        AuthViewModel(ApiClient.authRepository) as T
                    }
                    else -> throw IllegalArgumentException("Unknown VM class: $modelClass")
                }
            }
        }
    }
}
