package com.milador.questu.parent

import java.net.HttpURLConnection
import kotlin.random.Random
import stubs.backend.BackendStub

/**
 * Starts the backend stand-in (stubs/backend) once for the test JVM. The JDK's HttpURLConnection, which the app
 * uses under Robolectric, refuses PATCH while Android's accepts it; the app sends PATCH, so PATCH is let through.
 */
object TestBackend {
    fun start(): BackendStub {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        return BackendStub.start()
    }

    /** A mainland mobile number no other test uses. */
    fun newPhone(): String = "139" + Random.nextInt(10_000_000, 99_999_999)

    /** The latest code the stand-in wrote to its log for [identifier], as a person would read it there. */
    fun code(identifier: String): String = BackendStub.latestCode(identifier) ?: error("no code for $identifier in the log")
}
