/*
 * Describes a published Android build: version code, download URL, size, SHA-256, certificate,
 * minimum SDK, notes and json.
 */
package com.milador.questu.parent.update

data class AndroidRelease(
    val code: Long,
    val name: String,
    val applicationId: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val certificate: String,
    val minSdk: Int,
    val notes: String?,
    val json: String,
)
