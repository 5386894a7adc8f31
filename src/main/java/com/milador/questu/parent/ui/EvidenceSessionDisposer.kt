package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import com.milador.questu.parent.data.EvidenceMediaSession

@Composable
private fun EvidenceContent(
    session: EvidenceMediaSession?,
    modifier: Modifier = Modifier,
) {
    val file = session?.file ?: return
    // Keyed on the canonical path, so a new file or leaving composition closes the session
    // captured with that effect.
    DisposableEffect(file.canonicalPath) {
        onDispose { session.close() }
    }
    when (session.kind) {
        EvidenceMediaKind.Photo -> PhotoEvidenceViewer(file = file, modifier = modifier)
        EvidenceMediaKind.Video -> EvidencePlayer(file = file, modifier = modifier)
    }
}
