/*
 * Renders the parent app's overview tab for one selected child. Overview reads ParentState to get
 * today's task rows, the counts of achieved growth days and the daily goal. It passes them to
 * OverviewContent, which asks OverviewGeometry for card heights and then shows either a notice or
 * five stacked cards. Goal lookups go through periodGoal, which prefers a period's stored snapshot
 * and falls back to effectiveGoal's dated goal records. Cards and shortcuts never open sheets
 * themselves: they set MutableState flags that Overview creates per child, and Overview's
 * RetainedModal blocks show the matching sheet.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentEntertainmentStatus
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.ParentWalletUsage
import com.milador.questu.parent.data.parentEntertainmentStatus
import com.milador.questu.parent.data.parentWalletUsage
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Drops Android's extra font padding so the text box hugs the glyphs and centres evenly beside the
 * badge.
 * Dropping font padding keeps single-line labels vertically centred inside these short rows.
 * Dropping Android font padding keeps each text box tight to its glyphs, so the stacked metric
 * rows stay compact.
 * Removing Android's extra font padding keeps the two text lines close to their 3dp spacing.
 * Turning off Android's extra font padding keeps the text lines tight, so the title and the
 * two-line message fit inside the fixed card height.
 */
private val OverviewTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * Picks the goal value of one type that applies to a child on a given date. A goal survives when
 * it is not deleted, matches the child and type, and its range [effectiveFrom, effectiveTo)
 * contains the date; an empty end means open-ended. The survivor with the greatest effectiveFrom
 * string wins. Example: goals starting on day 1 and day 10 both cover day 15, so the day-10 goal
 * is used. The result is null when nothing matches, and a missing "value" reads as 0.
 */
fun effectiveGoal(state: ParentState, childID: String?, type: String, date: LocalDate = LocalDate.now()): Int? =
    state.growthGoals
        .filter {
            // Because s() returns a non-null String here, a null childID never equals it, so a
            // null child yields no goal.
            it.isNull("deletedAt") &&
                it.s("childId") == childID &&
                it.s("goalType") == type
        }
        .filter { goal ->
            val from = localDate(goal.s("effectiveFrom")) ?: return@filter false
            val upTo = goal.s("effectiveTo")
            // A non-empty end date that can't be parsed excludes the goal; the end date itself is exclusive.
            from <= date && (upTo.isEmpty() || localDate(upTo)?.let { it > date } == true)
        }
        .maxByOrNull { it.s("effectiveFrom") }
        ?.optInt("value")

/**
 * Works out the target number of days for the week or month that contains date. WEEKLY periods
 * start on the Monday on or before date; any other type starts on day 1 of the month, so a
 * Thursday maps to the Monday three days earlier. A stored period's targetDaysSnapshot wins.
 * Otherwise the current WEEKLY_DAYS or MONTHLY_DAYS goal from effectiveGoal is used.
 */
fun periodGoal(state: ParentState, childID: String?, type: String, date: LocalDate = LocalDate.now()): Int? {
    val start = if (type == "WEEKLY") {
        date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    } else {
        date.withDayOfMonth(1)
    }
    // The start is matched by exact date equality, so a period whose start date fails to parse or
    // differs never matches. When several periods match, the first in list order decides.
    return state.growthPeriods
        .firstOrNull {
            it.isNull("deletedAt") &&
                it.s("childId") == childID &&
                it.s("periodType") == type &&
                localDate(it.s("periodStartDate")) == start
        }
        ?.optInt("targetDaysSnapshot")
        ?: effectiveGoal(state, childID, if (type == "WEEKLY") "WEEKLY_DAYS" else "MONTHLY_DAYS", date)
}

/**
 * Shell shared by four of the five overview cards: a fixed-height rounded card with a gradient
 * fill, a header row and a content column. Content runs in ColumnScope, so bodies can use
 * weight(1f) to fill whatever height the header leaves. The height arrives as a plain Float of dp
 * units taken from OverviewGeometry.cards.
 */
@Composable
private fun DashboardCard(
    title: String,
    symbol: String,
    height: Float,
    id: String,
    tint: Color = green,
    endColor: Color = Color(0xFFF7FBF6),
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A fixed height, not wrap-content, lets the geometry's per-card heights together fill the
    // available screen height.
    val cardModifier = Modifier
        .fillMaxWidth()
        .height(height.dp)
        .testTag("overview.card.$id")
    // Modifier order matters here: questShadow comes before clip, so the clip does not cut it; the
    // border is drawn after the gradient so it sits on top; padding comes last so only the
    // children are inset.
    Column(
        modifier =
            cardModifier
                .questShadow(23.dp, 16.dp, 6.dp, surface = sheetSurface)
                .clip(RoundedCornerShape(23.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            sheetSurface,
                            endColor
                        )
                    )
                )
                .border(1.dp, border, RoundedCornerShape(23.dp))
                .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The title takes the remaining width so the trailing slot stays at the end.
            DashboardTitle(title, symbol, tint, Modifier.weight(1f))
            // OverviewContent passes a compact action here only when geometry.compactActions is
            // set; otherwise the slot stays empty and the title gets the full width.
            trailing?.invoke()
        }
        content()
    }
}

// Draws a tinted icon badge beside a single-line bold title.
@Composable
private fun DashboardTitle(
    title: String,
    symbol: String,
    tint: Color,
    modifier: Modifier = Modifier,
    pending: Boolean = false,
) {
    // The pending variant is one step smaller (15sp text, 20dp badge against 16sp and 22dp), so
    // the title fits beside PendingOverviewCard's 110dp button.
    val textSize = if (pending) 15.sp else 16.sp
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Square badge behind the glyph, filled with the tint at 10% alpha; the 15dp icon size
        // does not change with the pending flag.
        Box(
            modifier = Modifier
                .size(if (pending) 20.dp else 22.dp)
                .background(tint.copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            OverviewIcon(symbol, 15.dp, tint)
        }
        Text(
            title,
            color = ink,
            fontSize = textSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = OverviewTextStyle,
        )
    }
}

/**
 * Full-width tappable action row with an icon, a one-line title and a trailing chevron. Font
 * scales below 1.0 are clamped, so the height never drops under 29dp. Example: fontScale 1.3 gives
 * 29 + 0.3 × 20 = 35dp.
 */
@Composable
private fun DashboardEntry(title: String, symbol: String, tint: Color, id: String, click: () -> Unit) {
    // Row height grows with font scales above 1.0
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val height = (29f + (fontScale - 1f) * 20f).dp

    // The outer box owns the click and the exact height, so the whole row area is the touch
    // target. The inner pill only draws the tinted rounded background.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("overview.action.$id")
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center
    ) {
        // heightIn(min) keeps the pill at least as tall as the outer box, while the box's fixed
        // height still bounds it.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = height)
                .clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = 0.09f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OverviewIcon(symbol, 14.dp, tint)
            // weight(1f) lets the title take the leftover width, so the chevron stays at the far
            // end and long titles cut off at one line.
            Text(title, Modifier.weight(1f), color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = OverviewTextStyle)
            QuestIcon("chevron.right", size = 11.dp, tint = tint)
        }
    }
}

/**
 * Small pill sized to its label, used in a card header's trailing slot when the geometry asks for
 * compact actions. Clickable comes after clip, so the ripple follows the rounded shape, and before
 * padding, so the padded area is tappable too.
 */
@Composable
private fun CompactDashboardEntry(title: String, tint: Color, id: String, click: () -> Unit) {
    Box(
        Modifier
            .testTag("overview.action.$id")
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.09f))
            .clickable(role = Role.Button, onClick = click)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = tint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = OverviewTextStyle)
    }
}

/** One metric cell: auto-fitted value with optional unit and badge, over a label. */
@Composable
private fun RowScope.DashMetric(
    value: String,
    label: String,
    tint: Color = green,
    unit: String = "",
    badge: String? = null,
    badgeTint: Color = Color(0xFF858585),
    centeredAbove: Boolean = false,
    id: String,
    onClick: (() -> Unit)? = null,
) {
    // weight(1f) gives each metric in a row an equal share of the width left after the 1dp
    // dividers. The clickable is added only when onClick is non-null, so plain metrics take no
    // taps.
    Column(
        modifier = Modifier
            .weight(1f)
            .testTag("overview.metric.$id")
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The constraints give the cell's real width, which the auto-fit below needs before the
        // value is composed.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val measure = rememberTextMeasurer()
            val density = LocalDensity.current
            val maxPx = with(density) { maxWidth.toPx() }
            val baseSize = 26.sp
            // The "tnum" feature asks for tabular figures, so changing digits keep the same width.
            val style = OverviewTextStyle.copy(fontSize = baseSize, fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum")
            val unitStyle = OverviewTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold)
            val unitW = measure.measure(unit, unitStyle).size.width
            // The value is measured at the 26sp base size. Clamping the width to at least 1 avoids
            // dividing by zero for an empty value.
            val valueW = measure.measure(value, style).size.width.coerceAtLeast(1)
            val available = (maxPx - unitW)
            // The scale shrinks the value so value plus unit fit the cell; it is capped at 1 so
            // short values never grow.
            val fitScale = (available / valueW).coerceAtMost(1f)
            // Example: a 100px cell with a 20px unit and a 160px value gives 80 / 160 = 0.5, so
            // 13sp, which is raised to the 14sp floor. A unit wider than the cell makes the scale
            // negative, which also ends at 14sp.
            val finalSize = (baseSize.value * fitScale).coerceAtLeast(14f).sp
            // Children are emitted in a fixed order (value, unit, then the badge if present), and
            // the measure policy reads them by that position.
            Layout(
                content = {
                    Text(
                        value,
                        modifier = Modifier.testTag("overview.value.$id"),
                        color = tint,
                        fontSize = finalSize,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        style = style,
                    )
                    Text(
                        unit,
                        modifier = Modifier.testTag("overview.unit.$id"),
                        color = tint,
                        maxLines = 1,
                        style = unitStyle,
                    )
                    if (badge != null) {
                        Text(
                            badge,
                            modifier = Modifier
                                .testTag("overview.badge.$id")
                                .background(badgeTint.copy(alpha = 0.12f), RoundedCornerShape(50))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = badgeTint,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            style = OverviewTextStyle,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                measurePolicy = remember(centeredAbove) {
                    // Value and unit share one bottom-aligned row; the badge sits either
                    // centered above that row or after it.
                    MeasurePolicy { measurables, constraints ->
                        val loose = constraints.copy(minWidth = 0, minHeight = 0)
                        // Minimum sizes are dropped, so each child reports its natural size
                        // instead of being stretched to the cell.
                        val placeables = measurables.map { it.measure(loose) }
                        val valuePlaceable = placeables[0]
                        val unitPlaceable = placeables[1]
                        // A third child exists only when badge was non-null, hence getOrNull.
                        val badgePlaceable = placeables.getOrNull(2)
                        // The value and unit sit side by side; the row is as tall as the taller of
                        // the two, so the smaller 14sp unit lines up with the bottom of the value.
                        val rowWidth = valuePlaceable.width + unitPlaceable.width
                        val rowHeight = maxOf(valuePlaceable.height, unitPlaceable.height)
                        // centeredAbove has no effect without a badge.
                        val badgeAbove = centeredAbove && badgePlaceable != null
                        // Example: a value of 60×30px, a unit of 20×18px and a badge of 40×14px.
                        // Above gives a width of max(80, 40) = 80 and a height of 14 + 30 = 44;
                        // beside gives a width of 80 + 40 = 120 and a height of max(30, 14) = 30.
                        val contentWidth = when {
                            badgePlaceable == null -> rowWidth
                            badgeAbove -> maxOf(rowWidth, badgePlaceable.width)
                            else -> rowWidth + badgePlaceable.width
                        }
                        val contentHeight = when {
                            badgePlaceable == null -> rowHeight
                            badgeAbove -> badgePlaceable.height + rowHeight
                            else -> maxOf(rowHeight, badgePlaceable.height)
                        }
                        // With a bounded width the layout takes the whole cell, so the centring
                        // below uses the cell width rather than the content width.
                        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else contentWidth
                        val height = contentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
                        layout(width, height) {
                            // The badge is centred at the top; the value/unit row is centred
                            // beneath it, each piece bottom-aligned within rowHeight.
                            if (badgeAbove) {
                                badgePlaceable!!.placeRelative((width - badgePlaceable.width) / 2, 0)
                                val rowTop = badgePlaceable.height
                                val rowStart = (width - rowWidth) / 2
                                valuePlaceable.placeRelative(rowStart, rowTop + rowHeight - valuePlaceable.height)
                                unitPlaceable.placeRelative(
                                    rowStart + valuePlaceable.width,
                                    rowTop + rowHeight - unitPlaceable.height,
                                )
                            } else {
                                // The whole group (value, unit and a trailing badge) is centred as
                                // one block.
                                val start = (width - contentWidth) / 2
                                // Bottoms line up with contentHeight, so when a badge is taller
                                // than the row, the row sinks to the bottom.
                                valuePlaceable.placeRelative(start, contentHeight - valuePlaceable.height)
                                unitPlaceable.placeRelative(
                                    start + valuePlaceable.width,
                                    contentHeight - unitPlaceable.height,
                                )
                                // The trailing badge is centred vertically against the content
                                // height and starts right after the unit.
                                badgePlaceable?.placeRelative(
                                    start + rowWidth,
                                    (contentHeight - badgePlaceable.height) / 2,
                                )
                            }
                        }
                    }
                },
            )
        }
        // The label sits under the value block, with 3dp spacing from the Column.
        Text(
            label,
            style = OverviewTextStyle,
            color = fieldLabel,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/**
 * Fixed 36dp separator between metrics. Its height does not follow the row's height.
 */
@Composable
private fun DashDivider() {
    Box(Modifier.width(1.dp).height(36.dp).background(border))
}

/**
 * Tile that fills its row's height, with an icon badge, a title of up to two lines and a one-line
 * subtitle. The caller supplies width through modifier, which the growth summary card uses for two
 * equal tiles.
 */
@Composable
private fun GrowthShortcut(
    title: String,
    subtitle: String,
    symbol: String,
    tint: Color,
    id: String,
    modifier: Modifier,
    click: () -> Unit
) {
    BoxWithConstraints(
        modifier
            .fillMaxHeight()
            .testTag("overview.action.$id")
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(0.08f))
            .border(1.dp, tint.copy(0.18f), RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center
    ) {
        // Smaller icon when the tile is narrow and the font is scaled up.
        val iconSize = if (maxWidth < 155.dp && LocalDensity.current.fontScale > 1.1f) 28.dp else 36.dp
        Row(
            Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(iconSize).background(tint.copy(0.12f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The glyph is 64% of its badge: 36dp gives 23.04dp and 28dp gives 17.92dp.
                OverviewIcon(symbol, iconSize * 0.64f, tint)
            }
            // weight(1f, fill = false) lets the text column shrink to the space left after the
            // icon but never stretch, so the content stays centred in the tile.
            Column(
                Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title,
                    color = ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    style = OverviewTextStyle
                )
                Text(
                    subtitle,
                    color = fieldLabel,
                    fontSize = 10.sp,
                    maxLines = 1,
                    style = OverviewTextStyle
                )
            }
        }
    }
}

/**
 * Fifth overview card, built separately with a warm fill instead of DashboardCard's gradient. Its
 * wording, button label and button colours switch on whether count is zero. Unlike DashboardCard,
 * the height arrives as a Dp.
 */
@Composable
private fun PendingOverviewCard(
    height: Dp,
    count: Int,
    click: () -> Unit,
) {
    // The shadow is given the same colour as the card fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("overview.card.pending")
            .questShadow(23.dp, 16.dp, 6.dp, color = Color(0xFFFFF6E9))
            .clip(RoundedCornerShape(23.dp))
            .background(Color(0xFFFFF6E9))
            .border(1.dp, RewardOrange.copy(alpha = 0.35f), RoundedCornerShape(23.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DashboardTitle(tr("待审核任务", "Pending reviews"), "checkmark.seal", RewardOrange, pending = true)
            Text(
                text = buildAnnotatedString {
                    // Example: count 3 gives "Waiting: 3 tasks to review", with "3 tasks" in bold
                    // orange; zero gives a single plain sentence.
                    if (count == 0) {
                        append(tr("目前没有任务需要审核", "No tasks awaiting review"))
                    } else {
                        append(tr("孩子有 ", "Waiting: "))
                        pushStyle(SpanStyle(color = RewardOrange, fontWeight = FontWeight.ExtraBold))
                        append(tr("$count 项任务", "$count tasks"))
                        pop()
                        append(tr("等你审核", " to review"))
                    }
                },
                color = FieldLabel,
                fontSize = 11.5.sp,
                maxLines = 2,
                style = OverviewTextStyle,
            )
        }
        // The outer 110×48dp box is the touch target; the visible button inside is only at least
        // 35dp tall.
        Box(
            modifier = Modifier
                .width(110.dp)
                .height(48.dp)
                .testTag("overview.action.pending")
                .clickable(role = Role.Button, onClick = click),
            contentAlignment = Alignment.Center,
        ) {
            // A filled orange button with white text shows when there is work to review; with
            // nothing pending, it is an outlined pill on the sheet surface with orange text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 35.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (count == 0) SheetSurface else RewardOrange)
                    .border(1.dp, RewardOrange.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when {
                        count == 0 -> tr("查看记录", "View history")
                        else -> tr("立即审核", "Review now")
                    },
                    color = if (count == 0) RewardOrange else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = OverviewTextStyle,
                )
            }
        }
    }
}

// Body of the overview screen: lays out the five dashboard cards, or a notice when they do not fit.
@Composable
private fun BoxWithConstraintsScope.OverviewContent(
    state: ParentState,
    childId: String,
    pendingItems: List<*>,
    onOpenPending: () -> Unit,
    onNavigate: (String) -> Unit,
    showTodayDetails: MutableState<Boolean>,
    completedToday: Int,
    totalToday: Int,
    weekCount: Int,
    monthCount: Int,
    todayGrowth: JSONObject?,
    dailyGoal: Int?,
    showWeeklyRewards: MutableState<Boolean>,
    showRewards: MutableState<Boolean>,
    showArchive: MutableState<Boolean>,
) {
    // OverviewGeometry turns the available dp size and the font scale into everything below:
    // whether it fits, paddings, the gap, the compact-action choice and five card heights, indexed
    // in a fixed order (today, growth progress, entertainment, growth summary, pending).
    val geometry = OverviewGeometry.resolve(maxWidth.value, maxHeight.value, LocalDensity.current.fontScale)
    // When the cards cannot fit, only the notice is shown and the function returns, so none of the
    // cards or the session timer below is composed.
    if (!geometry.fits) {
        Section(
            tr("当前显示空间不足", "More display space is needed"),
            tr(
                "请减小系统显示大小或字体，以完整查看总览。当前配置无法无损容纳五张卡片。",
                "Reduce the system display or font size to show all five overview cards without clipping.",
            ),
        ) {}
        return
    }
    // The test tag carries the geometry's density label, so tests can check which layout was
    // chosen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("overview.layout." + geometry.density)
            .padding(horizontal = geometry.horizontalPadding.dp, vertical = geometry.verticalPadding.dp),
        verticalArrangement = Arrangement.spacedBy(geometry.gap.dp),
    ) {
        // In compact mode the today action goes into the card header; otherwise TodayCardBody
        // checks the same flag and draws a full-width entry, so the action appears exactly once.
        val todayAction: (@Composable () -> Unit)? = if (geometry.compactActions) {
            {
                CompactDashboardEntry(tr("今日任务详情", "Task details"), WeekBlue, "today") {
                    showTodayDetails.value = true
                }
            }
        } else {
            null
        }
        DashboardCard(
            tr("今日完成情况", "Today's tasks"),
            "checklist",
            geometry.cards[0],
            "today",
            trailing = todayAction,
        ) {
            TodayCardBody(geometry, completedToday, totalToday, showTodayDetails)
        }

        DashboardCard(
            tr("成长进度", "Growth progress"),
            "leaf",
            geometry.cards[1],
            "growthProgress",
            endColor = Color(0xFFF8FCF7),
        ) {
            GrowthProgressBody(weekCount, state, childId, monthCount, todayGrowth, dailyGoal)
        }

        // refreshTick is bumped only by the session timer; its only job is to invalidate the
        // remembered "now" below.
        var refreshTick by remember { mutableIntStateOf(0) }
        // End times of this child's running, unpaused mainland-China entertainment sessions.
        val sessionEnds = state.snapshot
            ?.optJSONObject("domainEntities")
            ?.rows("entertainmentSessions")
            ?.filter { session ->
                session.s("childId") == childId &&
                    session.s("familyId") == state.family?.s("familyId") &&
                    session.s("serviceRegion") == "mainlandChina" &&
                    session.s("status") == "RUNNING" &&
                    session.s("conflictSessionId").isEmpty() &&
                    session.s("pausedAt").isEmpty() &&
                    session.s("endedAt").isEmpty()
            }
            ?.mapNotNull { session ->
                runCatching {
                    // A startedAt that fails to parse drops that session through runCatching. A
                    // negative duration is clamped to 0, so the end equals the start.
                    Instant.parse(session.s("startedAt"))
                        .plusSeconds(session.optLong("durationSeconds").coerceAtLeast(0L))
                }.getOrNull()
            }
            ?: emptyList()
        // Ends are compared as a list of Instants, so a recomposition that produces the same ends
        // does not restart the timer. Ends are handled in time order. Example: ends in 5 and 12
        // minutes give a 5-minute sleep and a tick, then about 7 more minutes and a second tick.
        // Ends already in the past cause no tick.
        LaunchedEffect(childId, state.lastSyncedAt, sessionEnds) {
            // Refresh the usage snapshot whenever a running session's time runs out.
            sessionEnds.sorted().forEach { end ->
                val waitMillis = Duration.between(Instant.now(), end).toMillis()
                if (waitMillis > 0) {
                    delay(waitMillis)
                    refreshTick++
                }
            }
        }
        // Between ticks, syncs and child changes, recompositions reuse the same instant, so usage
        // and status stay stable.
        val now = remember(refreshTick, state.lastSyncedAt, childId) { Instant.now() }
        // Usage and status are both evaluated at the same instant, so the two metrics cannot
        // disagree about the current moment.
        val usage = parentWalletUsage(state, childId, now)
        val status = parentEntertainmentStatus(state, childId, now)
        // A null status gives a null label, and the used metric then shows no badge.
        val statusLabel = when (status) {
            ParentEntertainmentStatus.NOT_STARTED -> tr("未开始", "Not started")
            ParentEntertainmentStatus.RUNNING -> tr("已开始", "Started")
            ParentEntertainmentStatus.PAUSED -> tr("已暂停", "Paused")
            ParentEntertainmentStatus.ENDED -> tr("已结束", "Ended")
            null -> null
        }
        // This orange colours both the used-minutes value and the PAUSED badge.
        val pausedColor = Color(0xFFE89136)
        val statusColor = when (status) {
            ParentEntertainmentStatus.RUNNING -> SheetGreen
            ParentEntertainmentStatus.PAUSED -> pausedColor
            else -> Color(0xFF858585)
        }
        // Same compact/full split as the today action; EntertainmentCardBody draws the full entry
        // when this is null.
        val weeklyAction: (@Composable () -> Unit)? = if (geometry.compactActions) {
            {
                CompactDashboardEntry(tr("本周任务奖励", "Weekly rewards"), RewardOrange, "weekly") {
                    showWeeklyRewards.value = true
                }
            }
        } else {
            null
        }
        // Positional arguments after the id are the tint, the gradient end colour and the trailing
        // slot.
        DashboardCard(
            tr("娱乐时间", "Entertainment time"),
            "gamecontroller",
            geometry.cards[2],
            "wallet",
            RewardOrange,
            Color(0xFFFFFAF3),
            weeklyAction,
        ) {
            EntertainmentCardBody(geometry, usage, onNavigate, pausedColor, statusLabel, statusColor, showWeeklyRewards)
        }

        DashboardCard(
            tr("成长概览", "Growth overview"),
            "star",
            geometry.cards[3],
            "growthSummary",
        ) {
            // weight(1f) gives the tiles all the card height left under the header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                val rewardsTitle = tr("待兑现奖励", "Rewards to fulfill")
                // Counts this child's reward records that are unlocked but not yet fulfilled; two
                // such records give the subtitle "2 pending".
                val pendingRewards = state.rewardRecords.count { record ->
                    record.s("childId") == childId && record.s("status") == "UNLOCKED_PENDING_FULFILLMENT"
                }
                GrowthShortcut(
                    rewardsTitle,
                    "$pendingRewards " + tr("项待处理", "pending"),
                    "gift",
                    RewardOrange,
                    "rewards",
                    Modifier.weight(1f),
                ) {
                    showRewards.value = true
                }
                GrowthShortcut(
                    tr("成长档案", "Growth archive"),
                    tr("查看成长记录", "View records"),
                    "calendar",
                    Green,
                    "archive",
                    Modifier.weight(1f),
                ) {
                    showArchive.value = true
                }
            }
        }

        // pendingItems has already been filtered to this child by Overview. With nothing pending,
        // the button's "View history" path goes to the review route instead of the pending
        // handler.
        PendingOverviewCard(geometry.cards[4].dp, pendingItems.size) {
            if (pendingItems.isNotEmpty()) {
                onOpenPending()
            } else {
                onNavigate("review")
            }
        }
    }
}

// Builds the overview's progress card and growth card.
@Composable
private fun ColumnScope.TodayCardBody(
    geometry: OverviewGeometry,
    completed: Int,
    total: Int,
    showTodayTasks: MutableState<Boolean>
) {
    // Three metrics split by dividers fill the card height left under the header.
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f), 
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DashMetric(completed.toString(), tr("已完成", "Completed"), id = "completed")
        DashDivider()
        // The remaining count is clamped at 0, so a completed count larger than the total shows 0
        // rather than a negative number.
        DashMetric((total - completed).coerceAtLeast(0).toString(), tr("待完成", "Remaining"), rewardOrange, id = "remaining")
        DashDivider()
        // The percentage is cut down, not rounded: 2 of 3 gives 66.66…, shown as "66%". A total of
        // 0 shows "0%" instead of dividing by zero.
        DashMetric(if (total == 0) "0%" else "${(completed * 100.0 / total).toInt()}%", tr("完成率", "Complete"), id = "completionRate")
    }
    // The same compactActions flag that OverviewContent uses decides between this full entry and
    // the header pill.
    if (!geometry.compactActions) {
        // The click lambda is remembered without keys; it captures the MutableState object, which
        // is itself remembered per child.
        DashboardEntry(
            tr("查看今日任务详情", "View today's task details"),
            "list.bullet.rectangle",
            weekBlue,
            id = "today",
            click = remember { { showTodayTasks.value = true } })
    }
}

@Composable
private fun ColumnScope.GrowthProgressBody(weeklyCount: Int, state: ParentState, childId: String, monthlyCount: Int, todayGrowth: JSONObject?, dailyGoal: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f), 
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shown as "count/goal", for example "3/5"; a missing goal shows a dash, as in "3/—".
        val weeklyGoal = periodGoal(state, childId, "WEEKLY")
        DashMetric("$weeklyCount/${weeklyGoal ?: "—"}", tr("本周成长日", "This week"), id = "weeklyGrowth")
        DashDivider()
        val monthlyGoal = periodGoal(state, childId, "MONTHLY")
        DashMetric("$monthlyCount/${monthlyGoal ?: "—"}", tr("本月成长日", "This month"), weekBlue, id = "monthlyGrowth")
        DashDivider()
        // Whole minutes by integer division: 150 seconds gives 2. With no record for today, the
        // value is 0.
        val earnedMinutes = todayGrowth?.optInt("earnedSeconds")?.div(60) ?: 0
        val growth = todayGrowthPresentation(earnedMinutes, dailyGoal)
        // The "Reached" badge, when present, is centred above the minutes so the number keeps its
        // full cell width.
        DashMetric(
            growth.value,
            tr("今日成长进度", "Today"),
            rewardOrange,
            unit = tr("分", "m"),
            badge = if (growth.achieved) tr("已达成", "Reached") else null,
            badgeTint = green,
            centeredAbove = true,
            id = "todayGrowth"
        )
    }
}

@Composable private fun ColumnScope.EntertainmentCardBody(
    geometry: OverviewGeometry,
    usage: ParentWalletUsage?,
    onNavigate: (String) -> Unit,
    usedColor: Color,
    statusLabel: String?,
    statusColor: Color,
    showWeeklyRewards: MutableState<Boolean>
) {
    // Missing usage shows a dash in both metrics instead of a number.
    Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
        DashMetric(
            usage?.availableMinutes?.toString() ?: "—",
            tr("今日可娱乐", "Available today"),
            sheetGreen,
            tr("分", "m"),
            id = "available",
            onClick = { onNavigate("entertainment") }
        )
        DashDivider()
        // Only the used metric carries the status label and colour. Both metrics open the same
        // "entertainment" route.
        DashMetric(
            usage?.todayUsedMinutes?.toString() ?: "—",
            tr("今日已娱乐", "Used today"),
            usedColor,
            tr("分", "m"),
            statusLabel,
            statusColor,
            id = "used",
            onClick = { onNavigate("entertainment") }
        )
    }
    // The weekly rewards entry is hidden in the compact action layout.
    if (!geometry.compactActions) {
        // Tapping only sets the flag. Whoever holds showWeeklyRewards shows the sheet.
        DashboardEntry(
            tr("本周任务奖励", "Weekly task rewards"), "gift",
            rewardOrange, "weekly",
            click = { showWeeklyRewards.value = true }
        )
    }
}

// Overview tab: the dashboard cards of the selected child and the sheets they open.
@Composable
fun Overview(
    state: ParentState,
    childId: String?,
    onNavigate: (String) -> Unit,
    onAddChild: () -> Unit,
    repository: ParentRepository,
    launch: (suspend () -> Unit) -> Unit,
    onOpenPending: () -> Unit,
    onFulfill: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the child, so switching child closes every open sheet.
    val showTodayDetails = remember(childId) { mutableStateOf(false) }
    val showWeeklyRewards = remember(childId) { mutableStateOf(false) }
    val showRewards = remember(childId) { mutableStateOf(false) }
    val showArchive = remember(childId) { mutableStateOf(false) }
    // The sheet flags are created before this early return, so the same state calls happen whether
    // or not a child is selected.
    if (childId == null) {
        // Without a child there is nothing to summarise, so the tab offers adding one.
        Column(modifier.padding(horizontal = 15.dp, vertical = 8.dp)) {
            Section(tr("还没有孩子", "No child yet"), tr("添加孩子后即可查看总览。", "Add a child to see the overview.")) {
                Primary(tr("添加孩子", "Add child"), state.canWrite, onAddChild)
            }
        }
        return
    }
    // The date is read once per composition and shared by every count below.
    val today = LocalDate.now()
    // Today's completed count and total both come from these rows; a row counts as done only when
    // its status is exactly "COMPLETED".
    val todayRows = overviewTodayRows(state, childId, today)
    // Achieved growth days of this child, one per date key; ISO date keys compare as strings.
    val achieved = state.growthDays
        .filter { it.s("childId") == childId && it.isNull("deletedAt") && it.optBoolean("achieved") }
        .distinctBy { it.s("dateKey") }
    // Both bounds are ISO date strings. The upper bound of today leaves out days keyed later than
    // today; the lower bounds are the week's Monday and the month's first day.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
    val monthStart = today.withDayOfMonth(1).toString()
    val weekCount = achieved.count { it.s("dateKey") >= weekStart && it.s("dateKey") <= today.toString() }
    val monthCount = achieved.count { it.s("dateKey") >= monthStart && it.s("dateKey") <= today.toString() }
    // Today's growth record carries the seconds earned so far.
    val todayGrowth = state.growthDays.firstOrNull { it.s("childId") == childId && it.s("dateKey") == today.toString() }
    // BoxWithConstraints supplies the maxWidth and maxHeight that OverviewContent feeds to
    // OverviewGeometry.
    BoxWithConstraints(modifier.testTag("overview.root")) {
        OverviewContent(
            state,
            childId,
            state.pendingReviews.filter { it.s("childId") == childId },
            onOpenPending,
            onNavigate,
            showTodayDetails,
            todayRows.count { it.status == "COMPLETED" },
            todayRows.size,
            weekCount,
            monthCount,
            todayGrowth,
            effectiveGoal(state, childId, "DAILY_MINUTES"),
            showWeeklyRewards,
            showRewards,
            showArchive,
        )
    }
    // RetainedModal receives Unit while the flag is set and null otherwise. Each sheet's dismiss
    // callback clears its own flag.
    RetainedModal(if (showTodayDetails.value) Unit else null) {
        TodayTasksSheet(state, childId, { showTodayDetails.value = false }, repository, launch)
    }
    // Setting a missing weekly reward happens on the growth tab.
    RetainedModal(if (showWeeklyRewards.value) Unit else null) {
        // The trailing lambda leaves the sheet for the growth route.
        WeeklyTasksSheet(state, childId, { showWeeklyRewards.value = false }) { onNavigate("growth") }
    }
    RetainedModal(if (showRewards.value) Unit else null) {
        // Fulfilling a reward is handed to the caller's onFulfill with the record's JSONObject.
        RewardRecordsSheet(state, childId, repository, { showRewards.value = false }, onFulfill)
    }
    RetainedModal(if (showArchive.value) Unit else null) {
        PageSheet(tr("成长档案", "Growth archive"), { showArchive.value = false }, tr("关闭", "Close"), true) {
            Archive(state, childId, repository, launch)
        }
    }
}

// One of the three equal metrics of the archive profile card: a bold value over a small label.
@Composable
fun StageTripletMetric(value: String, label: String, modifier: Modifier = Modifier) {
    // Width comes only from the caller's modifier. The background is applied before the padding,
    // so the green fills the padded area too.
    Column(
        modifier.background(SoftGreen, RoundedCornerShape(12.dp)).padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value and label are both kept to one line, so long text is cut off rather than
        // growing the tile.
        Text(value, color = green, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = OverviewTextStyle)
        Text(label, color = muted, fontSize = 11.sp, maxLines = 1, style = OverviewTextStyle)
    }
}
