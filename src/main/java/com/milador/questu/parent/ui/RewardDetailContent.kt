/*
 * Shows one family reward in detail: a tappable cover, then a card with the title, the period, a
 * status pill, an optional note and any unlock or fulfilment dates. A preview flag, kept across
 * recompositions, decides whether the full-screen cover preview is drawn, and dismissing the
 * preview clears it. The snapshot flag picks the "Snapshot" variants of the title and note fields
 * and is passed on to both artwork calls, so the cover and the preview read the same set of
 * fields. rewardPeriodLabel builds a period label from the row's period fields.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.ParentRepository

import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Only "MONTHLY" gets the month form; any other periodType, including a missing one, gets the
 * weekly day range. The month form needs only a start date, while the range needs both dates, and
 * either gap falls back to "—". For example, an end date stored as the 8th shows a range ending on
 * the 7th.
 */
@Composable
internal fun rewardPeriodLabel(row: JSONObject): String {
    val start = localDate(s(row, "periodStartDate"))
    // The stored end date is the day after the period; show the last day instead.
    val end = localDate(s(row, "periodEndDate"))?.minusDays(1)
    // Month names and day order in the patterns follow the device's default locale, which is read
    // on each call.
    val locale = Locale.getDefault()
    return if (s(row, "periodType") == "MONTHLY") {
        tr("月奖励 · ", "Monthly reward · ") + (start?.format(DateTimeFormatter.ofPattern(tr("yyyy年M月", "MMM yyyy"), locale)) ?: "—")
    } else {
        tr("周奖励 · ", "Weekly reward · ") + (start?.let { first ->
            end?.let { last ->
                first.format(DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), locale)) +
                    "–" +
                    last.format(DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), locale))
            }
        } ?: "—")
    }
}

@Composable
internal fun RewardDetailContent(
    row: JSONObject,
    repository: ParentRepository,
    snapshot: Boolean,
    status: String,
    periodLabel: String,
) {
    // Because remember is keyed on this value, showing a different record resets preview to false.
    val requestKey = id(row, "familyRewardRecordId", "familyRewardPlanId")
    var preview by remember(requestKey) { mutableStateOf(false) }
    // For example, "title" becomes "titleSnapshot" and "note" becomes "noteSnapshot" when snapshot
    // is true.
    val suffix = if (snapshot) "Snapshot" else ""
    // Statuses not listed here, including "UNLOCKED_PENDING_FULFILLMENT", fall to sheetGreen. This
    // colour tints both the pill text and its background.
    val accent = when (status) {
        "FULFILLED" -> rewardOrange
        "EXPIRED" -> muted
        "NEXT" -> weekBlue
        else -> sheetGreen
    }
    // The whole cover is the click target, so the "View" badge only marks it and has no handler of
    // its own.
    Box(
        Modifier
            .fillMaxWidth()
            .testTag("reward.detail.cover")
            .clickable { preview = true }
    ) {
        RewardArtwork(row, repository, snapshot = snapshot)
        Text(
            tr("查看", "View"),
            Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
        )
    }
    OverviewDetailCard {
        Text(
            s(row, "title$suffix").ifBlank { tr("家庭奖励", "Family reward") },
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(periodLabel, color = detailMuted, fontSize = 12.sp)
        Text(
            when (status) {
                "FULFILLED" -> tr("已兑现", "Fulfilled")
                "UNLOCKED_PENDING_FULFILLMENT" -> tr("待兑现", "Awaiting fulfillment")
                "EXPIRED" -> tr("已过期", "Expired")
                "NEXT" -> tr("待开始", "Not started")
                else -> tr("进行中", "In progress")
            },
            Modifier
                .background(accent.copy(alpha = 0.1f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A blank or missing note adds no Text at all.
        s(row, "note$suffix").ifBlank { null }?.let { Text(it, fontSize = 14.sp) }
        // A date appears only when localDate yields a value for its field. If only unlockedAt
        // parses, the line reads "Unlocked" plus that date, with no separator.
        val dates = listOf(
            "unlockedAt" to tr("解锁", "Unlocked"),
            "fulfilledAt" to tr("兑现", "Fulfilled"),
        ).mapNotNull { (field, label) ->
            localDate(s(row, field))?.let { date ->
                "$label ${date.format(DateTimeFormatter.ofPattern(tr("yyyy年M月d日", "MMM d, yyyy"), Locale.getDefault()))}"
            }
        }
        if (dates.isNotEmpty()) Text(dates.joinToString(" · "), color = detailMuted, fontSize = 12.sp)
    }
    // The preview is composed after the card, and its dismiss callback turns the flag back off.
    if (preview) RewardImagePreview(row, repository, frameSnapshot = snapshot) { preview = false }
}

/**
 * The spread operator forwards the vararg keys unchanged to row.id.
 */
private fun id(row: JSONObject, vararg keys: String): String = row.id(*keys)

// White "Close" label of the preview's button.
private val previewCloseLabel = RewardImagePreviewLabels.closeLabel

/**
 * Full-screen view of a reward cover on black. frameSnapshot reads the record's snapshot fields,
 * as the detail does.
 */
@Composable
internal fun RewardImagePreview(row: JSONObject, repository: ParentRepository, frameSnapshot: Boolean, dismiss: () -> Unit) {
    // The close callback given by BottomSheetWindow drives the button. Its second parameter is
    // ignored.
    BottomSheetWindow(dismiss) { close, _ ->
        Column(
            Modifier.fillMaxSize().background(Color.Black).testTag("reward.preview"),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextButton(onClick = close, modifier = Modifier.align(Alignment.Start).padding(8.dp), content = previewCloseLabel)
            RewardArtwork(row, repository, Modifier.padding(horizontal = 12.dp), frameSnapshot)
            // This empty padded box is the third child for SpaceBetween, so the artwork sits
            // between the button and a bottom gap instead of at the screen's bottom edge.
            Box(Modifier.padding(28.dp))
        }
    }
}
