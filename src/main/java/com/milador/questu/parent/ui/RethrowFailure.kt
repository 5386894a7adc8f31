/*
 * Private suspend helper that rethrows the given failure and so never returns normally.
 */
package com.milador.questu.parent.ui

private suspend fun rethrowFailure(failure: Throwable): Nothing = throw failure
