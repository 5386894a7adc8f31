/*
 * Suspending ParentRepository extension that calls consumeForegroundDemand once, suspending until
 * that call returns.
 */
package com.milador.questu.parent.data

internal suspend fun ParentRepository.consumeForegroundDemandLoop() {
    consumeForegroundDemand()
}
