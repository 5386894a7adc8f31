/*
 * Chooses card heights, gap and padding for a stack of five overview cards from the available
 * width, height and font scale. resolve tries the Max, Pro, Compact and Short tiers in that order
 * and returns the first whose totalHeight fits. In two cases it blends linearly toward the roomier
 * set, using the spare height.
 */
package com.milador.questu.parent.ui

data class OverviewGeometry(
  val density: OverviewDensity,
  val cards: List<Float>,
  val gap: Float,
  val horizontalPadding: Float = 15f,
  val verticalPadding: Float = 8f,
  val compactActions: Boolean,
  val fits: Boolean,
) {
  /**
   * There are four gaps between five cards, plus padding above and below; Max at font scale 1
   * gives 580 + 36 + 16 = 632.
   */
  val totalHeight: Float
    get() = cards.sum() + gap * 4 + verticalPadding * 2

  companion object {
    fun resolve(width: Float, height: Float, fontScale: Float = 1f): OverviewGeometry {
      // Font scales at or below 1 add nothing; at 1.3 the card at index 3 gains 16.8 and the one
      // at index 4 gains 12.
      val scale = (fontScale - 1f).coerceAtLeast(0f)
      val activityExtra = scale * 56f
      val recentExtra = scale * 40f

      fun candidate(
        density: OverviewDensity,
        baseline: List<Float>,
        gap: Float,
        compact: Boolean,
        vertical: Float = 8f,
      ): OverviewGeometry {
        val cards = baseline.mapIndexed { index, base ->
          val scaleExtra = when (index) {
            3 -> activityExtra
            4 -> recentExtra
            else -> if (compact) 54f * scale else if (index == 0 || index == 2) 80f * scale else 46f * scale
          }
          base + scaleExtra
        }
        return OverviewGeometry(density, cards, gap, verticalPadding = vertical, compactActions = compact, fits = true)
      }

      val max = candidate(OverviewDensity.Max, listOf(143f, 111f, 143f, 103f, 80f), 9f, compact = false)
      if (width > 410f && max.totalHeight <= height) return max

      if (width >= 360f) {
        val pro = candidate(OverviewDensity.Pro, listOf(143f, 109f, 143f, 103f, 80f), 9f, compact = false)
        if (pro.totalHeight <= height) return pro
        val tight = candidate(OverviewDensity.Pro, listOf(137f, 105f, 137f, 99f, 76f), 8f, compact = false)
        if (tight.totalHeight <= height) {
          // At scale 1 the tight set totals 602 and full Pro totals 630, so a height of 616 gives
          // factor 0.5, cards halfway between the two sets and a gap of 8.5.
          val factor = ((height - tight.totalHeight) / (pro.totalHeight - tight.totalHeight)).coerceIn(0f, 1f)
          val interpolated = tight.cards.zip(pro.cards) { start, end -> start + (end - start) * factor }
          return tight.copy(cards = interpolated, gap = 8f + factor)
        }
      }

      val compact = candidate(OverviewDensity.Compact, listOf(111f, 111f, 111f, 103f, 80f), 9f, compact = true)
      if (compact.totalHeight <= height) return compact
      val short = candidate(
        OverviewDensity.Short,
        listOf(103f, 103f, 103f, 103f, 76f),
        6f,
        compact = true,
        vertical = 6f,
      )
      if (short.totalHeight <= height) {
        // At scale 1 Short totals 524 and Compact totals 568, so a height of 546 gives factor 0.5,
        // a gap of 7.5 and padding of 7.
        val factor = ((height - short.totalHeight) / (compact.totalHeight - short.totalHeight)).coerceIn(0f, 1f)
        val interpolated = short.cards.zip(compact.cards) { start, end -> start + (end - start) * factor }
        return short.copy(
          cards = interpolated,
          gap = 6f + 3f * factor,
          verticalPadding = 6f + 2f * factor,
        )
      }
      // Nothing fits, so the unblended Short set is returned with fits set to false.
      return short.copy(fits = false)
    }
  }
}
