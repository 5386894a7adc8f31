/*
 * Shows the evidence attached to a task completion during review. CompletionEvidence checks the
 * policy gates first. It then draws one button per visible asset, and on a tap it downloads that
 * asset into a fresh EvidenceMediaSession. Only a successful download replaces the session on
 * screen. EvidenceContent picks the viewer by the session's kind and ties closing the session to
 * its own composition.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.EvidenceMediaKind
import com.milador.questu.parent.data.EvidenceMediaSession
import com.milador.questu.parent.data.EvidencePolicy
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun EvidenceContent(
    session: EvidenceMediaSession?,
    modifier: Modifier = Modifier,
) {
    // Draws nothing until a session with a file exists.
    val file = session?.file ?: return
    // Keyed on the canonical path, so a new file or leaving composition closes the session
    // captured with that effect.
    DisposableEffect(file.canonicalPath) {
        onDispose { session.close() }
    }
    // There are only two kinds, so this when covers every session.
    when (session.kind) {
        EvidenceMediaKind.Photo -> PhotoEvidenceViewer(file = file, modifier = modifier)
        EvidenceMediaKind.Video -> EvidencePlayer(file = file, modifier = modifier)
    }
}

/**
 * Lists a completion's visible evidence; tapping one downloads it through the media download
 * authorisation into a session of its own and shows it below. EvidenceContent closes the session it
 * showed before, so only the shown file stays in the cache.
 */
@Composable
internal fun CompletionEvidence(state: ParentState, completion: JSONObject, repository: ParentRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val completionId = completion.s("completionId")
    // These three states are keyed on completionId. Switching to another completion therefore
    // starts with no session, no download running and no error.
    var session by remember(completionId) { mutableStateOf<EvidenceMediaSession?>(null) }
    var loading by remember(completionId) { mutableStateOf<String?>(null) }
    var failure by remember(completionId) { mutableStateOf<String?>(null) }
    // An empty asset list and disallowed media each show one line of text and return before any
    // button is drawn.
    val evidence = EvidencePolicy.bundle(state, completion)
    val assets = EvidencePolicy.visibleAssets(evidence)
    if (assets.isEmpty()) {
        Text(tr("没有证明材料", "No evidence"), color = muted, fontSize = 13.sp)
        return
    }
    if (!EvidencePolicy.allowsMedia(completion, evidence)) {
        Text(tr("证明材料已过期或已删除", "The evidence has expired or was deleted"), color = muted, fontSize = 13.sp)
        return
    }
    // The index feeds both the button's test tag and its visible number. The number is shown only
    // when there is more than one asset.
    assets.forEachIndexed { index, asset ->
        val assetId = asset.s("mediaAssetId")
        // Any mediaType other than PHOTO or VIDEO gets the audio label.
        val label = when (asset.s("mediaType")) {
            "PHOTO" -> tr("查看照片", "View photo")
            "VIDEO" -> tr("播放视频", "Play video")
            else -> tr("播放录音", "Play audio")
        }
        // Every button is disabled while any download runs, so only one download is ever in
        // flight.
        OutlinedButton(
            onClick = {
                loading = assetId
                failure = null
                scope.launch {
                    // Each tap gets its own session. A failed download therefore never touches the
                    // session that is on screen.
                    val next = EvidenceMediaSession(context)
                    try {
                        next.download(repository, completion, asset)
                        session = next
                    } catch (cancel: CancellationException) {
                        // On cancellation, the partly filled session is closed and the exception
                        // is rethrown, so the coroutine still ends as cancelled.
                        next.close()
                        throw cancel
                    } catch (error: Exception) {
                        next.close()
                        // Any other error closes the new session and shows the repository's
                        // message. The earlier session stays on screen.
                        failure = repository.message(error)
                    } finally {
                        // Runs on every outcome, clearing loading and so re-enabling all the
                        // buttons.
                        loading = null
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("review.evidence.$index"),
            enabled = loading == null,
        ) { Text(if (assets.size > 1) "$label ${index + 1}" else label) }
    }
    if (loading != null) LinearProgressIndicator(Modifier.fillMaxWidth())
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    // Renders the current session, if there is one, 320.dp tall below the buttons.
    EvidenceContent(session, Modifier.fillMaxWidth().height(320.dp).testTag("review.evidence.viewer"))
}
