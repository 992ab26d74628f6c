/*
 * The form that signs in to a Navidrome or Subsonic server: its address, the user and the password,
 * handed to Server.signIn, and what came of it.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun SignIn() {
    val scope = rememberCoroutineScope()
    val address = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Holds null before any attempt, the marker text "signing in" while a request runs, then the
    // outcome text; the button and the outcome line both test for that exact marker string.
    val said = remember { mutableStateOf<String?>(null) }
    Column(Modifier.widthIn(max = 480.dp)) {
        SignInField("address, like https://music.example.com", address)
        SignInField("user", user)
        SignInField("password", password, secret = true)
        Word(if (said.value == "signing in") "signing in" else "SIGN IN", headline(22.sp), Modifier.padding(top = 10.dp), 6.dp) {
            // A tap does nothing while a request is running or while the address is blank, so at
            // most one sign-in runs at a time; a blank user or password is still sent.
            if (said.value == "signing in" || address.value.isBlank()) return@Word
            said.value = "signing in"
            // The scope is tied to this composable, so leaving the composition cancels a sign-in
            // that is still waiting.
            scope.launch {
                // This when has no else branch, so these four results must cover every value
                // Server.signIn can return.
                said.value = when (Server.signIn(address.value, user.value, password.value)) {
                    Server.SignIn.OK -> "signed in"
                    Server.SignIn.WRONG -> "the server said no to that user and password"
                    Server.SignIn.UNREACHABLE -> "the server couldn't be reached"
                    Server.SignIn.NOT_A_SERVER -> "that isn't a subsonic server"
                }
            }
        }
        // A null result or the running marker shows nothing, so an earlier result vanishes as soon
        // as a new attempt starts.
        said.value?.takeIf { it != "signing in" }?.let { BasicText(it, Modifier.padding(top = 6.dp), pixel(12.sp, Ink.mid)) }
    }
}

/** One line of the form: what it asks for while empty, and a rule under it. */
@Composable
private fun SignInField(hint: String, value: MutableState<String>, secret: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Typing.on follows this field's focus, set true on gaining focus and false on losing it.
        BasicTextField(
            value.value, { value.value = it },
            Modifier.fillMaxWidth().onFocusChanged { Typing.on = it.isFocused },
            textStyle = pixel(14.sp), singleLine = true, cursorBrush = SolidColor(Ink.ink),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { field ->
                Box {
                    // The hint sits in the same Box under the real field, so it shows only while
                    // the text is empty and the cursor draws over it.
                    if (value.value.isEmpty()) BasicText(hint, style = pixel(14.sp, Ink.dim))
                    field()
                }
            },
        )
        Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(1.dp).background(Ink.line))
    }
}
