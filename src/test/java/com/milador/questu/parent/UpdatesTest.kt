package com.milador.questu.parent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class UpdatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private fun tap(text: String) = compose.tapText(text)

    /**
     * Plays the host's part where Robolectric cannot: it reads no v1 (jar) signature (StrictJarFile's natives do
     * nothing here), so the archive's own fields come from the framework's parse without signers, and the archive
     * and the installed app get the stand-in certificate that signed both, as an install would have recorded.
     */
    private fun hostKnowsSigners(app: Application, apk: File) {
        val signer = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signer).setSignatures(arrayOf(Signature(File("target/stubs/stub.crt").readBytes())))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        val archive = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signer }
        // The download's file names are <code>-<attempt>.part, then .apk once verified.
        for (n in 1..9) for (ext in listOf("part", "apk")) pm.setPackageArchiveInfo(File(app.cacheDir, "app-updates/52-$n.$ext").path, archive)
    }

    @Test
    fun j39CheckDownloadVerifyAndInstall() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The stand-in serves a copy of the built update server (the run's own folder is left unserved).
        val server = tmp.newFolder()
        File("target/stubs/update-server").copyRecursively(server)
        System.setProperty("stub.updates.dir", server.path)
        val document = File(server, "releases/android-52.json")
        val release = JSONObject(document.readText())
        hostKnowsSigners(app, File(server, "releases/android-52.apk"))
        runBlocking { TestBackend.family() }
        // A check succeeded just now, so the schedule skips the automatic one and the overview stays unprompted.
        app.getSharedPreferences("questu_app_updates", Context.MODE_PRIVATE).edit().putLong("success", System.currentTimeMillis()).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openSettings()

            document.writeText(JSONObject(release.toString()).put("code", 51).toString())
            tap("Check for updates")
            compose.waitForText("You're up to date")

            document.writeText(JSONObject(release.toString()).put("sha256", "0".repeat(64)).toString())
            tap("Check for updates")
            tap("Update now")
            compose.waitForText("Download or verification failed. Please retry.")
            compose.waitForText("Retry")
            tap("Later")

            document.writeText(release.toString())
            tap("Check for updates")
            compose.waitForText("QuestU 1.0.6 (52)")
            tap("Update now")
            // Without the install permission, Install asks for it in the system settings first.
            tap("Allow installation")
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
            compose.waitUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
            val installer = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals("${app.packageName}.files", installer.data!!.authority)
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            assertArrayEquals(File(server, "releases/android-52.apk").readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.readBytes())
        }
    }
}
