package com.milador.questu.parent.ui

import org.json.JSONObject

/** Reward slot for one weekly or monthly period: its label, title, state and the matching plan and record. */
internal data class GrowthRewardSlot(
    val period: String,
    val next: Boolean,
    val label: String,
    val title: String,
    val kind: GrowthRewardKind,
    val plan: JSONObject?,
    val record: JSONObject?,
)
