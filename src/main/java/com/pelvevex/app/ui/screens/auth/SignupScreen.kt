/*
 * Renders a scrollable signup form over a full-screen background and sends every edit and the
 * submit tap straight to the auth view model. Field values, per-field errors, touched flags and
 * the isValid flag come from signupState. The submitting lock, the shared error banner and the
 * hand-off after success come from screenState. Validation lives entirely in the model; this
 * screen only decides when each error is shown and when controls are enabled. The onAuthenticated
 * callback runs whenever the screen observes screenState as Success.
 */
package com.pelvevex.app.ui.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevex.app.ui.screens.auth.components.TacticalBackground
import com.pelvevex.app.ui.screens.auth.components.TacticalButton
import com.pelvevex.app.ui.screens.auth.components.TacticalTextField
import com.pelvevex.app.ui.theme.NecroBloodLight
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust

/**
 * Signup form backed by AuthViewModel. When no model is passed, one is obtained through
 * AuthViewModel.Factory from the nearest ViewModelStoreOwner, so it is shared with other screens
 * under that owner.
 */
@Composable
fun SignupScreen(
    onAuthenticated: () -> Unit,
    onNavigateLogin: () -> Unit,
    model: AuthViewModel = viewModel(factory = AuthViewModel.Factory),
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so a change made
    // while the screen is in the background is seen only once it returns.
    val signupState by model.signupState.collectAsStateWithLifecycle()
    val screenState by model.screenState.collectAsStateWithLifecycle()
    // Keyed on screenState, so this is recomputed only when the state object changes. While it is
    // true, all four fields, the submit button and the login link are disabled, so the form cannot
    // change during a request.
    val isSubmitting = remember(screenState) { screenState is AuthScreenState.Submitting }
    // Null for every state except Error, and null is what hides the banner below.
    val errorMessage = remember(screenState) { (screenState as? AuthScreenState.Error)?.message }

    // The effect restarts on each new screenState and also when the screen enters composition. If
    // the model still holds Success when the screen is composed again, onAuthenticated fires
    // again.
    LaunchedEffect(screenState) {
        if (screenState is AuthScreenState.Success) {
            onAuthenticated()
        }
    }

    // imePadding shrinks the box by the keyboard height, so the scrollable column can bring the
    // lower fields and the button above the keyboard.
    Box(modifier = Modifier.fillMaxSize().imePadding()) {
        TacticalBackground(modifier = Modifier.fillMaxSize())

        // The padding comes after verticalScroll, so it sits inside the scrolled content and
        // scrolls with it rather than staying fixed at the edges.
        Column(
            modifier                = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement     = Arrangement.Center,
            horizontalAlignment     = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(32.dp))

            Text(
                text          = "// RECRUTEMENT EN COURS",
                color         = NecroDust,
                fontSize      = 11.sp,
                fontWeight    = FontWeight.W500,
                letterSpacing = 3.sp,
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text          = "REJOINS LA RESISTANCE",
                color         = NecroBone,
                fontSize      = 28.sp,
                fontWeight    = FontWeight.W900,
                letterSpacing = 4.sp,
                textAlign     = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text          = "Cree ton bastion. Tu auras 1h avant la premiere nuit.",
                color         = NecroDust,
                fontSize      = 13.sp,
                letterSpacing = 1.sp,
                textAlign     = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(36.dp))

            // takeIf turns the error into null until the field is touched. For example, with
            // usernameTouched false and usernameError set, no error is shown. Each field below
            // follows the same rule with its own flag.
            TacticalTextField(
                value            = signupState.username,
                onValueChange    = { model.onUsernameChanged(it) },
                label            = "PSEUDONYME",
                placeholder      = "commandant_x",
                error            = signupState.usernameError.takeIf { signupState.usernameTouched },
                modifier         = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp),
                enabled          = !isSubmitting,
            )

            Spacer(modifier = Modifier.height(14.dp))

            TacticalTextField(
                value            = signupState.email,
                onValueChange    = { model.onEmailChanged(it) },
                label            = "EMAIL",
                placeholder      = "tu@bastion.fr",
                error            = signupState.emailError.takeIf { signupState.emailTouched },
                keyboardType     = KeyboardType.Email,
                modifier         = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp),
                enabled          = !isSubmitting,
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The label announces the length rule, but this screen never checks length; only
            // passwordError and signupState.isValid from the model reflect it.
            TacticalTextField(
                value            = signupState.password,
                onValueChange    = { model.onSignupPasswordChanged(it) },
                label            = "MOT DE PASSE (8+ caracteres)",
                placeholder      = "•••••••••",
                isPassword       = true,
                error            = signupState.passwordError.takeIf { signupState.passwordTouched },
                modifier         = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp),
                enabled          = !isSubmitting,
            )

            Spacer(modifier = Modifier.height(14.dp))

            TacticalTextField(
                value            = signupState.passwordConfirm,
                onValueChange    = { model.onPasswordConfirmChanged(it) },
                label            = "CONFIRMATION",
                placeholder      = "•••••••••",
                isPassword       = true,
                error            = signupState.confirmError.takeIf { signupState.confirmTouched },
                modifier         = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp),
                enabled          = !isSubmitting,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // During the fade-out, errorMessage is already null while the text is still composed.
            // The empty-string fallback keeps the Text valid, so it fades out blank.
            AnimatedVisibility(
                visible = errorMessage != null,
                enter   = fadeIn(),
                exit    = fadeOut(),
            ) {
                // Shows whatever message the Error state carries, unchanged.
                Text(
                    text      = errorMessage ?: "",
                    color     = NecroBloodLight,
                    fontSize  = 13.sp,
                    fontWeight= FontWeight.W600,
                    textAlign = TextAlign.Center,
                    modifier  = Modifier.padding(8.dp),
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Enabled only when no request is running and the model reports the whole form valid.
            // Any protection against a double tap beyond this enabled flag belongs to
            // submitSignup.
            TacticalButton(
                text       = if (isSubmitting) "CREATION EN COURS..." else "CREER MON BASTION",
                onClick    = { model.submitSignup() },
                enabled    = !isSubmitting && signupState.isValid,
                loading    = isSubmitting,
                modifier   = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp),
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Passed through as is and disabled while submitting, so this link cannot leave the
            // screen while a signup request is in flight.
            TextButton(
                onClick  = onNavigateLogin,
                enabled  = !isSubmitting,
            ) {
                Text(
                    text          = "DEJA RECRUTE ? CONNEXION",
                    color         = NecroDust,
                    fontSize      = 12.sp,
                    fontWeight    = FontWeight.W600,
                    letterSpacing = 1.5.sp,
                )
            }

            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}
