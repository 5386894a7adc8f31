/*
 * Renders a small spinner and status label for an in-flight operation, or nothing when the phase
 * is null. The second overload looks up the phase in ParentState.operations by key and forwards it
 * to the first, which tags the row with the phase name for tests.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.OperationPhase
import com.milador.questu.parent.data.ParentState

/**
 * Defaults to null when no provider wraps the reader, which matches the no-phase case of
 * OperationFeedback.
 */
val LocalOperationPhase = staticCompositionLocalOf<OperationPhase?> { null }

/**
 * Small inline progress indicator shown while an operation is in flight (queued/saving/uploading/confirming).
 * Shows nothing when there is no phase.
 */
@Composable
fun OperationFeedback(phase: OperationPhase?, modifier: Modifier = Modifier) {
    if (phase == null) return
    Row(
        modifier = modifier
            .testTag("operation.${phase.name}")
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
            color = green,
        )
        // This is an exhaustive when over the four phases, so a new OperationPhase value will not
        // compile until it gets a label here.
        val text = when (phase) {
            OperationPhase.QUEUED -> tr("等待处理…", "Queued…")
            OperationPhase.SAVING -> tr("保存中…", "Saving…")
            OperationPhase.UPLOADING -> tr("上传中…", "Uploading…")
            OperationPhase.CONFIRMING -> tr("等待确认…", "Awaiting confirmation…")
        }
        Text(text, color = muted, fontSize = 12.sp)
    }
}

/**
 * A key missing from state.operations yields null, so nothing is drawn for it.
 */
@Composable
fun OperationFeedback(state: ParentState, key: String) {
    OperationFeedback(state.operations[key])
}
