package com.milador.questu.parent.update

/**
 * Decides from the stored times (milliseconds, 0 when never) whether an automatic check may run
 * and whether a release may be offered: an automatic check at most once a day after a success, a
 * retry one hour after a failure, and a dismissed release offered again after three days. A manual
 * check always runs.
 */
class UpdateSchedule(
    val lastSuccessfulCheckAt: Long,
    val lastFailedCheckAt: Long,
    val dismissedCode: Long,
    val dismissedAt: Long,
) {
    fun canCheck(now: Long, manual: Boolean): Boolean =
        manual || (now - lastSuccessfulCheckAt >= CHECK_INTERVAL && now - lastFailedCheckAt >= RETRY_INTERVAL)

    // Only the idle overview prompts; a newer code than the dismissed one prompts at once.
    fun canPrompt(code: Long, now: Long, idle: Boolean): Boolean =
        idle && (code != dismissedCode || now - dismissedAt >= DISMISS_INTERVAL)

    private companion object {
        const val CHECK_INTERVAL = 24 * 60 * 60 * 1000L
        const val RETRY_INTERVAL = 60 * 60 * 1000L
        const val DISMISS_INTERVAL = 3 * 24 * 60 * 60 * 1000L
    }
}
