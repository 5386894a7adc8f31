/*
 * Wraps a TIMPush error code as an exception that exposes the code.
 */
package com.milador.questu.parent.push

internal class PushSdkException(val code: Int) : IllegalStateException("TIMPush error $code")
