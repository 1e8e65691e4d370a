package com.bellavan.cue.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bellavan.cue.core.Deck
import com.bellavan.cue.ui.LocalAppGraph
import com.bellavan.cue.ui.theme.CueColors

@Composable
fun DeckShareScreen(
    deck: Deck,
    onBack: () -> Unit,
    onMutation: () -> Unit = {},
) {
    val app = LocalAppGraph.current
    // Tied to this composable, so coroutines that ShareFailed and ShareForm start here are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept across recompositions and rebuilt only when deck.id changes. onMutation is captured when
    // the model is built, so a different lambda passed later is not used until then.
    val model = remember(deck.id) {
        DeckShareModel(
            api = app.api,
            appOrigin = app.appConfig.appOrigin,
            deckId = deck.id,
            onChanged = onMutation,
        )
    }

    // Loads the share settings and the current grants when the screen opens and whenever the model is rebuilt.
    LaunchedEffect(model) { model.load(true) }
    LaunchedEffect(model) { model.loadGrants() }

    Column(
        modifier = Modifier.fillMaxSize().background(CueColors.house),
        verticalArrangement = Arrangement.Top,
    ) {
        ShareTopBar(onBack = onBack)

        when (model.load) {
            DeckShareModel.Load.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = CueColors.prompt) }

            DeckShareModel.Load.Failed -> ShareFailed(model, scope)

            DeckShareModel.Load.Loaded -> ShareForm(model, scope)
        }
    }
}
