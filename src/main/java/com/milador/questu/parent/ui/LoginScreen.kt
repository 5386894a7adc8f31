/*
 * Draws the decorative top banner of a login screen as one stateless composable. It layers a
 * clipped gradient card, a canvas of circles that run past the edges, a two-line headline and a
 * tilted badge. Everything sits in a Box, so children paint in source order and each later one
 * covers the earlier ones. Text comes from tr with a Chinese and an English string. Every size is
 * fixed except the banner height.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Height is the only parameter. The badge box reaches 12dp plus 127dp, or 139dp, from the top, so
 * a height under 139dp cuts its lower part off at the clip. The lower circle is placed from
 * size.height, so it follows any height.
 */
@Composable
fun LoginBanner(height: Dp = 156.dp) {
    // The light banner: a diagonal green-to-cream gradient card with decorative circles, the
    // tagline and headline, and a badge on the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .questShadow(26.dp, 16.dp, 6.dp, backgroundColor = Color(0xFFF0F7EB))
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFFE8F5E7), Color(0xFFF0F7EB), Color(0xFFFCF2E3))),
            )
            .border(1.dp, Color(0xFFDFE9D9), RoundedCornerShape(26.dp)),
    ) {
        // Two soft decorative circles for depth.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This circle is centred 75dp in from the right edge and 32dp down, with a 120dp
            // radius. It runs from 88dp above the top down to 152dp, and 45dp past the right edge.
            // The outer clip, which comes before the background in the chain, trims it to the
            // rounded card.
            drawCircle(
                color = Color(0xFFD1EAC8),
                radius = 120.dp.toPx(),
                center = Offset(size.width - 75.dp.toPx(), 32.dp.toPx()),
            )
            // Its centre sits 12dp below the bottom edge, so with an 80dp radius only a cap up to
            // 68dp high shows, running from 45dp left of the card to 115dp in.
            drawCircle(
                color = Color(0xFFF8E7BC),
                radius = 80.dp.toPx(),
                center = Offset(35.dp.toPx(), size.height + 12.dp.toPx()),
            )
        }

        // Tagline and headline; the closing words are in a brighter green.
        Column(
            modifier = Modifier.padding(start = 17.dp, top = 23.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The Column's spacedBy(9dp) is the only gap between this tagline and the headline
            // below.
            Text(
                tr("责任 · 自由 · 成长", "RESPONSIBILITY · FREEDOM · GROWTH"),
                fontSize = 10.sp,
                color = Color(0xFF38985D),
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            // This Column has no spacing of its own, so the 29sp line height alone separates the
            // two headline lines.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Negative letter spacing tightens the 23sp headline. The two Texts that follow
                // repeat the same size, weight, spacing and line height, so all three pieces
                // match.
                Text(
                    tr("每一次努力，", "Every effort"),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    color = ink,
                    letterSpacing = (-0.8).sp,
                    lineHeight = 29.sp,
                )
                // The second line is split into two Texts so the closing words can take their own
                // color. Top alignment keeps both parts level because they share the same font
                // metrics.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The English connector keeps a trailing space before the highlighted words.
                    Text(
                        tr("都值得", "deserves "),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = ink,
                        letterSpacing = (-0.8).sp,
                        lineHeight = 29.sp,
                    )
                    Text(
                        tr("被看见。", "to be seen."),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1B9E58),
                        letterSpacing = (-0.8).sp,
                        lineHeight = 29.sp,
                    )
                }
            }
        }

        // Badge: a tilted "report" card with a shadow, the green disc at its top-right, and
        // a small tilted tag at its bottom-right.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 10.dp)
                .size(105.dp, 127.dp),
        ) {
            // The tilted card face (paper, hairline, soft shadow).
            Column(
                modifier = Modifier
                    .offset(0.dp, 35.dp)
                    .size(90.dp, 72.dp)
                    .rotate(-7.0f)
                    .questShadow(
                        11.dp,
                        22.dp,
                        12.dp,
                        Color(0xFF486542).copy(alpha = 0.137f),
                        sheetSurface,
                    )
                    .clip(RoundedCornerShape(11.dp))
                    .background(sheetSurface)
                    .border(1.dp, Color(0xFFD9E6D6), RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The card is rotated before its shadow, clip and border, so all of them tilt
                // together by 7 degrees counter-clockwise. Its content totals 43dp: four 5dp bars,
                // the track's 2dp pad and three 7dp gaps. That fits within 54dp, which is the 72dp
                // card less 9dp of padding at top and bottom. This first line fills the 66dp inner
                // width, which is 90dp minus 12dp on each side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color(0xFFE2ECDF), CircleShape),
                )
                // A fixed 40dp rather than a fraction, so this line does not scale with the card.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(5.dp)
                        .background(Color(0xFFE2ECDF), CircleShape),
                )
                // At 30dp this is the shortest line, colored apart from the two above it.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(5.dp)
                        .background(Color(0xFFF8DEA5), CircleShape),
                )
                // The progress bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp)
                        .height(5.dp)
                        .background(Color(0xFFE9F0E7), CircleShape),
                ) {
                    // Fills 65% of the track, about 43dp of 66dp, drawn over the track's own
                    // background. The track's padding comes before its height, so its 2dp gap adds
                    // to the 7dp spacing above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.65f)
                            .height(5.dp)
                            .background(sheetGreen, CircleShape),
                    )
                }
            }

            // The green disc at the badge's top-right, with its own shadow.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(3.dp, 25.dp)
                    .size(40.dp)
                    .questShadow(
                        20.dp,
                        15.dp,
                        7.dp,
                        Color(0xFF23814B).copy(alpha = 0.19f),
                        Color(0xFFECF7EA),
                    )
                    .background(Color(0xFFECF7EA), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A 32dp disc inside the 40dp one leaves a 4dp ring of the outer fill. The outer
                // disc sits at TopEnd, offset 3dp right and 25dp down, so it spans 68dp to 108dp
                // across the 105dp badge. It therefore overhangs the badge by 3dp and covers the
                // card's right edge from 68dp to 90dp, because it is a later child.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(sheetGreen, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 23dp white icon, centred in the 32dp disc by that Box's contentAlignment.
                    QuestIcon(
                        name = "checkmark",
                        size = 23.dp,
                        tint = Color.White,
                    )
                }
            }

            // A small tilted tag with a sparkle, at the badge's bottom-right.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(6.dp, (-3).dp)
                    .size(66.dp, 31.dp)
                    .rotate(5.0f)
                    .questShadow(
                        8.dp,
                        18.dp,
                        7.dp,
                        Color(0xFF466F49).copy(alpha = 0.12f),
                        Color(0xFFFFFDF5),
                    )
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFFDF5))
                    .border(1.dp, Color(0xFFE6E6D7), RoundedCornerShape(8.dp)),
            ) {
                // The tag sits at BottomEnd, offset 6dp right and 3dp up, so it spans 45dp to
                // 111dp across and 93dp to 124dp down. That overlaps the card's lower edge at
                // 107dp and sticks out 6dp past the badge. The Center arrangement centres the
                // sparkle, gap and bar as one group.
                Text(
                    "✦",
                    fontSize = 13.sp,
                    color = Color(0xFFD9AA42),
                    fontWeight = FontWeight.Bold,
                )
                // The 13sp glyph, this 8dp gap and the 26dp bar together stay narrower than the
                // 66dp tag, leaving margin on both sides.
                Spacer(modifier = Modifier.width(8.dp))
                // A 4dp pill drawn in the same sheetGreen as the progress fill.
                Box(
                    modifier = Modifier
                        .size(26.dp, 4.dp)
                        .background(sheetGreen, CircleShape),
                )
            }
        }
    }
}
