/*
 * Disconnects the wrapped HTTP connection whenever invoked, ignoring the cause passed in.
 */
package com.milador.questu.parent.data

import java.net.HttpURLConnection

internal class DisconnectOnCancel(private val connection: HttpURLConnection) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = connection.disconnect()
}
