/*
 * Renders the login form and wires it to an AuthViewModel. The form fields come from the model's
 * loginState and the request phase from its screenState; each edit and submit goes back to the
 * model, so the screen keeps no form data of its own. The submit button and error line are derived
 * from those two flows. When the phase becomes Success, onAuthenticated is called once for that
 * state value.
 */
package com.pelvevex.app.ui.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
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

@Composable
fun LoginScreen(
    onAuthenticated: () -> Unit,
    onNavigateSignup: () -> Unit,
    model: AuthViewModel = viewModel(factory = AuthViewModel.Factory)
) {
    // Collecting with lifecycle awareness pauses collection while the screen is below STARTED and
    // resumes it afterwards.
    val formState by model.loginState.collectAsStateWithLifecycle()
    val screenState by model.screenState.collectAsStateWithLifecycle()
    // Keyed on screenState, so these flags are recomputed only when the phase changes, not on
    // every keystroke that changes formState.
    val isSubmitting = remember(screenState) { screenState is AuthScreenState.Submitting }
    // Non-null only in the Error phase; this single value both sets the message text and toggles
    // its visibility below.
    val errorMessage = remember(screenState) { (screenState as? AuthScreenState.Error)?.message }

    // Keyed on screenState, so the effect restarts only when the phase value changes. A Success
    // that merely survives recomposition does not call onAuthenticated a second time.
    LaunchedEffect(screenState) {
        if (screenState is AuthScreenState.Success) onAuthenticated()
    }

    // imePadding shrinks the box while the keyboard is open. With the scrollable column inside,
    // the lower fields and button can then be scrolled above the keyboard.
    Box(Modifier.fillMaxSize().imePadding()) {
        TacticalBackground(modifier = Modifier.fillMaxSize())
        // The fixed top and bottom spacers keep the content off the screen edges when the column
        // is taller than the viewport and scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            Text(
                "// SECTOR 7 STATUS: HOSTILE",
                color = NecroDust,
                fontSize = 11.sp,
                fontWeight = FontWeight.W500,
                letterSpacing = 3.sp
            )

            Spacer(Modifier.height(24.dp))

            Text(
                "REJOINS LE COMBAT",
                color = NecroBone,
                fontSize = 32.sp,
                fontWeight = FontWeight.W900,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                "Identifie-toi pour rejoindre le bastion.",
                color = NecroDust,
                fontSize = 13.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(40.dp))

            // A field's error is passed only once that field is marked touched, so an untouched
            // empty field shows no complaint. Both fields lock while a request is in flight.
            TacticalTextField(
                value = formState.login,
                onValueChange = model::onLoginChanged,
                label = "PSEUDONYME OU EMAIL",
                placeholder = "nomade",
                error = if (formState.loginTouched) formState.loginError else null,
                enabled = !isSubmitting,
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp)
            )

            Spacer(Modifier.height(16.dp))

            // The keyboard's Done action calls submitLogin directly, the same entry point as the
            // button below.
            TacticalTextField(
                value = formState.password,
                onValueChange = model::onLoginPasswordChanged,
                label = "MOT DE PASSE",
                placeholder = "•••••••••",
                error = if (formState.passwordTouched) formState.passwordError else null,
                isPassword = true,
                imeAction = ImeAction.Done,
                onDone = { model.submitLogin() },
                enabled = !isSubmitting,
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp)
            )

            Spacer(Modifier.height(8.dp))

            AnimatedVisibility(
                visible = errorMessage != null,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // orEmpty is needed because during the fade-out errorMessage has already become
                // null while this text is still being drawn.
                Text(
                    errorMessage.orEmpty(),
                    color = NecroBloodLight,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            // Clickable only when no request is pending and the model reports the form valid.
            // While submitting, the label changes and the loading indicator is shown.
            TacticalButton(
                text = if (isSubmitting) "ENTREE EN COURS..." else "ENTRER DANS LA NUIT",
                enabled = !isSubmitting && formState.isValid,
                loading = isSubmitting,
                onClick = { model.submitLogin() },
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .padding(horizontal = 4.dp)
            )

            Spacer(Modifier.height(32.dp))

            // Navigation to signup is blocked during submission, so the user cannot leave while a
            // login request is pending.
            TextButton(onClick = onNavigateSignup, enabled = !isSubmitting) {
                Text(
                    "PAS ENCORE DE COMPTE ? INSCRIS-TOI",
                    color = NecroBone,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W700,
                    letterSpacing = 2.sp
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}
