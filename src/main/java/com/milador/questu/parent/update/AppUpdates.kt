/*
 * Runs the app's self-update flow: it checks for a newer release, remembers check times and
 * dismissals in shared preferences, downloads the package into the cache, verifies it, and
 * publishes every step through a StateFlow. At construction a cleanup coroutine empties the cache
 * directory and restores a stored release that is newer than the installed one, and both checks
 * and downloads wait for it. A generation counter ties each download to the state, so a cancel or
 * a newer download makes an older one's callbacks harmless. Callers download until READY with
 * ready set, call consumedInstallRequest, then get the file from installationFile, which verifies
 * it again.
 */
package com.milador.questu.parent.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.edit
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdates(
    context: Context,
    private val http: UpdateHttp = UpdateHttp(),
) {
    private val context = context.applicationContext
    /**
     * Coroutines launched on this scope run on the main dispatcher, and a failing child does not
     * cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the keys success, failure, dismissedCode, dismissedAt and release, which are shared by
     * the checker, schedule(), later() and cleanup.
     */
    private val preferences = context.getSharedPreferences("questu_app_updates", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(UpdateState())
    val state = mutable.asStateFlow()
    private var downloading: Job? = null

    // Bumped on every download or cancel so that stale downloads stop touching the state.
    private var generation = 0
    /**
     * Deletes every leftover file and reparses the stored release JSON. A parse or version failure
     * becomes null, and a release with a code not above the installed one is dropped.
     */
    private val cleanup = scope.launch {
        val cached = withContext(Dispatchers.IO) {
            directory.listFiles()?.forEach(File::delete)
            runCatching {
                preferences.getString("release", null)
                    ?.let { UpdatePolicy.release(it, this@AppUpdates.context.packageName, Build.VERSION.SDK_INT) }
                    ?.takeIf { it.code > code(installed()) }
            }.getOrNull()
        }
        // The restored release is applied only if no check or download has already changed the
        // state.
        if (mutable.value.step == UpdateStep.IDLE && mutable.value.release == null) {
            mutable.value = UpdateState(release = cached)
        }
    }
    /**
     * The schedule lambda reads preferences fresh on each check. success records the success time,
     * clears the failure time and stores the raw JSON that cleanup restores on the next start.
     */
    private val checker = UpdateChecker(
        scope = scope,
        now = System::currentTimeMillis,
        schedule = {
            UpdateSchedule(
                preferences.getLong("success", 0),
                preferences.getLong("failure", 0),
                preferences.getLong("dismissedCode", 0),
                preferences.getLong("dismissedAt", 0),
            )
        },
        fetch = {
            val url = UpdatePolicy.current(http.text("https://www.updates.example/releases/current.json"))
            UpdatePolicy.release(http.text(url), context.packageName, Build.VERSION.SDK_INT)
        },
        installedCode = { code(installed()) },
        success = { release, now ->
            preferences.edit {
                putLong("success", now)
                remove("failure")
                putString("release", release.json)
            }
        },
        failure = { now -> preferences.edit { putLong("failure", now) } },
        accept = { release ->
            if (mutable.value.step in listOf(UpdateStep.IDLE, UpdateStep.FAILED)) {
                mutable.value = UpdateState(release = release)
            }
        },
    )

    fun foreground() {
        scope.launch { checkForUpdates(false) }
    }

    suspend fun checkForUpdates(manual: Boolean): UpdateCheckResult {
        // Every check waits for the startup cleanup to finish first.
        cleanup.join()
        return checker.check(manual)
    }

    fun canPrompt(release: AndroidRelease, idle: Boolean) =
        schedule().canPrompt(release.code, System.currentTimeMillis(), idle)

    /**
     * Records a dismissal of the shown release's code and time for the schedule. It does nothing
     * without a release and leaves the state unchanged.
     */
    fun later() {
        val release = state.value.release ?: return
        preferences.edit {
            putLong("dismissedCode", release.code)
            putLong("dismissedAt", System.currentTimeMillis())
        }
    }

    fun download() {
        // Only one download runs at a time. Calls made while it is active are ignored.
        if (downloading?.isActive == true) return
        val release = state.value.release ?: return
        val token = ++generation
        mutable.value = UpdateState(release, UpdateStep.PREPARING)
        downloading = scope.launch {
            // File names carry the token, so release 42 at token 3 uses 42-3.part and 42-3.apk and
            // never collides with another attempt's files.
            val partial = File(directory, "${release.code}-$token.part")
            val verified = File(directory, "${release.code}-$token.apk")
            try {
                cleanup.join()
                withContext(Dispatchers.IO) {
                    check(directory.isDirectory || directory.mkdirs())
                }
                mutable.value = UpdateState(release, UpdateStep.DOWNLOADING)
                var lastProgressAt = 0L
                http.download(release, partial) { bytes ->
                    // Publish progress at most every 100 ms, and always for the last chunk.
                    val nowNanos = System.nanoTime()
                    // 100_000_000 ns is 100 ms. Reaching release.size always publishes, so the
                    // final byte count is shown.
                    if (bytes == release.size || nowNanos - lastProgressAt >= 100_000_000) {
                        lastProgressAt = nowNanos
                        // Progress is posted back through the scope. It is dropped once this
                        // download has been superseded or has moved past DOWNLOADING.
                        scope.launch {
                            if (token == generation && mutable.value.step == UpdateStep.DOWNLOADING) {
                                mutable.value = UpdateState(release, UpdateStep.DOWNLOADING, bytes)
                            }
                        }
                    }
                }
                mutable.value = UpdateState(release, UpdateStep.VERIFYING, release.size)
                withContext(Dispatchers.IO) {
                    verify(partial, release)
                    // The .apk name is given only after every check has passed, so a partial file
                    // is never mistaken for a verified one.
                    check(partial.renameTo(verified))
                }
                // A cancel that arrives during verification stops here instead of publishing
                // READY.
                ensureActive()
                mutable.value = UpdateState(release, UpdateStep.READY, release.size, verified, ready = true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled download is not reported as FAILED.
                throw error
            } catch (_: Exception) {
                if (token == generation) mutable.value = UpdateState(release, UpdateStep.FAILED)
            } finally {
                // NonCancellable lets the cleanup finish even after a cancel. The partial file
                // always goes, and the verified file stays only if this generation reached READY.
                withContext(NonCancellable + Dispatchers.IO) {
                    partial.delete()
                    if (token != generation || state.value.step != UpdateStep.READY) verified.delete()
                }
            }
        }
    }

    fun cancel() {
        // Bumping the generation silences any progress, failure or READY update still pending from
        // the running download.
        generation += 1
        downloading?.cancel()
        downloading = null
        val file = state.value.file
        // Returns to the idle step but keeps the known release, so it can still be offered.
        mutable.value = UpdateState(state.value.release)
        scope.launch(Dispatchers.IO) { file?.delete() }
    }

    fun consumedInstallRequest() {
        // Clears only the flag, so the install is requested once while the file is kept.
        mutable.value = state.value.copy(ready = false)
    }

    /**
     * Checks the cached file again before handing it out. Any failure deletes it, marks the state
     * FAILED and rethrows. It throws at once if no file is held.
     */
    suspend fun installationFile(): File {
        val current = state.value
        val file = checkNotNull(current.file)
        try {
            withContext(Dispatchers.IO) { verify(file, checkNotNull(current.release)) }
            return file
        } catch (error: Exception) {
            withContext(Dispatchers.IO) { file.delete() }
            mutable.value = current.copy(step = UpdateStep.FAILED, file = null, ready = false)
            throw error
        }
    }

    private val directory: File
        get() = File(context.cacheDir, "app-updates")
    private fun schedule() = UpdateSchedule(
        lastSuccessfulCheckAt = preferences.getLong("success", 0),
        lastFailedCheckAt = preferences.getLong("failure", 0),
        dismissedCode = preferences.getLong("dismissedCode", 0),
        dismissedAt = preferences.getLong("dismissedAt", 0),
    )

    /**
     * Checks in order: exact size, a SHA-256 of the file read in 64 KiB chunks compared as hex, a
     * parseable archive, UpdatePolicy.verifyArchive against the installed package and signers,
     * then minSdk. Any failed check throws.
     */
    @Suppress("DEPRECATION")
    private fun verify(file: File, release: AndroidRelease) {
        check(file.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val data = ByteArray(64 * 1024)
            while (true) {
                val count = input.read(data)
                if (count < 0)
                    break
                digest.update(data, 0, count)
            }
        }
        check(UpdatePolicy.hex(digest.digest()) == release.sha256)
        val packageManager = context.packageManager
        val archive = checkNotNull(packageManager.getPackageArchiveInfo(file.path, signatureFlags()))
        val current = installed()
        UpdatePolicy.verifyArchive(
            release = release,
            installedCode = code(current),
            archivePackage = archive.packageName,
            archiveCode = code(archive),
            archiveVersionName = archive.versionName,
            archiveSigners = certificates(archive),
            installedSigners = certificates(current),
        )
        check(archive.applicationInfo?.minSdkVersion == release.minSdk)
    }

    /**
     * Signature flags are requested so that certificates() can compare the installed signers.
     */
    private fun installed(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, signatureFlags())

    companion object {
        // Uses signing certificates from API 28 on and the deprecated signatures field before
        // that.
        private fun signatureFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }

        private fun code(info: PackageInfo): Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

        // Each signer becomes a SHA-256 hash through UpdatePolicy. Missing signer data gives an
        // empty set.
        private fun certificates(info: PackageInfo): Set<String> {
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else @Suppress("DEPRECATION") info.signatures
            return signers.orEmpty().map { UpdatePolicy.sha256(it.toByteArray()) }.toSet()
        }

        @Volatile
        private var instance: AppUpdates? = null

        // Double-checked locking on the volatile field creates a single instance, bound to the
        // application context.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: AppUpdates(context.applicationContext).also { instance = it }
        }
    }
}
