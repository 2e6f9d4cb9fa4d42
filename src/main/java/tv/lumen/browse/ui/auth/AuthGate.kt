/*
 * Builds the gate shown before the app opens: a welcome page, an email sign-in form and a
 * registration form, all drawn over one shared poster backdrop. AuthGate keeps the current page in
 * one remembered state and swaps panes on it. Each pane gets only callbacks that change that state
 * or call onEnterApp. The two form panes keep their own email, password, error and busy state, and
 * pass those state objects to submitSignIn or submitRegister from a coroutine. Text entry goes
 * through a platform EditText so the soft keyboard opens only on request, and buttons, back arrow
 * and glyphs are drawn locally with focus shown as a white border.
 */
package tv.lumen.browse.ui.auth

import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import tv.lumen.browse.R
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

// Accent and neutral colours for the auth buttons and fields.
private val AuthAccent = LumenColors.lime
private val AuthGray = Color(0xFF2B2D37)
private val AuthStroke = Color(0xFF3E4150)
private val AuthBtnShape = RoundedCornerShape(12.dp)
private val AuthFieldShape = RoundedCornerShape(12.dp)
/**
 * Shared focused border of both filled button styles. With focus scale fixed at 1.0 and glow off,
 * this 2 dp white stroke is the only visual focus cue on them.
 */
private val AuthFocusStroke = BorderStroke(2.dp, Color.White)

/**
 * Auth entry screen: a "Welcome to Lumen" First page with two action pills
 * (Watch / Sign in), plus the sign-in and register forms, all drawn over the
 * same backdrop.
 *
 * Back from Register returns to Sign in; back from Sign in returns to the
 * First page (or dismisses, see [allowDismiss]).
 */
@Composable
fun AuthGate(
    onEnterApp: () -> Unit,
    modifier: Modifier = Modifier,
    /** When true, BACK on First page dismisses the gate. */
    allowDismiss: Boolean = false,
    onDismiss: () -> Unit = {},
    /**
     * When true, start directly on the email/password page instead of the
     * "Watch / Sign in" First page.
     * BACK still returns to First page (or dismisses, if [allowDismiss]).
     */
    startAtSignIn: Boolean = false,
) {
    // startAtSignIn is read only here to choose the first page. remember has no key, so changing
    // it after the first composition does not move the gate; every later page change comes from
    // the pane callbacks below.
    val page = remember { mutableStateOf(if (startAtSignIn) AuthPage.SignIn else AuthPage.Welcome) }
    // BACK on the First page dismisses the gate when [allowDismiss] is set.
    // Sub-pages handle their own BACK.
    BackHandler(enabled = allowDismiss && page.value == AuthPage.Welcome) {
        // Enabled only on Welcome, so on the form pages this handler is off and never competes
        // with the handlers those panes register.
        onDismiss()
    }
    // Children stack in order: poster, veil, then the active pane on top. The veil covers the
    // right 46% and the poster the right 40%, so the veil starts 6% of the width earlier; at the
    // poster's left edge the gradient is about 13% along, which puts the veil's alpha near 0.93
    // and hides the seam.
    Box(modifier = modifier.fillMaxSize().background(LumenColors.background)) {
        // Right-side cinema poster — fills the right 40% so the background
        // behind the auth pile is a real movie still, not solid black.
        Image(
            painter = painterResource(R.drawable.background_movies_welcome),
            contentDescription = null,
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.40f)
                .align(Alignment.CenterEnd),
            contentScale = ContentScale.Crop,
        )
        // Background-tone veil — flushes the left/center body so the auth
        // pile stays legible, but lets the right edge show the poster.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.46f)
                .align(Alignment.CenterEnd)
                .background(
                    Brush.horizontalGradient(
                        0.0f to LumenColors.background,
                        0.40f to LumenColors.background.copy(alpha = 0.78f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )

        // Only the active pane is in the composition. Leaving a form pane drops its remembered
        // email, password and error, so returning to it starts with empty fields.
        when (page.value) {
            // continueAsGuest is called before onEnterApp, in that order, on each Watch press.
            AuthPage.Welcome -> WelcomePane(
                onWatch = { AuthStore.continueAsGuest(); onEnterApp() },
                onSignIn = { page.value = AuthPage.SignIn },
            )
            // Three BACK cases. A dismissible gate that opened on Welcome returns to Welcome. A
            // dismissible gate that opened on Sign in calls onDismiss. A gate that may not be
            // dismissed returns to Welcome, even when it started on Sign in.
            AuthPage.SignIn -> SignInPane(
                onBack = {
                    // BACK on Sign-in: dismiss only when the gate opened directly
                    // on this page and may be dismissed; otherwise return to the
                    // First page.
                    if (allowDismiss && !startAtSignIn) page.value = AuthPage.Welcome
                    else if (allowDismiss) onDismiss()
                    else page.value = AuthPage.Welcome
                },
                onRegister = { page.value = AuthPage.Register },
                onSuccess = onEnterApp,
            )
            // Register only returns to Sign in; it has no direct path back to Welcome.
            AuthPage.Register -> RegisterPane(
                onBack = { page.value = AuthPage.SignIn },
                onSuccess = onEnterApp,
            )
        }
    }
}

/**
 * Left-hand welcome column with logo, title, tagline and two pills. Watch enters as guest; the
 * gray pill switches AuthGate to Sign in.
 */
@Composable
private fun WelcomePane(onWatch: () -> Unit, onSignIn: () -> Unit) {
    // Pin initial focus to the "Watch 1800+ movies" pill so DPAD lands
    // somewhere sensible.
    val watchRequester = remember { FocusRequester() }
    // The 40 ms delay gives the first layout time to attach focusRequester to the Watch pill.
    // runCatching drops the IllegalStateException that requestFocus throws if the requester is
    // still unattached.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(40)
        runCatching { watchRequester.requestFocus() }
    }
    // At 0.52 of the width the column stays left of the poster, which begins at 60%.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.52f)
            .padding(start = 56.dp, end = 32.dp, top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // ---- Logo ---------------------------------------------------------
        Image(
            painter = painterResource(R.drawable.ic_logo_in_app),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Welcome to Lumen",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Watch free movies and TV shows online in HD on any device",
            color = LumenColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = outfitFamily,
            modifier = Modifier.widthIn(max = 320.dp),
        )
        Spacer(Modifier.height(28.dp))

        // ---- Two stacked action pills -------------------------------------
        AuthAccentButton(
            label = "Watch 1800+ movies / Shows",
            onClick = onWatch,
            modifier = Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .focusRequester(watchRequester),
            icon = { TvSpinningGlyph() },
        )
        Spacer(Modifier.height(12.dp))
        // Uses the same 340 dp cap and fillMaxWidth as the Watch pill, so both pills line up at
        // equal width.
        AuthGrayButton(
            label = "Sign in with email",
            onClick = onSignIn,
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
            icon = { EmailGlyph() },
        )
    }
}

/**
 * Email sign-in form. Its state lives only while this pane is shown: busy blocks repeat submits
 * and error holds the message drawn under the fields.
 */
@Composable
private fun SignInPane(onBack: () -> Unit, onRegister: () -> Unit, onSuccess: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // An empty string means no message. Editing either field or pressing Sign in resets it to
    // empty.
    val error = remember { mutableStateOf("") }
    // Set to true here on submit. This pane never sets it back to false; it passes the state
    // object to submitSignIn.
    val busy = remember { mutableStateOf(false) }
    // This scope is cancelled when the pane leaves the composition, for example on BACK, and the
    // launched submit coroutine is cancelled with it.
    val scope = rememberCoroutineScope()
    val loginBackRequester = remember { FocusRequester() }

    // Composed after AuthGate's handler, so while this pane shows, BACK reaches onBack. A text
    // field with its keyboard open registers a handler later still, and that one takes BACK first.
    BackHandler(onBack = onBack)

    // Start with focus on the back button.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Same delayed focus request as WelcomePane, tolerant of an unattached requester, aimed at
        // the back arrow.
        kotlinx.coroutines.delay(40)
        runCatching { loginBackRequester.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.52f)
            .padding(start = 48.dp, end = 32.dp, top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AuthBackButton(
            onClick = onBack,
            modifier = Modifier.focusRequester(loginBackRequester),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Sign in",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Hello there, sign in to continue",
            color = LumenColors.textSecondary,
            fontSize = 13.sp,
            fontFamily = outfitFamily,
        )
        Spacer(Modifier.height(24.dp))

        // Any edit clears the error, so a message from a failed attempt disappears as soon as the
        // user changes either field.
        AuthTextField(
            value = email.value,
            onValueChange = { email.value = it; error.value = "" },
            hint = "Your email",
            keyboardType = KeyboardType.Email,
        )
        Spacer(Modifier.height(12.dp))
        AuthTextField(
            value = password.value,
            onValueChange = { password.value = it; error.value = "" },
            hint = "Your password",
            isPassword = true,
            keyboardType = KeyboardType.Password,
        )

        // A blank error shows no text here.
        error.value.takeIf { it.isNotBlank() }?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(
                text = msg,
                color = Color(0xFFFF3131),
                fontSize = 13.sp,
                fontFamily = outfitFamily,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Both buttons take weight 1f, so each gets half the row minus the 12 dp gap: at the 340
        // dp cap that is 164 dp each.
        Row(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The busy check stops double submits: a second press while a request runs returns
            // early. busy and error are set before the coroutine starts, so the label switches to
            // the busy text and any old message clears on the next recomposition.
            AuthAccentButton(
                label = if (busy.value) "Signing in…" else "Sign in",
                onClick = {
                    if (busy.value) return@AuthAccentButton
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        // onSuccess runs only if signIn returns no error. Email and password are
                        // read when the coroutine starts, not when the button was pressed.
                        submitSignIn(onSuccess, email, password, busy, error)
                    }
                },
                modifier = Modifier.weight(1f),
            )
            // Switches AuthGate to Register. Anything typed here is discarded, because this pane
            // then leaves the composition.
            AuthGrayButton(
                label = "Register",
                onClick = onRegister,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Registration form built like SignInPane: its own email, password, error and busy state, one
 * submit button, and BACK leading to Sign in.
 */
@Composable
private fun RegisterPane(onBack: () -> Unit, onSuccess: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Cancelled with this pane's composition, which also cancels a submit coroutine still running
    // when the user backs out.
    val scope = rememberCoroutineScope()
    val registerBackRequester = remember { FocusRequester() }

    BackHandler(onBack = onBack)

    // Start with focus on the back button.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(40)
        runCatching { registerBackRequester.requestFocus() }
    }

    // Same pane geometry as SignInPane.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.52f)
            .padding(start = 48.dp, end = 32.dp, top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AuthBackButton(
            onClick = onBack,
            modifier = Modifier.focusRequester(registerBackRequester),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Register",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Create an account to continue",
            color = LumenColors.textSecondary,
            fontSize = 13.sp,
            fontFamily = outfitFamily,
        )
        Spacer(Modifier.height(24.dp))

        AuthTextField(
            value = email.value,
            onValueChange = { email.value = it; error.value = "" },
            hint = "Your email",
            keyboardType = KeyboardType.Email,
        )
        Spacer(Modifier.height(12.dp))
        // The pane does not check the length itself. A rejection reaches the user only as the
        // error text AuthStore.register returns.
        AuthTextField(
            value = password.value,
            onValueChange = { password.value = it; error.value = "" },
            hint = "Your password (6+ characters)",
            isPassword = true,
            keyboardType = KeyboardType.Password,
        )

        error.value.takeIf { it.isNotBlank() }?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(
                text = msg,
                color = Color(0xFFFF3131),
                fontSize = 13.sp,
                fontFamily = outfitFamily,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Full width rather than sharing a row, since this pane has no second button.
        AuthAccentButton(
            label = if (busy.value) "Creating…" else "Create account",
            onClick = {
                if (busy.value) return@AuthAccentButton
                busy.value = true
                error.value = ""
                scope.launch {
                    // Receives the state objects rather than their values, so submitRegister can
                    // read the fields and write busy and error back into this pane.
                    submitRegister(onSuccess, email, password, busy, error)
                }
            },
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
        )
    }
}

/**
 * Text field backed by a platform `android.widget.EditText` hosted in an
 * AndroidView. The IME opens only on an explicit click or DPAD center/enter
 * and closes on BACK or the Done action.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Mirrors the EditText's focus. Together with imeVisible it picks the border width and colour
    // below.
    val isFocused = remember { mutableStateOf(false) }
    // Tracks only the keyboard this field asked for. It is set when showIme is called and cleared
    // on BACK, Done or focus loss; it is never read back from the system.
    val imeVisible = remember { mutableStateOf(false) }
    // Filled by the factory so the Compose BackHandler can reach the view. It is null until the
    // factory first runs.
    val editTextRef = remember { mutableStateOf<EditText?>(null) }
    // Always forward the latest callback to the EditText's TextWatcher; the
    // factory lambda only runs once.
    val latestOnValueChange = rememberUpdatedState(onValueChange)

    // Registered inside the field, after the pane's handler, so while this field's keyboard is up,
    // BACK closes the keyboard instead of leaving the pane.
    androidx.activity.compose.BackHandler(enabled = imeVisible.value) {
        editTextRef.value?.let { et ->
            hideIme(et)
            imeVisible.value = false
            // Defocus and refocus so the field keeps D-pad focus after the IME closes.
            et.clearFocus()
            // Posted so the refocus runs in a later message, after clearFocus has finished moving
            // focus away.
            et.post { et.requestFocus() }
        } ?: run {
            // With no view yet, only the flag is reset, so the handler turns off again.
            imeVisible.value = false
        }
    }

    // Example: a focused field with the keyboard closed draws a 2 dp white border, and an
    // unfocused one draws 1 dp in AuthStroke.
    Box(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .height(44.dp)
            // Thicker white border while the field is focused or typing.
            .border(
                width = if (imeVisible.value || isFocused.value) 2.dp else 1.dp,
                color = if (imeVisible.value || isFocused.value) Color.White else AuthStroke,
                shape = AuthFieldShape,
            )
            .clip(AuthFieldShape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // factory runs once per field. Later value and hint changes arrive through update, and the
        // listeners set up here read and write the Compose state objects they capture.
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { ctx ->
                EditText(ctx).apply {
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    setTextColor(android.graphics.Color.WHITE)
                    setHintTextColor(android.graphics.Color.parseColor("#8A8D9A"))
                    textSize = 14f
                    setPadding(0, 0, 0, 0)
                    isSingleLine = true
                    imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    // isPassword is checked first, so it wins over keyboardType.
                    // KeyboardType.Password without isPassword falls through to plain text.
                    inputType = when {
                        isPassword -> android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                        keyboardType == KeyboardType.Email ->
                            android.text.InputType.TYPE_CLASS_TEXT or
                                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        else -> android.text.InputType.TYPE_CLASS_TEXT
                    }
                    // The IME is summoned explicitly via showIme, not on focus.
                    showSoftInputOnFocus = false
                    // Focusable in both modes, so DPAD and touch can land on the field while the
                    // keyboard stays closed.
                    isFocusable = true
                    isFocusableInTouchMode = true
                    setHint(hint)
                    // The initial text is set before the TextWatcher is attached below, so it does
                    // not call onValueChange.
                    setText(value)
                    // The caret starts at the end of any initial text, or at 0 when text is null.
                    setSelection(text?.length ?: 0)

                    // Moving focus away also closes this field's keyboard and clears imeVisible,
                    // so the border and the BackHandler reset with it.
                    setOnFocusChangeListener { v, hasFocus ->
                        isFocused.value = hasFocus
                        if (!hasFocus) {
                            imeVisible.value = false
                            hideIme(v)
                        }
                    }
                    // A click opens the keyboard explicitly and marks it visible.
                    setOnClickListener { v ->
                        imeVisible.value = true
                        showIme(v)
                    }
                    setOnKeyListener { v, code, event ->
                        if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        // Only key-down events reach here; key-up events were returned false above
                        // and go on to default handling.
                        when (code) {
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                            android.view.KeyEvent.KEYCODE_ENTER,
                            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                imeVisible.value = true
                                showIme(v)
                                true
                            }
                            // With the keyboard open, BACK is consumed here and closes it. When
                            // the keyboard is closed, returning false lets BACK continue to the
                            // Compose handlers, which leave the pane.
                            android.view.KeyEvent.KEYCODE_BACK -> {
                                if (imeVisible.value) {
                                    hideIme(v)
                                    imeVisible.value = false
                                    v.clearFocus()
                                    v.post { v.requestFocus() }
                                    true
                                } else false
                            }
                            else -> false
                        }
                    }
                    // Handled like BACK with the keyboard open: hide, reset the flag, then clear
                    // and re-request focus.
                    setOnEditorActionListener { v, actionId, _ ->
                        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                            hideIme(v)
                            imeVisible.value = false
                            v.clearFocus()
                            v.post { v.requestFocus() }
                            true
                        } else false
                    }
                    addTextChangedListener(object : android.text.TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        // Reports every change, whether typed or from setText in update, through
                        // the newest callback. A null Editable is reported as an empty string.
                        override fun afterTextChanged(s: android.text.Editable?) {
                            latestOnValueChange.value(s?.toString() ?: "")
                        }
                    })
                    // Stored for the BackHandler above. It is written during factory, so it is set
                    // in the same composition that creates the view.
                    editTextRef.value = this
                }
            },
            modifier = Modifier.fillMaxWidth(),
            // Re-sync the visible text from Compose state whenever recomposition
            // delivers a new `value` (e.g. error reset, programmatic clear). Only
            // fire `setText` if the EditText and state diverged, so the cursor
            // stays put during normal typing round-trips.
            update = { et ->
                if (et.text?.toString() != value) {
                    // The caret is clamped to the new length: with text abc, caret 3 and value
                    // cleared to empty, it becomes 0.
                    val caret = et.selectionStart.coerceIn(0, value.length)
                    // setText fires the TextWatcher, which sends value back through onValueChange.
                    // The state then already equals value, so the next update skips this block. In
                    // the panes that call also clears error.
                    et.setText(value)
                    et.setSelection(caret)
                }
                if (et.hint?.toString() != hint) {
                    et.hint = hint
                }
            },
        )
    }
}

/**
 * Opens the soft keyboard for v on a later message, so any focus change the caller just made is
 * applied first.
 */
private fun showIme(v: android.view.View) {
    // Make sure the view holds focus before summoning the IME.
    v.post {
        // Requests focus only when v does not already hold it.
        if (!v.hasFocus()) v.requestFocus()
        val imm = v.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_FORCED)
    }
}

/**
 * Runs at once rather than posted like showIme, and works from v's window token.
 */
private fun hideIme(v: android.view.View) {
    // Only hides the IME; focus is left where it is.
    val imm = v.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
    // Flags 0: no extra hide behaviour is requested.
    imm.hideSoftInputFromWindow(v.windowToken, 0)
}

/**
 * Lime accent Surface-button used by the Welcome / SignIn / Register panes.
 * Bold 14sp label plus an optional [icon] slot before it.
 */
@Composable
private fun AuthAccentButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // focusedScale 1.0 and Glow.None keep the button from growing or glowing on focus. Container
    // and content colours are the same in both states, so the white AuthFocusStroke border is the
    // only change.
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = ClickableSurfaceDefaults.shape(shape = AuthBtnShape, focusedShape = AuthBtnShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AuthAccent,
            contentColor = Color.Black,
            focusedContainerColor = AuthAccent,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = AuthFocusStroke, shape = AuthBtnShape),
        ),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The 8 dp spacer comes only with an icon, so a label-only button stays centred with
            // no leading gap.
            if (icon != null) {
                icon()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = label,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                fontFamily = outfitFamily,
                maxLines = 1,
            )
        }
    }
}

/**
 * Gray twin of AuthAccentButton with the same shape, height and focus border. Only the colours
 * differ: white text on AuthGray.
 */
@Composable
private fun AuthGrayButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = ClickableSurfaceDefaults.shape(shape = AuthBtnShape, focusedShape = AuthBtnShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AuthGray,
            contentColor = Color.White,
            focusedContainerColor = AuthGray,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = AuthFocusStroke, shape = AuthBtnShape),
        ),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            if (icon != null) {
                icon()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = label,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                fontFamily = outfitFamily,
                maxLines = 1,
            )
        }
    }
}

/**
 * Circular transparent "←" back button with a translucent white stroke ring
 * that turns solid white on focus. No focus scale or glow.
 */
@Composable
private fun AuthBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(36.dp),
        shape = ClickableSurfaceDefaults.shape(shape = CircleShape, focusedShape = CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color.Transparent,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        // White 55% stroke ring at rest → solid white ring at focus. Tells
        // the user this is a button that just routes back, distinct from
        // the lime filled CTAs on the same page.
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.55f)),
                shape = CircleShape,
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, Color.White),
                shape = CircleShape,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
    ) {
        // Left-pointing chevron stroked in white.
        androidx.compose.foundation.Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // On the 36 dp button: centre 18 dp, span 6.48 dp and stroke 2.16 dp. The tip sits
            // about 2.9 dp left of centre, and the arms reach 6.48 dp above and below it.
            val span = size.width * 0.18f
            val stroke = size.width * 0.06f
            val path = androidx.compose.ui.graphics.Path().apply {
                // The path runs from top-right to the tip on the left, then to bottom-right,
                // forming a left chevron.
                moveTo(cx + span * 0.45f, cy - span)
                lineTo(cx - span * 0.45f, cy)
                lineTo(cx + span * 0.45f, cy + span)
            }
            drawPath(
                path = path,
                color = Color.White,
                style = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = stroke,
                    cap = androidx.compose.ui.graphics.StrokeCap.Round,
                    join = androidx.compose.ui.graphics.StrokeJoin.Round,
                ),
            )
        }
    }
}

/**
 * Slowly rotating TV glyph: a rounded screen frame with a stand.
 * Stroke-only.
 */
@Composable
private fun TvSpinningGlyph() {
    // One full turn every 4000 ms with linear easing, so 90 degrees per second. Restart jumps from
    // 360 back to 0, the same orientation, so the spin looks continuous.
    val transition = androidx.compose.animation.core.rememberInfiniteTransition(label = "tvSpin")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(durationMillis = 4000, easing = androidx.compose.animation.core.LinearEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
        ),
        label = "tvSpinAngle",
    )
    androidx.compose.foundation.Canvas(modifier = Modifier.size(16.dp)) {
        val s = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 1.5f.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        )
        // rotate pivots on the canvas centre by default, so the glyph spins in place.
        rotate(angle) {
            // The glyph is laid out on a 24 dp grid; scale it down to fit the canvas.
            scale(size.width / 24.dp.toPx(), pivot = Offset.Zero) {
            // Coordinates are on the 24 dp grid. On the 16 dp canvas the factor is 16/24, so the
            // frame's 2 to 22 dp span becomes about 1.33 to 14.67 dp and the 1.5 dp stroke draws
            // about 1 dp wide. It is drawn in black to contrast with the lime button.
            drawRoundRect(
                color = Color.Black,
                topLeft = Offset(2.dp.toPx(), 4.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(20.dp.toPx(), 16.dp.toPx()),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.5.dp.toPx()),
                style = s,
            )
            // Stand base runs from x 8 to 16 at y 22. The next line is a vertical neck at x 12
            // from y 18 down to the base.
            drawLine(Color.Black, Offset(8.dp.toPx(), 22.dp.toPx()), Offset(16.dp.toPx(), 22.dp.toPx()), s.width, androidx.compose.ui.graphics.StrokeCap.Round)
            drawLine(Color.Black, Offset(12.dp.toPx(), 18.dp.toPx()), Offset(12.dp.toPx(), 22.dp.toPx()), s.width, androidx.compose.ui.graphics.StrokeCap.Round)
            }
        }
    }
}

/**
 * Line-art envelope icon. Single 1.5 dp stroke, no fill.
 */
@Composable
private fun EmailGlyph() {
    // Same 16 dp canvas, 24 dp grid and scale as TvSpinningGlyph, but static and white to suit the
    // gray button.
    androidx.compose.foundation.Canvas(modifier = Modifier.size(16.dp)) {
        val s = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 1.5f.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        )
        // The glyph is laid out on a 24 dp grid; scale it down to fit the canvas.
        scale(size.width / 24.dp.toPx(), pivot = Offset.Zero) {
        // Outer envelope body.
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(2.dp.toPx(), 4.dp.toPx()),
            size = androidx.compose.ui.geometry.Size(20.dp.toPx(), 16.dp.toPx()),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
            style = s,
        )
        // Inverted-V flap from top of the rectangle to the centre.
        val flap = androidx.compose.ui.graphics.Path().apply {
            // The flap starts at y 6, 2 dp below the body's top edge at y 4, where the 2 dp corner
            // radius ends. Its ends meet the straight side lines, and it dips to the centre at 12,
            // 14.
            moveTo(2.dp.toPx(), 6.dp.toPx())
            lineTo(12.dp.toPx(), 14.dp.toPx())
            lineTo(22.dp.toPx(), 6.dp.toPx())
        }
        drawPath(flap, Color.White, style = s)
        }
    }
}
