package com.milador.questu.parent

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.milador.questu.parent.data.ParentRepository
import java.net.HttpURLConnection
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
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

    class Family(val phone: String, val familyId: String, val childIds: List<String>, val repository: ParentRepository)

    /**
     * Through the app's own repository (as the entry pages do): signs a new parent in with a code from the log,
     * creates a family, binds this phone, adds [children] and finishes onboarding. The session stays stored on
     * the device, so a MainActivity started afterwards restores it.
     */
    suspend fun family(vararg children: String = arrayOf("Mia")): Family {
        start()
        val repository = ParentRepository(ApplicationProvider.getApplicationContext<Application>())
        val phone = newPhone()
        val challenge = repository.requestCode(phone)
        repository.loginCode(challenge.getString("verificationChallengeId"), code("+86$phone"))
        repository.createFamily("Lin family")
        val ids = children.map { repository.createChild(it, avatarSymbol = "avatar_builtin_01") }
        if (ids.isNotEmpty()) repository.finishParentOnboarding()
        return Family(phone, repository.state.value.family!!.getString("familyId"), ids, repository)
    }
}

/** Waits until a node with [text] shows, on any window (sheets and popups too). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits for [check] while the main looper and its clock run on. waitUntil alone never runs the main looper under
 * Robolectric, so an app coroutine that resumes on the main thread, or its delayed work, would stall until the test
 * ends; checks of the stand-in's store and of timers need this.
 */
fun ComposeTestRule.waitFor(timeout: Long = 30_000, check: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); check() }

/** Waits until a node tagged [tag] shows. */
fun ComposeTestRule.waitForTag(tag: String, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the overview and until the restored offline snapshot is confirmed online (writes wait for it), then opens settings. */
fun ComposeTestRule.openSettings() {
    waitForTag("parent.childSelector")
    waitUntil(30_000) { onAllNodesWithTag("overview.offlineNotice").fetchSemanticsNodes().isEmpty() }
    onNodeWithTag("parent.settings").performClick()
}

/** Taps the node showing [text] once it is enabled (the last one, or the one at [index]), scrolled into view. */
fun ComposeTestRule.tapText(text: String, substring: Boolean = false, index: Int = -1) {
    val enabled = hasText(text, substring) and isEnabled()
    waitUntil(30_000) { onAllNodes(enabled).fetchSemanticsNodes().size > maxOf(index, 0) }
    val nodes = onAllNodes(enabled)
    val node = if (index < 0) nodes.onLast() else nodes[index]
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Types into the text field at [index], or the last one (a dialog's, above the form). */
fun ComposeTestRule.typeText(text: String, index: Int = -1) {
    waitUntil(10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    val fields = onAllNodes(hasSetTextAction())
    (if (index < 0) fields.onLast() else fields[index]).performTextReplacement(text)
}

/**
 * For test classes whose tests share a JVM: after an earlier test, snapshot writes made outside composition were
 * at times never applied (Compose's idling then saw pending snapshot changes and nothing else, for good; Compose
 * applies them from its AndroidUiDispatcher, which a looper reset between tests can leave stalled). This applies
 * them from the main looper, which Compose's idling runs.
 */
class ApplySnapshotWrites : ExternalResource() {
    private val queued = AtomicBoolean()
    private val handle = Snapshot.registerGlobalWriteObserver {
        if (queued.compareAndSet(false, true)) Handler(Looper.getMainLooper()).post { queued.set(false); Snapshot.sendApplyNotifications() }
    }
    override fun after() = handle.dispose()
}
