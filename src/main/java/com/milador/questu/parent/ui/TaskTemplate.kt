package com.milador.questu.parent.ui

/**
 * Private at top level, so only code in this file can create templates.
 */
private data class TaskTemplate(
    val zh: String,
    val en: String,
    val icon: String,
    val minutes: Int,
    val manual: Boolean,
    val requirement: String,
    val photo: Boolean,
    val video: Boolean,
    val audio: Boolean,
)
