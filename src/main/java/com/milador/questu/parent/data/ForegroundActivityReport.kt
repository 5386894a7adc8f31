/*
 * Suspending ParentRepository extension that calls reportForegroundActivity once and returns when
 * it finishes.
 */
package com.milador.questu.parent.data

internal suspend fun ParentRepository.reportForegroundActivityLoop() {
    reportForegroundActivity()
}
