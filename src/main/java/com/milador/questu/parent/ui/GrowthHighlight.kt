package com.milador.questu.parent.ui

/** A growth highlight with bilingual title and detail texts. */
internal data class GrowthHighlight(val id: String, val category: String, val zh: String, val en: String, val zhDetail: String, val enDetail: String, val priority: Int, val achievedAt: String = "")
