package com.milador.questu.parent.ui

/** A growth highlight with bilingual title and detail texts. */
internal data class GrowthHighlight(val id: String, val category: String, val labelZh: String, val labelEn: String, val noteZh: String, val noteEn: String, val priority: Int, val achievedAt: String = "")
