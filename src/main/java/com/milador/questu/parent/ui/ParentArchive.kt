package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Month navigator row: previous-month control, the month label that opens the calendar, and
// next-month control (only enabled for months before the current one).
@Composable private fun MonthNavigator(month: YearMonth, previous: () -> Unit, next: () -> Unit, calendar: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Previous has no lower bound here and stays clickable for any month.
        Box(Modifier.testTag("archive.month.previous").size(44.dp).background(softGreen, RoundedCornerShape(12.dp)).clickable(onClick = previous), contentAlignment = Alignment.Center) {
            QuestIcon("chevron.left", size = 24.dp)
        }
        Row(Modifier.testTag("archive.calendar").padding(horizontal = 20.dp).heightIn(min = 44.dp).clickable(onClick = calendar), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The English label is formatted with Locale.ENGLISH, so the full month name and
            // four-digit year do not follow the device locale.
            Text(tr("${month.year} 年 ${month.monthValue} 月", month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))), color = rootInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            QuestIcon("calendar", size = 13.dp, tint = green)
        }
        // YearMonth compares by year then month. Next stays enabled only while the shown month is
        // strictly before the current month of the system clock, so the navigator never steps into
        // the future.
        val nextEnabled = month < YearMonth.now()
        // With enabled false the click is ignored, and the grey fill and faded chevron mark it as
        // inactive.
        Box(Modifier.size(44.dp).background(if (nextEnabled) softGreen else Color(0xFFF2F2EC), RoundedCornerShape(12.dp)).clickable(enabled = nextEnabled, onClick = next), contentAlignment = Alignment.Center) {
            QuestIcon("chevron.right", size = 24.dp, tint = if (nextEnabled) green else muted.copy(alpha = .18f))
        }
    }
}

/**
 * The month count comes from summary.monthArtifacts. The retained and contribution counts are
 * taken as given from the caller and not checked against the summary.
 */
@Composable private fun ChildArchiveProfile(summary: MonthSummary, retained: Int, contributionCount: Int) {
    val policy = summary.archiveRetentionPolicy
    Column(
        Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(54.dp).background(softGreen, RoundedCornerShape(14.dp)).testTag("archive.child.avatar"), contentAlignment = Alignment.Center) {
                // An empty childName yields an empty initial instead of throwing. uppercase() with
                // no argument is locale-independent.
                Text(summary.childName.firstOrNull()?.toString().orEmpty().uppercase(), color = green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(tr("${summary.childName} 的档案夹", "${summary.childName}'s Packet"), color = rootInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The header and the Saved metric both use monthArtifacts.size, so they always
                // show the same month count.
                Text(tr("近 6 个月保存了 ${summary.monthArtifacts.size} 个月、 $retained 个资料", "${summary.monthArtifacts.size} months and $retained artifacts are saved from the last six months"), color = muted, fontSize = 13.sp)
                // Policy text is passed as both variants, so it shows unchanged whichever language
                // is chosen.
                Text(tr(policy.secondaryDetail, policy.secondaryDetail), color = muted, fontSize = 11.sp)
            }
        }
        Row(Modifier.fillMaxWidth().background(Color(0xFFF7FBEE), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            QuestIcon("shield.checkered", size = 16.dp, tint = green)
            Text(tr(policy.primaryDetail, policy.primaryDetail), color = green, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StageTripletMetric(
                value = summary.monthArtifacts.size.toString(),
                label = tr("保存", "Saved"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.months"),
            )
            StageTripletMetric(
                value = retained.toString(),
                label = tr("资料", "Packet"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.entries"),
            )
            StageTripletMetric(
                value = contributionCount.toString(),
                label = tr("累积", "Growth"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.credits"),
            )
        }
        Text(tr(policy.footnote, policy.footnote), color = muted, fontSize = 11.sp)
    }
}
