package com.pelvevex.app.ui.screens.auth.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.NecroAsh
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBloodGlow
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroCarbon
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroGrave
import com.pelvevex.app.ui.theme.NecroRust

/**
 * Champ de saisie tactique réutilisable.
 *
 * Conçu comme un primitif UI à part entière : aucune dépendance au
 * ViewModel, support des états normal / focus / erreur, masquage de mot
 * de passe optionnel, type clavier configurable.
 *
 * Différences avec un simple OutlinedTextField aux couleurs de la palette :
 *  - Le label est rendu au-dessus du champ avec un espacement de lettres
 *    élargi, signature visuelle du langage HUD Pelvevex.
 *  - Le message d'erreur bascule sur NecroBloodGlow + icône dédiée,
 *    pas un simple `supportingText` en bordure.
 *  - Le bouton de visibilité du mot de passe est intégré au TextField
 *    via `trailingIcon`, pas dans une Row externe.
 */
@Composable
fun TacticalTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
    enabled: Boolean = true,
    /**
     * Invoqué quand le champ perd le focus (transition focused → unfocused).
     */
    onFocusLost: (() -> Unit)? = null,
    hint: String? = null,
) {
    // Keyed on isPassword, so switching the field in or out of password mode resets it to masked.
    // It is saveable, so the choice survives recreation.
    var passwordVisible by rememberSaveable(isPassword) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    // Détection transition focus → no-focus pour déclencher onFocusLost.
    var hadFocus by remember { mutableStateOf(false) }
    // Fires only when the previous composition saw focus and this one does not, so it runs once
    // per focus loss and never on first composition, since hadFocus starts false. Because hadFocus
    // is plain remember, it also starts false after recreation, so no call is made then.
    if (hadFocus && !focused && onFocusLost != null) onFocusLost()
    // Must follow the check above; updating first would make the transition undetectable.
    hadFocus = focused

    // Password mode overrides any keyboardType passed in.
    val effectiveKeyboardType = if (isPassword) KeyboardType.Password else keyboardType

    // Autocorrect is turned off for passwords so typed characters are not altered or suggested.
    val keyboardOptions = KeyboardOptions(
        keyboardType = effectiveKeyboardType,
        imeAction = imeAction,
        autoCorrectEnabled = !isPassword,
    )

    // Done, Go, Next and Send all go to onDone. With onDone null, Next moves focus to the next
    // field as it would by default, and the other actions do nothing. The actions are rebuilt
    // whenever a new onDone instance is passed.
    val keyboardActions = remember(onDone) {
        KeyboardActions(
            onDone = { onDone?.invoke() },
            onGo = { onDone?.invoke() },
            onNext = { onDone?.invoke() ?: defaultKeyboardAction(ImeAction.Next) },
            onSend = { onDone?.invoke() },
        )
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        // Couleurs de base du texte
        focusedTextColor = NecroBone,
        unfocusedTextColor = NecroBone,
        disabledTextColor = NecroGrave,

        // Fond carbon, ash quand désactivé
        focusedContainerColor = NecroCarbon,
        unfocusedContainerColor = NecroCarbon,
        disabledContainerColor = NecroAsh,
        errorContainerColor = NecroCarbon,

        // Curseur + surlignage : rouge sang
        cursorColor = NecroBlood,
        errorCursorColor = NecroBloodGlow,
        selectionColors = TextSelectionColors(
            handleColor = NecroBlood,
            backgroundColor = NecroBlood.copy(alpha = 0.4f),
        ),

        // Bordures : rust au repos, blood en focus, bloodGlow en erreur
        focusedBorderColor = NecroBlood,
        unfocusedBorderColor = NecroRust,
        disabledBorderColor = NecroAsh,
        errorBorderColor = NecroBloodGlow,

        // Labels flottants
        focusedLabelColor = NecroBlood,
        unfocusedLabelColor = NecroDust,
        errorLabelColor = NecroBloodGlow,
    )

    val textStyle = TextStyle(
        color = NecroBone,
        fontSize = 15.sp,
        letterSpacing = 0.5.sp,
    )

    // Masked only while password mode is on and the user has not toggled it visible.
    val visualTransformation = if (isPassword && !passwordVisible) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Label à espacement élargi — signature visuelle HUD.
        Text(
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            text = label,
            color = if (error != null) NecroBloodGlow else NecroDust,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
        )

        // isError depends only on error being non-null, so an empty string still shows the error
        // state and an empty error row.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .height(56.dp),
            shape = RoundedCornerShape(8.dp),
            textStyle = textStyle,
            colors = fieldColors,
            placeholder = placeholder?.let { placeholderText ->
                {
                    // Only built when placeholder is non-null, so a null placeholder leaves the
                    // slot empty.
                    Text(
                        text = placeholderText,
                        color = NecroGrave,
                        fontSize = 14.sp,
                    )
                }
            },
            trailingIcon = if (isPassword) {
                {
                    // Present only in password mode, so plain fields have no trailing slot.
                    IconButton(
                        onClick = { passwordVisible = !passwordVisible },
                    ) {
                        // The icon and its description show the action a tap will take, not the
                        // current state.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                            else Icons.Default.Visibility,
                            contentDescription = if (passwordVisible)
                                "Masquer le mot de passe"
                            else "Afficher le mot de passe",
                            tint = NecroDust,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            } else null,
            singleLine = true,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            enabled = enabled,
            isError = error != null,
            interactionSource = interactionSource,
        )

        // Ligne d'erreur — icône + texte rouge sang, indentée sur la
        // marge du label.
        if (error != null) {
            // The spacer and row exist only when there is an error, so the field takes no extra
            // height otherwise.
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // No description because the error text next to it already conveys the message.
                Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = null,
                    tint = NecroBloodGlow,
                    modifier = Modifier.size(14.dp),
                )
                // Width-only gap; zero height keeps it from affecting the row's vertical
                // centering.
                Spacer(modifier = Modifier.size(6.dp, 0.dp))
                Text(
                    text = error,
                    color = NecroBloodGlow,
                    fontSize = 12.sp,
                    letterSpacing = 0.3.sp,
                )
            }
        }
    }
}
