/*
 * Runs a three-step sign-in screen in Compose: a hero step, an email step and a code step. The
 * current step comes from the step field of a SignInModel remembered in SignInView. The step
 * composables only read model fields and report taps back up. SignInView turns those taps into
 * coroutines that call the submit, resend and Google helpers with the model and the app session.
 * Google sign-in leaves the app through an auth tab, and its result returns through the launcher
 * registered at the top; the available providers are loaded once when the screen first composes.
 */
package com.bellavan.cue.ui.signin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.browser.auth.AuthTabIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavan.cue.R
import com.bellavan.cue.core.AuthEndpoints
import com.bellavan.cue.ui.ChevronLeftIcon
import com.bellavan.cue.ui.LatinInput
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.CueMark
import com.bellavan.cue.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Sign-in flow: a hero screen, email entry (with optional Google sign-in),
 * then entry of the emailed code.
 */
@Composable
fun SignInView(modifier: Modifier = Modifier) {
    // The session comes from the app graph composition local and is handed to every helper call
    // below, so the step composables never touch it directly.
    val session = LocalAppGraph.current.session
    // This scope is tied to SignInView's place in composition, so coroutines launched from the
    // callbacks are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember with no keys keeps one model across recompositions, but it is not saved
    // state, so a recreated composition starts with a fresh model.
    val model = remember { SignInModel() }
    // The launcher is registered during composition, so it exists before any tap can launch it. A
    // cancelled or failed tab gives a null resultUri, and then a null callback is still passed to
    // signInCompleteGoogle so the model can leave its running state.
    val googleLauncher = rememberLauncherForActivityResult(
        contract = AuthTabIntent.AuthenticateUserResultContract(),
        onResult = { result ->
            val callback = result.resultUri?.let(AuthEndpoints::parseNativeGoogleCallback)
            scope.launch { signInCompleteGoogle(model, session, callback) }
        },
    )

    // The Unit key runs loadProviders once, on first composition, not on every recomposition or
    // step change.
    LaunchedEffect(Unit) {
        model.loadProviders(session)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CueColors.house),
    ) {
        // The content lambda renders from its own step parameter, not model.step, so the outgoing
        // screen keeps drawing its old step while the 250 ms fade-out overlaps the 250 ms fade-in.
        AnimatedContent(
            targetState = model.step,
            transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(250)) },
            label = "sign-in-step",
        ) { step ->
            when (step) {
                // Leaving the hero only flips the step; no network work happens until the email
                // step submits.
                SignInModel.Step.Hero -> HeroStep(
                    onSignIn = { model.step = SignInModel.Step.Email },
                )
                // For Google, the session builds the request first, then beginGoogle marks the
                // model as running so the button disables before the tab opens. The request's
                // startUrl is converted through its string form into an Android Uri. The redirect
                // host and path tell the auth tab which redirect ends the flow and returns to
                // googleLauncher.
                SignInModel.Step.Email -> EmailStep(
                    model = model,
                    onSubmit = { scope.launch { signInSubmitEmail(model, session, scope) } },
                    onGoogle = {
                        val request = session.beginGoogleAuth()
                        model.beginGoogle()
                        AuthTabIntent.Builder()
                            .build()
                            .launch(
                                googleLauncher,
                                Uri.parse(request.startUrl.toString()),
                                AuthEndpoints.NATIVE_REDIRECT_HOST,
                                AuthEndpoints.NATIVE_REDIRECT_PATH,
                            )
                    },
                    onBack = { model.reset() },
                )
                // Back from the code step calls changeEmail, while back from the email step calls
                // reset, so the two back buttons leave the model in different states.
                SignInModel.Step.Code -> CodeStep(
                    model = model,
                    onSubmit = { scope.launch { signInSubmitCode(model, session) } },
                    onResend = { scope.launch { signInResendCode(model, session, scope) } },
                    onBack = { model.changeEmail() },
                )
            }
        }
    }
}

// ---- Step: hero ----

@Composable
private fun HeroStep(onSignIn: () -> Unit) {
    // The horizontal padding keeps the mark, text and button inset from both screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.xl, vertical = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below both weigh 1, so they split the spare height equally and
        // centre the mark and tagline block in the space above the button.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CueMark(size = 108.dp)
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "cue",
                    color = CueColors.ivory,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.signin_tagline),
                    color = CueColors.dim,
                    fontSize = 17.sp,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        PromptButton(
            text = stringResource(R.string.signin_sign_in),
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
        )
        // The fixed bottom spacer keeps the sign-in button clear of the bottom edge.
        Spacer(modifier = Modifier.height(Spacing.xxl))
    }
}

// ---- Step: email ----

@Composable
private fun EmailStep(
    model: SignInModel,
    onSubmit: () -> Unit,
    onGoogle: () -> Unit,
    onBack: () -> Unit,
) {
    val emailFocus = remember { FocusRequester() }
    // Focus is requested once, when the step enters. runCatching absorbs the exception
    // requestFocus throws when the requester is not yet attached to a focus target.
    LaunchedEffect(Unit) {
        runCatching { emailFocus.requestFocus() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.xl)
            .padding(top = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        BackButton(onBack)
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.signin_sign_in),
                color = CueColors.ivory,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.signin_email_prompt),
                color = CueColors.dim,
                fontSize = 15.sp,
            )
        }
        // Email entry runs inside the Latin input wrapper.
        LatinInput {
            // The field writes straight into model.email on every keystroke. The keyboard's Go
            // action calls the same onSubmit as the button below.
            OutlinedTextField(
                value = model.email,
                onValueChange = { model.email = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(emailFocus),
                placeholder = {
                    Text(stringResource(R.string.signin_email_placeholder), color = CueColors.faint)
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { onSubmit() }),
                singleLine = true,
                colors = cueTextFieldColors(),
            )
        }
        // Errors are held as objects and turned into text by resolve during composition; nothing
        // is shown while emailError is null.
        model.emailError?.let { error ->
            Text(
                text = error.resolve(),
                color = CueColors.tally,
                fontSize = 13.sp,
            )
        }
        // While isSending is true the button is disabled and shows a spinner in place of its
        // label.
        PromptButton(
            text = stringResource(R.string.signin_email_me_a_code),
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.isSending,
            loading = model.isSending,
        )
        // The divider, the Google button and the Google error are all hidden unless
        // googleAvailable is true.
        if (model.googleAvailable) {
            OrDivider()
            OutlinedButton(
                onClick = onGoogle,
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.isGoogleRunning,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = CueColors.ivory),
            ) {
                // While the Google flow runs, a spinner replaces the label and the button stays
                // disabled.
                if (model.isGoogleRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = CueColors.ivory,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.signin_continue_with_google),
                        modifier = Modifier.padding(vertical = Spacing.sm),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            model.googleError?.let { error ->
                Text(
                    error.resolve(),
                    color = CueColors.tally,
                    fontSize = 13.sp,
                )
            }
        }
        // The weighted spacer takes the leftover height, so the form stays pinned to the top.
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun OrDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two 1 dp lines have equal weight, so they share the row width left over around the
        // centred label.
        Box(Modifier.weight(1f).height(1.dp).background(CueColors.faint.copy(alpha = 0.3f)))
        Text(
            text = stringResource(R.string.signin_or),
            color = CueColors.faint,
            fontSize = 13.sp,
        )
        Box(Modifier.weight(1f).height(1.dp).background(CueColors.faint.copy(alpha = 0.3f)))
    }
}

// ---- Step: code ----

@Composable
private fun CodeStep(
    model: SignInModel,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.xl)
            .padding(top = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        BackButton(onBack)
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.signin_enter_code),
                color = CueColors.ivory,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            // The prompt is formatted with the email currently in the model.
            Text(
                text = stringResource(R.string.signin_code_sent, model.email),
                color = CueColors.dim,
                fontSize = 15.sp,
            )
        }
        // While a code is being redeemed, the field is disabled and drawn at half opacity.
        CodeField(
            code = model.code,
            enabled = !model.isRedeeming,
            onCodeChange = { model.code = it },
            onComplete = onSubmit,
            modifier = Modifier.alpha(if (model.isRedeeming) 0.5f else 1.0f),
        )
        // The checking row replaces codeError while redeeming, so an error from an earlier try is
        // hidden during a new check.
        if (model.isRedeeming) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.height(16.dp),
                    color = CueColors.prompt,
                    strokeWidth = 2.dp,
                )
                Text(
                    stringResource(R.string.signin_checking),
                    color = CueColors.dim,
                    fontSize = 13.sp,
                )
            }
        } else {
            model.codeError?.let { error ->
                Text(
                    text = error.resolve(),
                    color = CueColors.tally,
                    fontSize = 13.sp,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text(
                stringResource(R.string.signin_didnt_get_it),
                color = CueColors.dim,
                fontSize = 13.sp,
            )
            // Resend is enabled only when the cooldown is exactly 0 and no send is running. For
            // example, a cooldown of 12 disables the button and formats the resend_in label with
            // 12; at 0 the plain resend label shows.
            TextButton(
                onClick = onResend,
                enabled = model.resendCooldown == 0 && !model.isSending,
            ) {
                val label = if (model.resendCooldown > 0) {
                    stringResource(R.string.signin_resend_in, model.resendCooldown)
                } else {
                    stringResource(R.string.signin_resend_code)
                }
                Text(
                    label,
                    color = CueColors.prompt,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Six code boxes drawn as the decoration of a single hidden [BasicTextField].
 * Box styling depends on how many characters have been entered.
 */
@Composable
private fun CodeField(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The field takes focus once on entry, and runCatching absorbs a request made before the
    // requester is attached.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Done,
    )
    // Done submits only if the code is complete. It checks the code value captured at this
    // composition.
    val actions = KeyboardActions(
        onDone = { if (AuthEndpoints.isCodeComplete(code)) onComplete() },
    )
    // Transparent text and a transparent cursor keep the real field invisible, so only the boxes
    // drawn by CodeBoxes show input.
    val textStyle = TextStyle(color = Color.Transparent) // Hide the native glyph.
    // Raw input is normalized before it reaches the model. The keystroke that makes the normalized
    // code complete submits at once, so no Done press is needed.
    BasicTextField(
        value = code,
        onValueChange = { raw ->
            val normalized = AuthEndpoints.normalizedCode(raw)
            onCodeChange(normalized)
            if (AuthEndpoints.isCodeComplete(normalized)) onComplete()
        },
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focus),
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = actions,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { CodeBoxes(code) },
    )
}

@Composable
private fun CodeBoxes(code: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Exactly six boxes are drawn whatever the code length. Box i is filled when i is below
        // the length, and characters past index 5 are not drawn. For "483", boxes 0 to 2 show 4, 8
        // and 3 with a 1 dp border at 0.6 alpha; boxes 3 to 5 are empty with a 0.5 dp faint border
        // at 0.35 alpha.
        for (i in 0 until 6) {
            val filled = i < code.length
            val tint = if (filled) CueColors.prompt else CueColors.faint
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .background(
                        color = CueColors.stage,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .border(
                        width = if (filled) 1.dp else 0.5.dp,
                        color = tint.copy(alpha = if (filled) 0.6f else 0.35f),
                        shape = RoundedCornerShape(12.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (filled) code[i].toString() else "",
                    color = CueColors.ivory,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// ---- Shared chrome ----

@Composable
private fun BackButton(onClick: () -> Unit) {
    // With its own interaction source and a null indication, a tap on the chevron shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .iconButtonLabel(stringResource(R.string.common_back))
            .padding(Spacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        ChevronLeftIcon(22.dp, CueColors.ivory)
    }
}

@Composable
private fun PromptButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Enabled and loading are separate inputs, so a caller that wants a busy button to ignore taps
    // must set both, as the email step does.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = CueColors.prompt,
            contentColor = CueColors.house,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .height(20.dp)
                    .padding(vertical = 2.dp),
                color = CueColors.house,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                modifier = Modifier.padding(vertical = Spacing.sm),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Text and container colours are the same focused and unfocused, so only the border signals focus:
 * prompt colour when focused, faint at half alpha otherwise.
 */
@Composable
private fun cueTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = CueColors.ivory,
    unfocusedTextColor = CueColors.ivory,
    focusedContainerColor = CueColors.stage,
    unfocusedContainerColor = CueColors.stage,
    cursorColor = CueColors.prompt,
    focusedBorderColor = CueColors.prompt,
    unfocusedBorderColor = CueColors.faint.copy(alpha = 0.5f),
)
