/*
 * Throws the given error unchanged from a suspending function, so it never returns normally.
 */
package com.milador.questu.parent.ui

suspend fun rethrowAction(error: Throwable) {
    throw error
}
