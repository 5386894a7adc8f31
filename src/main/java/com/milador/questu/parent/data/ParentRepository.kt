/*
 * Keeps the parent device's session, cached family snapshot and UI state, and runs every server
 * call for that device. Actions pass through action() or review(), which mark per-target operation
 * phases and serialize work on mutexes. Network calls go through request(), which refreshes the
 * access token on 401 and turns revocation responses into a stored revocation state. Writes are
 * recorded in the vault under keys such as "pending", "operation_pending" and the draft keys
 * before they are sent, so they can be replayed after a crash or a failed call. reload() and
 * pullChanges() rebuild the snapshot, while foreground demand drives refreshForeground() to retry
 * failed syncs and flush local drafts.
 */
package com.milador.questu.parent.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance owns the in-memory session, the published ParentState and every vault key used
 * below. The state is replaced with a fresh ParentState on an account change, on logout and when a
 * revocation is acknowledged, so anything outside it that tracks identity has to be reset at those
 * points too.
 */
class ParentRepository(
    context: Context,
    internal val testTransport: ParentTransport?,
) {
    /**
     * The application context is used for every file, preference and resource lookup in this
     * class, including the locale check in message().
     */
    internal val app = context.applicationContext
    /**
     * Holds the session, cache, pending writes, drafts and markers under string keys. Every access
     * below runs on Dispatchers.IO, except the read in init and the writes in receiveInvitation
     * and cancelInvitation.
     */
    internal val vault = SessionVault(app)
    internal val imageStore = ParentImageStore(app)
    private val reauthenticationCodes = ReauthenticationCodes(app, vault)
    /**
     * May be null, because reportForegroundActivity returns early on null. When it is null, no
     * activity report is ever sent, while device() still sends the value as appVersion.
     */
    private val fullAppVersion = completeAppVersion("1.0.5", 51)
    /**
     * All state changes go through copy() on the current value followed by an assignment. Changes
     * to the operations map are also wrapped in operationStateLock, so a check-then-insert cannot
     * interleave with another one.
     */
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()
    /**
     * Trimmed invitation input still waiting to be accepted. It is mirrored under "family_invite"
     * in the vault, so init can recover it after a restart.
     */
    private val invitation = MutableStateFlow<String?>(null)
    val pendingInvitation: StateFlow<String?> = invitation.asStateFlow()
    @Volatile
    internal var session: JSONObject? = null
    /**
     * Set only by requestCode. challengeChannel compares a challenge id against it, and any other
     * id falls back to "phone".
     */
    internal var latestChallengeId: String? = null
    internal var latestChallengeChannel = "phone"
    /**
     * An "accountId:familyId" value (see currentFamilyScope) whose onboarding is still open.
     * onboardingNeedsFinish is true only while it equals the current family scope.
     */
    internal var onboardingScope: String? = null
    // Keeps the last successful foreground activity report.
    private val activityPreferences =
        app.getSharedPreferences("questu_foreground_activity", Context.MODE_PRIVATE)
    /**
     * The reporter reads and writes only the "lastSuccess" string in the preferences above.
     * apply() writes it asynchronously, so the save does not block the caller.
     */
    private val activityReporter = ForegroundActivityReporter(
        read = { activityPreferences.getString("lastSuccess", null) },
        save = { value ->
            activityPreferences.edit()
                .putString("lastSuccess", value)
                .apply()
        },
    )
    /**
     * A refresh request signal. action(), review(), sendPending and settleReviewDraft raise it,
     * and consumeForegroundDemand collects it and runs refreshForeground.
     */
    internal val foregroundDemand = ForegroundSyncDemand()
    /**
     * True only while runForegroundEvents is active. Untargeted actions request a refresh only in
     * that window, and reportForegroundActivity does nothing outside it.
     */
    private var foregroundRunning = false
    /**
     * Serializes user actions run through action() with refreshForeground, so a refresh never runs
     * at the same time as an action.
     */
    private val actionMutex = Mutex()
    /**
     * Allows only one token refresh at a time in request(). Callers that wait and then find the
     * token already replaced skip their own refresh.
     */
    private val refreshMutex = Mutex()
    /**
     * The two draft mutexes guard read-modify-write cycles on the vault draft lists. Where both
     * are held (acceptSession, clearLocal), the review lock is always taken first.
     */
    private val profileDraftMutex = Mutex()
    private val reviewDraftMutex = Mutex()
    /**
     * Serializes createInvite, activeInvite and revokeInvite, so the cached invite and the
     * "invite_revoke_pending" marker change one call at a time.
     */
    private val inviteMutex = Mutex()
    /**
     * Binding key stored under "parent_entry". entryConfirmed becomes true only while
     * ParentEntryPolicy.bindingKey of the current state equals this value.
     */
    private var confirmedEntryBinding: String? = null
    /**
     * A plain monitor rather than a Mutex because the guarded blocks do not suspend. It covers the
     * checks and updates on state.operations.
     */
    private val operationStateLock = Any()

    /**
     * Production constructor. It passes a null testTransport.
     */
    constructor(context: Context) : this(context, null)

    init {
        // Recover an unconfirmed invite without making a Session Vault failure
        // fatal. A broken vault entry leaves the user at the normal entry with a
        // diagnostic; a stored input is recovered only while the protocol still
        // accepts it.
        val recovered = runCatching {
            // A throwing vault read becomes a failed Result. The inner runCatching quietly turns
            // an input that ParentProtocol.invite rejects into null, so a stale invite is dropped
            // without an error.
            vault.get("family_invite")
                ?.str("input")
                ?.takeIf { runCatching { ParentProtocol.invite(it) }.isSuccess }
        }
        // Only a failed vault read shows the error. A stored input that no longer parses simply
        // leaves no pending invitation.
        if (recovered.isFailure) {
            mutable.value = state.value.copy(
                error = "邀请未能恢复，请重新打开邀请 / Open the invitation again",
            )
        }
        invitation.value = recovered.getOrNull()
    }

    // The pending local image file of a child's profile draft, if it still exists.
    internal fun localProfileImage(childId: String): File? {
        // The draft's stored file name, such as "<uuid>.jpg". A missing draft, a missing key or a
        // blank name all give null.
        val name = (state.value.profileDrafts[childId])?.str("imageFile")?.takeIf(String::isNotBlank)
            ?: return null
        // The file can disappear once flushProfileDrafts uploads it or clearLocal wipes the
        // folder. isFile then yields null and callers fall back to the server avatar.
        return File(app.filesDir, "pending-profile-images/$name").takeIf(File::isFile)
    }

    // Whether the media asset is deleted or its deletion is DELETED or COMPLETED.
    internal fun imageDeleted(id: String): Boolean =
        state.value.snapshot?.optJSONObject("domainEntities")
            ?.objects("mediaAssets")
            ?.any {
                // Matches by id and treats either a non-blank deletedAt or a terminal deletion
                // status as deleted. The trailing "== true" turns a missing snapshot or asset list
                // into false.
                it.str("mediaAssetId") == id &&
                    (!it.str("deletedAt").isNullOrBlank() ||
                        it.str("deletionStatus") in setOf("DELETED", "COMPLETED"))
            } == true

    // Image cache scope of the bound parent device; null without a push scope.
    internal fun getImageScope(): String? =
        getPushScope()?.let { "$SERVICE_REGION:${it.accountId}:${it.familyId}:${it.deviceBindingId}" }

    /**
     * canonicalId throws 400 VALIDATION_FAILED before any I/O. The scope lambdas passed to
     * imageStore let it stop once the device identity changes during the call.
     */
    suspend fun familyImage(assetId: String): Bitmap {
        canonicalId(assetId)
        // There is no image scope when the user is logged out, revoked, or not bound as the PARENT
        // device of the current family, so this fails with 403.
        val scope = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        // Reconcile the local image store for this scope before serving from it.
        withContext(Dispatchers.IO) {
            imageStore.reconcile(scope, state.value) { getImageScope() == scope }
        }
        // An asset referenced as some child's avatarMediaAssetId is fetched as CHILD_AVATAR. Any
        // other id, including an unknown one, is treated as REWARD_IMAGE.
        val kind = if (state.value.children.any { it.str("avatarMediaAssetId") == assetId }) {
            "CHILD_AVATAR"
        } else {
            "REWARD_IMAGE"
        }
        // mediaDownload is handed over as the way to obtain a download authorization for this
        // asset. It re-checks the scope and fails with IDENTITY_CHANGED if the scope changed
        // meanwhile.
        return imageStore.image(scope, assetId, kind, { getImageScope() == scope }) {
            mediaDownload(assetId)
        }
    }

    /**
     * Gives, for example, "a1:f9" for account a1 in family f9, and null when either id is missing.
     * It serves as the identity key for onboarding and invite operations.
     */
    private fun currentFamilyScope(): String? {
        val accountId = state.value.accountContext?.str("accountId") ?: return null
        val familyId = state.value.family?.str("familyId") ?: return null
        return "$accountId:$familyId"
    }

    /**
     * ParentProtocol.invite runs first and its result is discarded, so it acts only as a check
     * that can throw before anything is stored. The trimmed value is what gets stored and
     * published.
     */
    fun receiveInvitation(input: String) {
        ParentProtocol.invite(input)
        val value = input.trim()
        vault.put("family_invite", json("input" to value))
        invitation.value = value
    }

    /**
     * Compares against the stored trimmed value exactly. An input that differs, even only by
     * whitespace, leaves the pending invitation untouched.
     */
    fun cancelInvitation(input: String) {
        if (invitation.value != input) return
        vault.put("family_invite", null)
        invitation.value = null
    }

    /**
     * The device id comes from the vault. It is also part of PushScope and of the activity report
     * scope.
     */
    fun getDeviceId(): String = vault.getDeviceId()

    // Property forms of the getters above, for callers that read them as properties.
    @get:JvmName("deviceIdValue") val deviceId: String get() = getDeviceId()
    @get:JvmName("pushScopeValue") val pushScope: PushScope? get() = getPushScope()
    @get:JvmName("imageScopeValue") internal val imageScope: String? get() = getImageScope()
    @get:JvmName("foregroundIdentityValue") val foregroundIdentity: String? get() = getForegroundIdentity()

    // Push routing scope; only for a logged-in, unrevoked parent device bound
    // to the current family.
    fun getPushScope(): PushScope? {
        // Reads the state once, so every check below sees the same snapshot even if the flow
        // changes meanwhile.
        val value = state.value
        val accountContext = value.accountContext ?: return null
        val family = value.family ?: return null
        val binding = accountContext.optJSONObject("deviceBinding") ?: return null
        // All of these must hold: logged in, not revoked, bound, role PARENT, and bound to the
        // same familyId as the loaded family. A binding left over from another family therefore
        // gives no push scope.
        if (!value.loggedIn || value.revocationReason != null ||
            !binding.optBoolean("isBound") || binding.str("deviceRole") != "PARENT" ||
            binding.str("familyId") != family.str("familyId")
        ) {
            return null
        }
        return PushScope(
            accountId = accountContext.str("accountId"),
            familyId = family.str("familyId"),
            deviceBindingId = binding.str("deviceBindingId"),
            deviceId = getDeviceId(),
        )
    }

    /**
     * Only the error field is reset. The busy flag and operation phases stay as they are.
     */
    fun clearError() {
        mutable.value = mutable.value.copy(error = null)
    }

    // Describes this parent device with length-bounded fields.
    internal fun device() = json(
        "deviceId" to getDeviceId(),
        "platform" to "ANDROID",
        "deviceRole" to "PARENT",
        "displayName" to "${Build.MANUFACTURER} ${Build.MODEL}".take(100),
        "appVersion" to fullAppVersion,
        "operatingSystemVersion" to Build.VERSION.RELEASE.take(64),
    )

    /**
     * Wraps every user action. With a key, the action is a per-target write that moves through
     * QUEUED, then SAVING, then removed, and it must still belong to the identity that queued it.
     * Without a key, it uses the global busy flag. Timing marks are named after the key's part
     * before the first ':', or "global" when there is no key.
     */
    private suspend fun <T> action(allowRevocationAcknowledgement: Boolean = false, key: String? = null, block: suspend () -> T): T {
        val target = key
        val timing = OperationTiming(target?.substringBefore(':') ?: "global")

        return withContext(timing) {
            // The identity is captured at click time. It is compared again under the lock and in
            // the handlers, so work queued by a previous user never runs or reports under a new
            // one.
            val operationAuthority = foregroundIdentity
            OperationTiming.Key.mark("click")
            // Check and insert happen atomically. A second tap on the same target while the first
            // is queued or running fails at once with 409 ACTION_IN_PROGRESS.
            if (target != null) synchronized(operationStateLock) {
                if (state.value.operating(target)) throw ApiException(409, "ACTION_IN_PROGRESS")
                mutable.value = state.value.copy(error = null, operations = state.value.operations + (target to OperationPhase.QUEUED))
            }
            target?.let { OperationTiming.Key.mark("feedback_published") }
            try {
                // Every action waits here in turn. A targeted action shows QUEUED while an earlier
                // action holds the lock.
                actionMutex.withLock {
                    OperationTiming.Key.mark("lock_acquired")
                    // Revocation is checked after the wait, so an action queued before a
                    // revocation does not run after it. acknowledgeDeviceRevocation passes true to
                    // skip this check.
                    if (!allowRevocationAcknowledgement) ensureNotRevoked()
                    if (target == null) {
                        mutable.value = state.value.copy(busy = true, error = null)
                        OperationTiming.Key.mark("feedback_published")
                    } else {
                        // A targeted write must still belong to the identity that queued it.
                        if (operationAuthority == null || operationAuthority != foregroundIdentity) throw ApiException(409, "IDENTITY_CHANGED")
                        // Even with a matching identity, a targeted write needs write permission
                        // and a loaded snapshot.
                        if (!state.value.canWrite || state.value.snapshot == null) throw ApiException(403, "FORBIDDEN")
                        operationPhase(target, OperationPhase.SAVING)
                    }
                    try {
                        block()
                    } finally {
                        // The inner finally clears busy whether block succeeds or throws, before
                        // the outer handlers set the error message.
                        if (target == null) mutable.value = state.value.copy(busy = false)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown without setting an error, so leaving a screen shows no
                // failure message.
                throw error
            } catch (error: Exception) {
                // Logs only the status and codes of 1–80 uppercase letters or underscores. Other
                // exceptions and codes that do not match are not logged.
                if (error is ApiException && error.code.matches(Regex("^[A-Z_]{1,80}$"))) Log.w("QuestUApi", "status=${error.status} code=${error.code}")
                // For a targeted action, the error is shown only if the identity is unchanged, so
                // a failure from a previous account does not appear on the new user's screen.
                if (target == null || operationAuthority == foregroundIdentity) mutable.value = state.value.copy(error = message(error))
                throw error
            } finally {
                // The target is removed only when the identity is unchanged.
                if (target != null && operationAuthority == foregroundIdentity) synchronized(operationStateLock) {
                    mutable.value = state.value.copy(operations = state.value.operations - target)
                }
                OperationTiming.Key.mark("busy_released")
                // Untargeted actions ask for a foreground refresh only while the foreground loops
                // run. Targeted writes always ask, so the written data is pulled back.
                if (target == null) { if (foregroundRunning) foregroundDemand.request() } else foregroundDemand.request()
            }
        }
    }

    // Only records the phase while the target is still marked as operating.
    fun operationPhase(target: String, phase: OperationPhase) {
        // Moves a target to a later phase, for example UPLOADING and then CONFIRMING in
        // uploadChildAvatar. Once action() has removed the target, the call does nothing, so a
        // late phase update cannot bring it back.
        synchronized(operationStateLock) {
            if (state.value.operating(target)) {
                mutable.value = state.value.copy(operations = state.value.operations + (target to phase))
            }
        }
    }

    /**
     * Startup order: revocation marker, then session, entry binding and onboarding scope, then any
     * pending auth completion, then the cached snapshot, drafts and a live reload.
     */
    suspend fun restore() =
        action {
            // A stored revocation takes priority, and the session is not even loaded.
            val revocation = withContext(Dispatchers.IO) { restoreRevocation() }
            if (revocation != null) {
                val reason = revocation.getString("reason")
                // An unknown reason counts as corrupt storage. The IllegalStateException is not an
                // ApiException or IOException, so message() shows LOCAL_OPERATION_FAILED.
                if (reason !in DeviceRevocationPolicy.reasons) {
                    throw IllegalStateException("SESSION_STORAGE_INVALID")
                }
                session = null
                // Replaces the whole state so only the revocation is shown, until
                // acknowledgeDeviceRevocation clears it.
                mutable.value =
                    ParentState(
                        revocationReason = reason,
                        revocationNeedsInstallationReset = revocation.optBoolean("rotateInstallationId"),
                    )
                return@action
            }
            session = withContext(Dispatchers.IO) { restoreSession() }
            confirmedEntryBinding = withContext(Dispatchers.IO) { restoreParentBinding() }
            onboardingScope = withContext(Dispatchers.IO) { restoreOnboardingScope() }
            if (session == null) {
                // A stored login completion that never got its answer is resent with the same
                // path, body and idempotency key, so the server can answer the earlier attempt
                // instead of starting a new one.
                val pending = withContext(Dispatchers.IO) { restoreAuthPending() }
                if (pending != null) {
                    try {
                        val response =
                            request(
                                "POST",
                                pending.getString("path"),
                                JSONObject(pending.getString("body")),
                                false,
                                pending.getString("key"),
                            )
                        // acceptSession rejects a response without both tokens with 502, and that
                        // error is rethrown without clearing the pending record.
                        acceptSession(response)
                        withContext(Dispatchers.IO) { clearReplayedAuthPending() }
                    } catch (error: ApiException) {
                        // Only the listed final codes clear the stored completion. Network errors
                        // and 5xx responses keep it for the next restore.
                        if (releasesAuthCompletion(error.code)) {
                            withContext(Dispatchers.IO) { clearAuthPending() }
                        }
                        throw error
                    }
                }
            }
            val restored = session
            if (restored != null) {
                // loggedIn is published before the slower cache read and reload.
                mutable.value = mutable.value.copy(loggedIn = true)
                // The cache holds accountContext, snapshot, members, devices and lastSyncedAt, as
                // written by saveCache.
                val cachedSnapshot = withContext(Dispatchers.IO) { restoreCache() }
                val cachedAccountId = cachedSnapshot?.optJSONObject("accountContext")?.str("accountId")
                val sessionAccountId = session?.optJSONObject("account")?.str("accountId")
                // The cached snapshot is only shown when it belongs to the restored account.
                if (cachedAccountId == sessionAccountId) {
                    // isOfflineSnapshot = true makes the next refreshForeground do a full reload
                    // instead of an incremental pull.
                    mutable.value =
                        state.value.copy(
                            accountContext = cachedSnapshot?.optJSONObject("accountContext"),
                            snapshot = cachedSnapshot?.optJSONObject("snapshot"),
                            members = cachedSnapshot?.objects("members") ?: emptyList(),
                            devices = cachedSnapshot?.objects("devices") ?: emptyList(),
                            lastSyncedAt = cachedSnapshot?.str("lastSyncedAt"),
                            isOfflineSnapshot = true,
                        )
                    // Entry confirmation and onboarding are recomputed against the cached data, so
                    // the correct screen shows before the network answers.
                    val bindingKey = ParentEntryPolicy.bindingKey(state.value)
                    val familyScope = currentFamilyScope()
                    mutable.value =
                        state.value.copy(
                            entryConfirmed = bindingKey != null && bindingKey == confirmedEntryBinding,
                            onboardingNeedsFinish = familyScope != null && familyScope == onboardingScope,

                        )
                }
                // Drafts are restored before reload, which can then flush profile drafts and
                // replay pending writes against live data.
                restoreProfileDrafts()
                restoreReviewDrafts()
                reload()
            }
        }

    /**
     * The identity type follows identityType ('@' means EMAIL), and the identifier is normalized
     * for the mainlandChina region. The session is accepted before reload so reload runs
     * authenticated.
     */
    suspend fun loginPassword(identifier: String, password: String) = action {
        val body = json(
            "identityType" to identityType(identifier),
            "identifier" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
            "password" to password,
            "device" to device(),
        )
        acceptSession(request("POST", "auth/password-sessions", body, authenticated = false))
        reload()
    }

    /**
     * Sends a login or password-reset code and returns the raw response. A stored request-pending
     * record lets an identical retry reuse the same idempotency key.
     */
    suspend fun requestCode(identifier: String, purpose: String = "LOGIN"): JSONObject = action {
        val phone = identityType(identifier) == "PHONE"; val channel = if (phone) "phone" else "email"
        // For example, reset by email gives "auth/password-reset-challenges/email", and login by
        // phone gives "auth/phone-verification-challenges".
        val path = if (purpose == "RESET_PASSWORD") "auth/password-reset-challenges/$channel"
            else "auth/$channel-verification-challenges"
        val body = json(
            if (phone) "phoneNumber" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina")
            else "email" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
            "device" to device(),
        )
        val pending = withContext(Dispatchers.IO) { requestCodePending() }
        // Reuse the stored idempotency key when the same request is still pending
        val key = if (pending != null && str(pending, "path") == path && str(pending, "body") == body.toString()) str(pending, "key")
        else UUID.randomUUID().toString()
        // The record, key included, is saved before sending, so a retry after a crash or timeout
        // can reuse the key.
        withContext(Dispatchers.IO) { storeRequestPending(path, body, key) }
        val response = try {
            request("POST", path, body, authenticated = false, idempotencyKey = key).also {
                // Remembered so challengeChannel(id) can later report whether this challenge went
                // to email.
                latestChallengeId = str(it, "verificationChallengeId"); latestChallengeChannel = channel
                withContext(Dispatchers.IO) { clearRequestPending() }
            }
        } catch (error: ApiException) {
            // A 4xx is a definite rejection, so the record is cleared. 5xx and network failures
            // keep it, so an identical retry reuses the key.
            if (error.status in 400..499) withContext(Dispatchers.IO) { clearRequestPendingOnFailure() }
            throw error
        }
        response
    }

    suspend fun loginCode(challengeId: String, code: String, password: String? = null) = action {
        completeLoginCode(challengeId, code, password)
    }

    /**
     * Only the most recent challenge has a known channel. Any other id is assumed to be "phone".
     */
    fun challengeChannel(id: String) = if (latestChallengeId == id) latestChallengeChannel else "phone"

    /**
     * Codes after which a stored auth completion can no longer succeed. restore() clears the
     * record on these codes, and a null code gives false.
     */
    fun releasesAuthCompletion(code: String?) = code in setOf(
        "VERIFICATION_CODE_INVALID", "EXTERNAL_SERVICE_ERROR", "VERIFICATION_CHALLENGE_INVALID",
        "VERIFICATION_ATTEMPTS_EXCEEDED", "AUTH_PASSWORD_POLICY_FAILED",
        "AUTH_COMPLETION_ALREADY_COMPLETED", "AUTH_COMPLETION_CONFLICT",
        "ACCOUNT_NOT_ACTIVE", "SERVICE_REGION_MISMATCH",
    )

    /**
     * Unauthenticated, so idempotentOperation uses a fresh key and stores no operation_pending
     * record.
     */
    suspend fun resetPassword(challengeId: String, code: String, newPassword: String): JSONObject = action {
        val body = json("verificationChallengeId" to challengeId, "verificationCode" to code, "newPassword" to newPassword)
        idempotentOperation("auth/password-resets", body, false)
    }

    /**
     * Runs reload() through action(), so it waits behind other actions and sets busy.
     */
    suspend fun refresh() = action { reload() }

    /**
     * Joins the auth session, account, family and device binding ids with ':'. A missing part
     * becomes the text "null", for example "s1:a1:null:null" before a family exists. The result is
     * null when logged out or revoked.
     */
    fun getForegroundIdentity(): String? = if (!state.value.loggedIn || state.value.revocationReason != null) null else listOf(
        session?.optJSONObject("session")?.let { str(it, "authSessionId") },
        state.value.accountContext?.let { str(it, "accountId") },
        state.value.family?.let { str(it, "familyId") },
        state.value.accountContext?.optJSONObject("deviceBinding")?.let { str(it, "deviceBindingId") },
    ).joinToString(":")
    fun requestForegroundSync(context: Boolean = false) = foregroundDemand.request(context)

    /** Refreshes on each foreground demand, retrying with backoff until a refresh succeeds. */
    internal suspend fun consumeForegroundDemand() {
        // Each demand gets its own retry loop. attempt grows by one per failure, so reconnectDelay
        // can lengthen the wait.
        foregroundDemand.collect { force ->
            if (!currentCoroutineContext().isActive) return@collect
            var attempt = 0
            // refreshForeground returns false only for retryable failures. Other errors return
            // true and end the loop without being rethrown.
            while (!refreshForeground(force)) {
                delay(reconnectDelay(attempt++))
                if (!currentCoroutineContext().isActive) return@collect
            }
        }
    }

    /** Runs the foreground event loops; the repository counts as running in the foreground meanwhile. */
    internal suspend fun runForegroundEvents() {
        // coroutineScope waits for both launched loops, so the finally block resets
        // foregroundRunning only after everything ends or is cancelled.
        coroutineScope {
            foregroundRunning = true
            try {
                launch { consumeForegroundDemandLoop() }
                launch { foregroundSyncLoop(this) }
                // Work for a previous network is cancelled whenever a new validated network arrives.
                validatedNetwork(app).collectLatest { ForegroundEventsLoop(this@ParentRepository, this)(it) }
            } finally {
                foregroundRunning = false
            }
        }
    }

    internal suspend fun reportForegroundActivity() {
        // Silently does nothing unless the foreground loops run and a live, unrevoked session
        // exists. Each later guard also returns quietly when its value is missing.
        if (!foregroundRunning || !state.value.loggedIn || state.value.revocationReason != null) return
        val currentSession = session ?: return
        val version = fullAppVersion ?: return
        // An empty or missing access token skips the report.
        val token = currentSession.optJSONObject("tokens")?.str("accessToken")?.takeIf { it.isNotEmpty() } ?: return
        val account = currentSession.optJSONObject("account")?.str("accountId")
        val authSessionId = currentSession.optJSONObject("session")?.str("authSessionId")
        // Reports are keyed by account, auth session and device.
        val scope = listOf<String?>(account, authSessionId, deviceId).joinToString(":")
        // The report goes straight through transport(), so it gets none of request()'s token
        // refresh or revocation handling.
        activityReporter.report(scope, version) {
            transport("POST", "auth/activity", json("appVersion" to version), token, null)
        }
    }

    /**
     * Pulls remote changes while foregrounded and flushes locally queued review changes.
     * Returns false when a retryable failure marked the snapshot as offline.
     */
    internal suspend fun refreshForeground(force: Boolean = false): Boolean = actionMutex.withLock {
        // Counts as success when there is nothing to sync, so the retry loop in
        // consumeForegroundDemand ends.
        if (!state.value.loggedIn || session == null || state.value.revocationReason != null) {
            return@withLock true
        }
        return@withLock try {
            // A full reload runs when forced, when the data is marked offline, or when there is no
            // snapshot. Otherwise only changes after the stored cursor are pulled.
            if (force || state.value.isOfflineSnapshot || state.value.snapshot == null) {
                reload()
            } else {
                pullChanges()
            }
            // Pending review drafts are sent after the data is current. A failure here is
            // classified the same way as a refresh failure.
            flushReviewDrafts()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // IOException, 5xx, 408 and 429 count as retryable. For example, a 503 marks the
            // snapshot offline and returns false, so the caller backs off, while a 403 returns
            // true and is dropped.
            val retry = error is IOException || (error is ApiException && (error.status >= 500 || error.status in listOf(408, 429)))
            if (retry) mutable.value = state.value.copy(isOfflineSnapshot = true)
            !retry
        }
    }

    /**
     * Opens a server-sent events stream for the family. Connect waits up to 15 s and each read up
     * to 65 s, and redirects are not followed. The blocking read runs on a daemon thread, and
     * cancelling the coroutine disconnects the connection.
     */
    internal suspend fun streamEvents(scope: PushScope, event: (String) -> Unit): Unit = suspendCancellableCoroutine { continuation ->
        val connection = (URL("https://api-cn.family-sync.example/api/v1/sync/events?familyId=${scope.familyId}&serviceRegion=mainlandChina").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 65_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Authorization", "Bearer " + session?.optJSONObject("tokens")?.str("accessToken"))
        }
        continuation.invokeOnCancellation(DisconnectOnCancel(connection))
        Thread(
            StreamEventsRunnable(connection, this@ParentRepository, continuation, event),
            "QuestU-sync-events",
        ).apply {
            isDaemon = true
            start()
        }
    }

    private suspend fun pullChanges() {
        OperationTiming.Key.mark("changes_start")
        // Local writes are flushed and replayed first, so the pulled changes already include their
        // server results.
        flushProfileDrafts()
        replayPendingAccountOperation()
        replayPending()
        val familyId = familyId()
        // Without a snapshot there is no cursor to continue from, so the call falls back to a full
        // reload.
        val snapshot = state.value.snapshot ?: run { reload(); return }
        var merged = snapshot
        // Pages until hasMore is false. Each request sends the cursor of the merged snapshot so
        // far, starting at "0" when none is stored.
        do {
            val body = json(
                "familyId" to familyId,
                "serviceRegion" to "mainlandChina",
                "cursor" to merged.str("cursor", "0")
            )
            val response = request("POST", "sync/changes", body)
            // A page for another family or region means the identity changed under the request,
            // and the merge is refused.
            if (response.str("familyId") != familyId || response.str("serviceRegion") != "mainlandChina") throw ApiException(409, "IDENTITY_CHANGED")
            merged = SyncSnapshotMerge.apply(merged, response)
            mutable.value = state.value.copy(
                snapshot = merged,
                lastSyncedAt = Instant.now().toString(),
                isOfflineSnapshot = false,
            )
            // The cache is saved after each page, so an interrupted pull keeps its progress.
            saveCache()
        } while (response.optBoolean("hasMore"))
        // Confirmed review drafts are dropped only after all pages are merged.
        releaseConfirmedReviewDrafts()
        OperationTiming.Key.mark("changes_complete")
    }

  // Refreshes the account context, family devices and members, then either pulls changes
  // into today's snapshot or bootstraps a new one.
  suspend fun reload() {
    OperationTiming.mark("reload_start")
    // Stored account operations are replayed before the context is read, so the context reflects
    // them.
    replayPendingAccountOperation()
    val context = request("GET", "account/context")
    requireRegion(context.str("serviceRegion"))
    // Captured before the state changes below, to detect whether the identity moved during the
    // load.
    val startedForeground = foregroundIdentity
    val previousFamilyId = state.value.family?.str("familyId")
    val family = context.optJSONObject("family")
    val loadedFamilyId = family?.str("familyId")
    if (family != null) requireRegion(family.str("serviceRegion"))
    // The cached snapshot, members and devices survive only when the family id is unchanged. For
    // example, going from f1 to f2 or from none to f1 clears them and marks the data offline.
    mutable.value = mutable.value.copy(
      loggedIn = true,
      accountContext = context,
      snapshot = if (previousFamilyId == loadedFamilyId) state.value.snapshot else null,
      members = if (previousFamilyId == loadedFamilyId) state.value.members else emptyList(),
      devices = if (previousFamilyId == loadedFamilyId) state.value.devices else emptyList(),
      isOfflineSnapshot = state.value.isOfflineSnapshot || previousFamilyId != loadedFamilyId,
    )
    // The foreground identity changed while loading: drop drafts that belong to the previous one.
    if (startedForeground != foregroundIdentity) {
      mutable.value = state.value.copy(
        profileDrafts = emptyMap(),
        reviewDrafts = emptyMap(),
      )
    }
    // Review drafts are restored after the possible clear above. publishReviewDrafts keeps only
    // drafts whose scope matches the new image scope.
    restoreReviewDrafts()
    mutable.value = state.value.copy(
      entryConfirmed = ParentEntryPolicy.bindingKey(state.value).let { it != null && it == confirmedEntryBinding },
      onboardingNeedsFinish = currentFamilyScope().let { it != null && it == onboardingScope },
    )
    val notice = request("GET", "account/family/loss-notice")
    // A notice without a non-empty id is stored as null.
    mutable.value = state.value.copy(lossNotice = notice.takeIf { it.str("familyMembershipLossNoticeId").orEmpty().isNotEmpty() })
    // An account without a family has no snapshot. The cleared state is cached and loading stops.
    if (family == null) {
      mutable.value = mutable.value.copy(
        snapshot = null,
        isOfflineSnapshot = false,
      )
      saveCache()
      return
    }
    val deviceBinding = context.optJSONObject("deviceBinding")
    // This class works only as a parent device. A binding with any other role fails with 409
    // ANDROID_PARENT_ONLY.
    if (deviceBinding?.optBoolean("isBound") == true && deviceBinding.str("deviceRole") != "PARENT") {
      throw ApiException(409, "ANDROID_PARENT_ONLY")
    }
    val devices = request("GET", "account/family/devices").objects("devices")
    val members = request("GET", "account/family/members").objects("items")
    mutable.value = mutable.value.copy(
      members = members,
      devices = devices,
    )
    // An unbound device gets members and devices but no snapshot. The exception is a
    // DOWNGRADE_PENDING family, which still loads data for confirmDowngrade.
    if (deviceBinding?.optBoolean("isBound") != true && family.optJSONObject("entitlement")?.str("billingState") != "DOWNGRADE_PENDING") {
      mutable.value = state.value.copy(snapshot = null, isOfflineSnapshot = false)
      saveCache()
      return
    }
    // Profile drafts and pending mutations are replayed only on a bound device, because writes
    // need the binding.
    if (deviceBinding?.optBoolean("isBound") == true) {
      restoreProfileDrafts()
      flushProfileDrafts()
      replayPending()
    }
    // Incremental sync applies only to a snapshot with a cursor that was built today. For example,
    // a snapshot with localHotDay of yesterday is rebuilt via bootstrap.
    if (state.value.snapshot?.str("cursor")?.isNotEmpty() == true && state.value.snapshot?.str("localHotDay") == LocalDate.now().toString()) {
      pullChanges()
      OperationTiming.mark("reload_complete")
      return
    }
    val zone = ZoneId.systemDefault()
    // Bootstrap gets the device time zone and today's date in that zone, so the server can build
    // the day's view.
    val bootstrap = request(
      "POST",
      "sync/bootstrap",
      json(
        "familyId" to loadedFamilyId,
        "serviceRegion" to "mainlandChina",
        "timeZoneIdentifier" to zone.id,
        "currentDayKey" to LocalDate.now(zone).toString(),
      ),
    )
    // The response is stamped with today's date in place and used as the snapshot, so a later
    // reload on the same day takes the incremental path.
    val snapshot = bootstrap.put("localHotDay", LocalDate.now().toString())
    mutable.value = state.value.copy(snapshot = snapshot, lastSyncedAt = Instant.now().toString(), isOfflineSnapshot = false)
    saveCache()
    releaseConfirmedReviewDrafts()
  }

    /**
     * sendPending passes confirmedRead = false. The child delete marker is then kept, because only
     * a confirmed online read may settle it.
     */
    private suspend fun saveCache(confirmedRead: Boolean = true) {
        val value = state.value
        val scope = imageScope
        withContext(Dispatchers.IO) {
            // Reconciliation is abandoned once the image scope has changed.
            imageStore.reconcile(scope, value) { imageScope == scope }
            // A confirmed, online cache save clears the marker that deleteChild wrote, since the
            // loaded data now shows the deletion result.
            if (confirmedRead && !value.isOfflineSnapshot) {
                vault.put("child_delete_pending", null)
            }
        }
        withContext(Dispatchers.IO) {
            // Written in the same shape that restore() reads back. The lists are wrapped in
            // JSONArray.
            vault.put(
                "cache",
                json(
                    "accountContext" to value.accountContext,
                    "snapshot" to value.snapshot,
                    "members" to JSONArray(value.members),
                    "devices" to JSONArray(value.devices),
                    "lastSyncedAt" to value.lastSyncedAt
                )
            )
        }
    }

    suspend fun createFamily(name: String) {
        action {
            val pending: JSONObject? = withContext(Dispatchers.IO) { createFamilyPending() }
            // Reuse the id of an unfinished bootstrap if one is pending.
            val familyId = pending?.str("id") ?: UUID.randomUUID().toString()
            // Runs before the network request, so whatever it stores is in place if the request
            // fails or the process dies.
            withContext(Dispatchers.IO) { CreateFamilySaveStep(this@ParentRepository, familyId).run() }
            request(
                "POST",
                "account/family/bootstrap",
                json(
                    "localFamilyId" to familyId,
                    "displayName" to name.trim(),
                    "serviceRegion" to "mainlandChina"
                )
            )
            // Cleared only after the bootstrap succeeds. Then the state reloads and the device
            // binds as parent without replacing another device.
            withContext(Dispatchers.IO) { CreateFamilyClearStep(this@ParentRepository).run() }
            reload()
            confirmParentEntryInternal(null)
        }
    }

    suspend fun bindParent(replacedDeviceBindingId: String? = null) {
        action {
            bindParentInternal(replacedDeviceBindingId)
        }
    }

    suspend fun confirmParentEntry(replacedDeviceBindingId: String? = null) {
        action {
            confirmParentEntryInternal(replacedDeviceBindingId)
        }
    }

    /**
     * Order matters: reload first so the entitlement is current, bind, then store the resulting
     * key so entry confirmation survives a restart.
     */
    private suspend fun confirmParentEntryInternal(replacedDeviceBindingId: String? = null) {
        reload()
        val entitlement = state.value.entitlement
        val billingState = entitlement?.str("billingState")
        // Only FREE, PAID and BILLING_GRACE pass. For example, DOWNGRADE_PENDING or a missing
        // entitlement fails with 409 ENTITLEMENT_UNCONFIRMED.
        if (billingState !in setOf("FREE", "PAID", "BILLING_GRACE")) throw ApiException(409, "ENTITLEMENT_UNCONFIRMED")
        bindParentInternal(replacedDeviceBindingId)
        val bindingKey = ParentEntryPolicy.bindingKey(state.value) ?: throw ApiException(403, "FORBIDDEN")
        // Persisted under "parent_entry", which restore() reads back through restoreParentBinding.
        withContext(Dispatchers.IO) { vault.put("parent_entry", json("binding" to bindingKey)) }
        confirmedEntryBinding = bindingKey
        mutable.value = state.value.copy(entryConfirmed = true)
    }

    /**
     * The stage must be WELCOME after a fresh reload. error() throws an IllegalStateException,
     * which message() shows as LOCAL_OPERATION_FAILED.
     */
    suspend fun finishParentOnboarding() = action {
        reload()
        if (ParentEntryPolicy.stage(state.value) != ParentEntryStage.WELCOME) error("IDENTITY_CHANGED")
        withContext(Dispatchers.IO) { clearParentOnboarding() }
        onboardingScope = null
        mutable.value = state.value.copy(onboardingNeedsFinish = false)
    }

    private suspend fun bindParentInternal(replacedDeviceBindingId: String? = null) {
        // Uses a fresh context instead of cached state, so the binding decision matches the
        // server.
        val current = request("GET", "account/context")
        val family = current.optJSONObject("family") ?: throw ApiException(403, "FORBIDDEN")
        requireRegion(family.str("serviceRegion"))
        val bound = current.optJSONObject("deviceBinding")
        // Already bound as the parent device of this family: only refresh the state.
        if (bound?.optBoolean("isBound") == true && bound.str("familyId") == family.str("familyId") && bound.str("deviceRole") == "PARENT") {
            reload()
            return
        }
        // replacedDeviceBindingId is added only when given, naming the existing binding this
        // device takes over.
        val body = json(
            "familyId" to family.str("familyId"),
            "serviceRegion" to "mainlandChina",
            "deviceRole" to "PARENT",
        ).apply { replacedDeviceBindingId?.let { put("replacedDeviceBindingId", it) } }
        request("PATCH", "account/family/device-binding", body)
        reload()
    }

    /**
     * Runs outside action(). After each network call, checkScope confirms that the same session
     * and account are still active, so a login change mid-preview fails with IDENTITY_CHANGED.
     */
    suspend fun previewInvite(input: String): JSONObject {
        val parsed = parseInvite(input)
        val entrySession = session
        val entryAccount = entrySession?.optJSONObject("account") ?: throw ApiException(401, "UNAUTHORIZED")
        val entryAccountId = str(entryAccount, "accountId") ?: throw ApiException(401, "UNAUTHORIZED")
        val entrySessionId = session?.optJSONObject("session")?.let { str(it, "authSessionId") }
        val current = request("GET", "account/context")
        checkScope(entrySessionId, entryAccountId)
        FamilyInvitationPolicy.validateContext(current, entryAccountId)

        // A public-token invite is resolved without authentication. Any other parsed form is
        // posted to the authenticated resolve endpoint.
        val invite = if (parsed.has("publicToken")) {
            request("GET", "family-invites/${str(parsed, "publicToken")}", authenticated = false)
        } else {
            request("POST", "account/family/invites/resolve", parsed)
        }
        checkScope(entrySessionId, entryAccountId)
        requireRegion(str(invite, "serviceRegion"))

        val family = current.optJSONObject("family")
        val currentRole = family?.optJSONObject("membership")?.let { str(it, "role") }
        var activeMatch = false
        // Only an owner looking at an ACTIVE invite checks whether it is the family's own active
        // invite. A failed lookup counts as no match.
        if (family != null && currentRole == "OWNER" && str(invite, "status") == "ACTIVE") {
            // A failed lookup of the active invite is treated as "no active invite"; cancellation still propagates.
            val activeInvite = try {
                request("GET", "account/family/invites/active")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            checkScope(entrySessionId, entryAccountId)
            // The context is re-read after the lookup. If the family id changed meanwhile, the
            // match result would be stale, so the call fails.
            val beforeActive = request("GET", "account/context")
            checkScope(entrySessionId, entryAccountId)
            FamilyInvitationPolicy.validateContext(beforeActive, entryAccountId)
            if (beforeActive.optJSONObject("family")?.let { str(it, "familyId") } !=
                str(family, "familyId")
            ) throw ApiException(409, "IDENTITY_CHANGED")
            // True only when the active invite is ACTIVE and has the same inviteCode as the
            // previewed one.
            activeMatch = activeInvite?.let { str(it, "status") } == "ACTIVE" &&
                str(activeInvite, "inviteCode") == str(invite, "inviteCode")
        }
        // Unfinished family creation and join attempts are passed to the policy as blocking facts.
        val hasBootstrap = withContext(Dispatchers.IO) { vault.get("family_bootstrap") != null }
        val pending = withContext(Dispatchers.IO) { vault.get("invite_accept_pending") }
        checkScope(entrySessionId, entryAccountId)
        val block = FamilyInvitationPolicy.blockReason(
            current,
            invite,
            activeMatch,
            hasBootstrap,
            pending != null && str(pending, "accountId") == entryAccountId && str(pending, "input") != input,
        )
        // Works on a copy, so the invite response itself is not changed. An empty entryBlock means
        // nothing blocks the join.
        return JSONObject(invite.toString())
            .put("entryBlock", block ?: "")
            .put("currentFamilyName", family?.let { str(it, "displayName") } ?: "")
            .put("currentRole", currentRole ?: "")
            .put("entryAccountId", entryAccountId)
            .put("entrySessionId", entrySessionId)
    }

    /**
     * Fails with IDENTITY_CHANGED when the session id changed, when the user is logged out, or
     * when the session now belongs to another account.
     */
    private fun checkScope(sessionId: String?, accountId: String) {
        ensureRequestSession(sessionId, true)
        if (!state.value.loggedIn || session?.optJSONObject("account")?.let { str(it, "accountId") } != accountId) {
            throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

    // Previews and accepts a family invitation; on failure, drops permanently rejected invites
    // and refreshes the account context before rethrowing the original error.
    suspend fun acceptInvite(input: String) = action {
        // The preview repeats every check, so acceptance always starts from live server data.
        val preview = previewInvite(input)
        // A non-empty entryBlock is thrown as the 409 code, and message() may map it to text, for
        // example FAMILY_INVITE_USED.
        preview.str("entryBlock").takeIf(String::isNotEmpty)?.let { throw ApiException(409, it) }
        val initiator = preview.str("entryAccountId")
        val sessionId = preview.str("entrySessionId")
        ensureRequestSession(sessionId, true)
        val body = parseInvite(input)
        // The attempt is recorded before the accept request, so an unconfirmed join can be
        // detected later.
        withContext(Dispatchers.IO) { AcceptInviteSaveStep(this@ParentRepository, input, initiator).run() }
        ensureRequestSession(sessionId, true)
        try {
            val acceptResponse = request("POST", "account/family/invites/accept", body)
            FamilyInvitationPolicy.validateContext(acceptResponse, initiator)
            val family = acceptResponse.optJSONObject("family")
            val role = family?.optJSONObject("membership")?.str("role")
            // Accepting must make this account a PARENT. Any other role counts as a malformed
            // reply.
            if (role != "PARENT") throw ApiException(502, "INVALID_RESPONSE")
            withContext(Dispatchers.IO) { AcceptInviteClearStep(this@ParentRepository).run() }
            // cancelInvitation compares against the stored trimmed value, so an untrimmed input
            // leaves the pending invitation in place.
            cancelInvitation(input)
            reload()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            ensureRequestSession(sessionId, true)
            // Only a permanent rejection drops the invitation and the stored attempt. Retryable
            // failures keep both for another try.
            if (FamilyInvitationPolicy.permanent(error)) {
                cancelInvitation(input)
                withContext(Dispatchers.IO) { AcceptInviteDiscardStep(this@ParentRepository).run() }
            }
            try {
                val context = request("GET", "account/context")
                FamilyInvitationPolicy.validateContext(context, initiator)
                // The refreshed context replaces accountContext only when it contains a family.
                if (context.optJSONObject("family") != null) mutable.value = state.value.copy(accountContext = context)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A failed context refresh does not replace the original error.
            }
            throw error
        }
    }

    private fun parseInvite(input: String): JSONObject = ParentProtocol.invite(input)

    suspend fun createChild(
        name: String,
        birthYear: Int? = null,
        grade: String? = null,
        avatarSymbol: String?,
    ): String = action {
        // The owner's first child opens onboarding. Its scope is set in memory here, and the step
        // below runs with it.
        if (state.value.children.isEmpty() && state.value.membershipRole == "OWNER") {
            val familyScope = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
            onboardingScope = familyScope
            withContext(Dispatchers.IO) { CreateChildOnboardingStep(this@ParentRepository).run() }
        }
        val payload = json(
            "familyId" to familyId(),
            "serviceRegion" to "mainlandChina",
            "displayName" to name.trim(),
            "avatarSymbol" to BundledArtwork.childAvatarSymbol(avatarSymbol),
        )
        // A stored creation from an earlier attempt must belong to the current account, or the
        // call fails with 409.
        val pending = withContext(Dispatchers.IO) { CreateChildPendingRead(this@ParentRepository).run() }
        if (pending != null) {
            val ownerAccount = pending.str("accountId")
            val currentAccount = session?.optJSONObject("account")?.str("accountId")
            if (ownerAccount != currentAccount) throw ApiException(409, "IDENTITY_CHANGED")
        }
        val inputs = pending?.optJSONObject("inputs")
        // Resending the stored body keeps the same childId, so a retry cannot create a second
        // child. Only a new creation gets a fresh UUID.
        val body = pending?.optJSONObject("body") ?: JSONObject(payload.toString()).put(
            "childId",
            UUID.randomUUID().toString(),
        )
        // Records the original and current inputs with the body before sending.
        withContext(Dispatchers.IO) { CreateChildPendingStep(this@ParentRepository, originalInputs = inputs, inputs = payload, body = body).run() }
        try {
            request("POST", "account/family/children", body)
            withContext(Dispatchers.IO) { CreateChildClearStep(this@ParentRepository).run() }
        } catch (error: ApiException) {
            // A 4xx other than 401 or 429 is final, so the stored creation is discarded. Other
            // failures keep it for a retry.
            if (error.status in 400..499 && error.status !in setOf(401, 429)) withContext(Dispatchers.IO) { CreateChildDiscardStep(this@ParentRepository).run() }
            throw error
        }
        reload()
        // If a stored body with different inputs was sent, the child from the earlier inputs now
        // exists. For example, a retry named "Mia" after a pending "Max" creates "Max" and reports
        // PREVIOUS_ACTION_CONFIRMED.
        if (inputs != null && inputs.toString() != payload.toString()) throw ApiException(409, "PREVIOUS_ACTION_CONFIRMED")
        body.getString("childId")
    }

    suspend fun updateChild(
        child: JSONObject,
        name: String,
        birthYear: Int?,
        grade: String?,
        avatarSymbol: String? = null,
    ): Unit = action(key = OperationKey.profile(child.str("childId"))) {
        // The profile is written as a CHILD_PROFILE mutation with the child's revision as the
        // expected base.
        mutate(
            "CHILD_PROFILE", child.str("childId"),
            ChildProfilePolicy.payload(
                name,
                avatarSymbol,
            ),
            child.optInt("revision"),
        )
    }

    // Checks permissions and identity, stages an optional photo, merges the pending
    // draft into the stored drafts and publishes them.
        suspend fun saveChildProfile(child: JSONObject, name: String, avatar: String?, photo: Uri?, crop: ImageCrop?) {
        // The scope is captured before the slow image preparation and checked again under the
        // lock.
        val scope = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        if (!ChildProfilePolicy.editable(state.value, child)) throw ApiException(403, "FORBIDDEN")
        val childId = child.str("childId"); canonicalId(childId)
        // The photo is prepared on IO before the lock is taken, so other draft work is not held up
        // by image decoding.
        val image = photo?.let { withContext(Dispatchers.IO) { ParentImages.prepare(app, it, crop) } }
        profileDraftMutex.withLock {
            // Re-checked after waiting for the lock. error() throws an IllegalStateException.
            if (getImageScope() != scope) error("IDENTITY_CHANGED")
            val drafts = withContext(Dispatchers.IO) { vault.get("child_profile_drafts") }
                ?: json("scope" to scope, "items" to JSONArray())
            // A vault draft list from another scope is refused instead of being merged.
            if (drafts.str("scope") != scope) throw ApiException(409, "IDENTITY_CHANGED")
            val existing = drafts.objects("items").firstOrNull { it.str("childId") == childId }
            // Only a NEEDS_REVIEW draft may be replaced. A draft still uploading or awaiting
            // confirmation blocks a new edit with PROFILE_PENDING_CONFIRMATION.
            if (existing != null && existing.str("stage") != "NEEDS_REVIEW") throw ApiException(409, "PROFILE_PENDING_CONFIRMATION")
            val draft = json("mutationId" to UUID.randomUUID().toString(), "childId" to childId, "name" to name.trim(), "avatar" to avatar, "revision" to child.optInt("revision"), "stage" to "PENDING_CONFIRMATION")
            // The photo goes to a new random .jpg file and the stage becomes PENDING_UPLOAD, so
            // flushProfileDrafts uploads it first.
            image?.let { prepared ->
                val directory = File(app.filesDir, "pending-profile-images").apply { mkdirs() }
                val file = File(directory, "${UUID.randomUUID()}.jpg")
                withContext(Dispatchers.IO) { SaveChildProfileImageStep(file, prepared)(this) }
                draft.put("imageFile", file.name).put("width", prepared.width).put("height", prepared.height).put("stage", "PENDING_UPLOAD")
            }
            // A name-only edit keeps the earlier draft's photo, upload progress and avatar symbol,
            // so its started upload is not lost.
            if (image == null && avatar == null && existing != null) {
                listOf("imageFile", "width", "height", "uploadedAsset", "uploadId").forEach { if (existing.has(it)) draft.put(it, existing.opt(it)) }
                existing.str("avatar").takeIf { it.isNotEmpty() }?.let { draft.put("avatar", it) }
            }
            // Keeps exactly one draft per child, placing the new draft last.
            val next = JSONArray(drafts.objects("items").filterNot { it.str("childId") == childId } + draft)
            drafts.put("items", next)
            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", drafts) }
            publishProfileDrafts(drafts)
            // The replaced draft's photo file is deleted after the new list is saved, so a failed
            // save leaves the old file in place.
            existing?.str("imageFile")?.takeIf { it.isNotBlank() && it != draft.str("imageFile") }?.let {
                withContext(Dispatchers.IO) { File(app.filesDir, "pending-profile-images/$it").delete() }
            }
        }
        requestForegroundSync()
    }

    // Drafts saved for a different image scope are discarded; the rest are keyed by child id.
    private fun publishProfileDrafts(parsed: JSONObject?) {
        // Drafts from another image scope are published as empty, while the vault copy is left as
        // it is.
        val array = if (parsed != null && parsed.str("scope") == imageScope) parsed.objects("items") else emptyList()
        mutable.value = state.value.copy(profileDrafts = array.associateBy { it.str("childId") })
    }

    internal suspend fun restoreProfileDrafts() {
        val parsed = withContext(Dispatchers.IO) { vault.get("child_profile_drafts") }
        publishProfileDrafts(parsed)
    }

    /**
     * Sends each draft in stages and saves progress to the vault after each one: profile fields,
     * upload id, uploaded asset, avatar change, then removal. A crash therefore resumes at the
     * last saved stage instead of repeating finished work.
     */
    private suspend fun flushProfileDrafts() {
        profileDraftMutex.withLock {
            val pending = withContext(Dispatchers.IO) {
                vault.get("child_profile_drafts")
            } ?: return
            if (pending.str("scope") != imageScope) {
                // Drafts saved under another scope are dropped together with their images
                withContext(Dispatchers.IO) {
                    vault.put("child_profile_drafts", null)
                    File(app.filesDir, "pending-profile-images").deleteRecursively()
                }
                publishProfileDrafts(null)
                return
            }
            // Items are changed in place, and each vault put writes the whole pending object, so
            // every checkpoint saves all items.
            for (item in pending.objects("items")) {
                val child = state.value.snapshot
                    ?.objects("children")
                    ?.firstOrNull { it.str("childId") == item.str("childId") && it.isNull("deletedAt") }
                // Drafts for deleted or no-longer-editable children stay stored but are skipped.
                if (child == null || !ChildProfilePolicy.editable(state.value, child)) continue
                // Drafts waiting for the user's review are not resent automatically.
                if (item.str("stage") == "NEEDS_REVIEW") continue
                try {
                    // profileConfirmed prevents the profile mutation from being sent again after a
                    // crash during the later image steps.
                    if (!item.optBoolean("profileConfirmed")) {
                        // The mutation id is saved before sending, so a replay reuses it instead
                        // of creating a new one.
                        if (item.str("mutationId").isBlank()) {
                            item.put("mutationId", UUID.randomUUID().toString())
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                        }
                        val avatar = item.str("avatar")
                        // recoveryReload = false makes mutate throw 503 SYNC_RETRY instead of
                        // reloading when it finds an earlier unconfirmed write.
                        mutate(
                            "CHILD_PROFILE",
                            item.str("childId"),
                            ChildProfilePolicy.payload(item.str("name"), if (avatar.isNotEmpty()) avatar else null),
                            item.optInt("revision"),
                            recoveryReload = false,
                            mutationId = item.str("mutationId"),
                        )
                        item.put("profileConfirmed", true)
                        withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                    }
                    val fileName = item.str("imageFile")
                    if (fileName.isNotBlank()) {
                        val file = File(app.filesDir, "pending-profile-images/$fileName")
                        // A stored uploadId means an earlier run started this upload, so
                        // uploadPreparedImage first tries to complete it.
                        val resumeUpload = item.str("uploadId").isNotBlank()
                        if (!resumeUpload) {
                            item.put("uploadId", UUID.randomUUID().toString())
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                        }
                        // A stored uploadedAsset skips the file read and the upload entirely.
                        val asset = item.str("uploadedAsset").ifBlank { null } ?: run {
                            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                            val uploaded = uploadPreparedImage(
                                ParentImages.Image(bytes, item.optInt("width"), item.optInt("height")),
                                "CHILD_AVATAR",
                                item.str("childId"),
                                item.str("uploadId"),
                                resumeUpload,
                            )
                            item.put("uploadedAsset", uploaded)
                            // After the upload, the draft is back at PENDING_CONFIRMATION until
                            // the avatar PUT succeeds.
                            item.put("stage", "PENDING_CONFIRMATION")
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                            uploaded
                        }
                        val childId = item.str("childId")
                        val response = request(
                            "PUT",
                            "families/${familyId()}/children/${item.str("childId")}/avatar",
                            json("mediaAssetId" to asset),
                        )
                        applyAvatar(childId, response)
                    } else if (item.str("avatar").isNotEmpty() && child.str("avatarMediaAssetId").isNotEmpty()) {
                        val childId = item.str("childId")
                        val response = request(
                            "DELETE",
                            "families/${familyId()}/children/${item.str("childId")}/avatar",
                            json("avatarSymbol" to item.str("avatar")),
                        )
                        applyAvatar(childId, response)
                    }
                    // The item is removed only after all its steps succeed, and its image file is
                    // deleted in the same IO block.
                    val remaining = pending.objects("items").filter { it.str("childId") != item.str("childId") }
                    pending.put("items", JSONArray(remaining))
                    withContext(Dispatchers.IO) {
                        vault.put("child_profile_drafts", pending)
                        if (fileName.isNotBlank()) {
                            File(app.filesDir, "pending-profile-images/$fileName").delete()
                        }
                    }
                } catch (e: ApiException) {
                    // If the scope changed during the flush, the error is rethrown instead of
                    // marking the draft, so it is not recorded against the new identity.
                    if (pending.str("scope") != imageScope) throw e
                    // Client errors other than auth and rate limits park the draft for review
                    // Other statuses, 401 and 429 end the flush and leave remaining items for the
                    // next run.
                    if (e.status !in 400..499 || e.status in setOf(401, 429)) throw e
                    // The item is parked with the error code and the loop continues with the next
                    // child.
                    item.put("stage", "NEEDS_REVIEW").put("error", e.code)
                    withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                }
            }
            // Not reached when an error is rethrown above. The published drafts then stay as they
            // were, while the vault holds the saved checkpoints.
            publishProfileDrafts(pending)
        }
    }

    suspend fun saveTask(
        task: JSONObject?,
        childId: String,
        title: String,
        detail: String,
        rewardMinutes: Int,
        reviewMode: String = "MANUAL",
        repeatType: String = "DAILY",
        repeatDays: List<Int> = emptyList(),
        evidenceRequired: Boolean = false,
        options: JSONObject? = null,
    ) {
        // An unsaved task uses "new:<childId>", so two creations for the same child count as the
        // same target.
        action(key = OperationKey.task(task?.str("taskId") ?: "new:$childId")) {
            TaskSaver(
                repeatType = repeatType, childId = childId, title = title, detail = detail, task = task,
                evidenceRequired = evidenceRequired, reviewMode = reviewMode, rewardMinutes = rewardMinutes,
                repeatDays = repeatDays, options = options, repository = this@ParentRepository,
            )()
        }
    }

    suspend fun deleteTask(task: JSONObject) {
        action(key = OperationKey.task(task.str("taskId"))) {
            // A delete sends an empty payload with the task's revision as the expected base.
            mutate("TASK_ITEM", task.str("taskId"), json(), task.optInt("revision"), "DELETE")
        }
    }

    suspend fun setTaskActive(task: JSONObject, active: Boolean) {
        action(key = OperationKey.task(task.str("taskId"))) {
            // The full canonical payload is resent with only isActive changed.
            val payload = taskPayloadFromCanonical(task).put("isActive", active)
            mutate("TASK_ITEM", task.str("taskId"), payload, task.optInt("revision"))
        }
    }

    suspend fun reorderTasks(childId: String, taskIds: List<String>, weekday: Int? = null) {
        // Reorders for the same child and weekday share a key and cannot run at the same time. A
        // null weekday is its own key.
        action(key = OperationKey.order(childId, weekday)) {
            reorderTaskSteps(weekday, childId, taskIds)
        }
    }

    suspend fun resetTaskOrder(childId: String, weekday: Int? = null) {
        action(key = OperationKey.order(childId, weekday)) {
            resetTaskOrderSteps(weekday, childId)
        }
    }

    // Copies the canonical task fields into a new write payload; missing fields become JSON null.
    private fun taskPayloadFromCanonical(task: JSONObject): JSONObject {
        val payload = json()
        for (key in listOf(
            "childId", "title", "detail", "category", "iconKey",
            "evidenceRequirement", "reviewMode", "allowsPhotoEvidence", "allowsVideoEvidence",
            "allowsAudioEvidence", "rewardMinutes", "growthPoints", "repeatType", "repeatDays",
            "oneTimeCycleStartedAt", "oneTimeScheduleKind", "oneTimeScheduledDate", "dailyLimit",
            "weekendRewardMultiplier", "isActive",
        )) {
            // A missing field is sent as an explicit JSON null instead of being left out.
            payload.put(key, task.opt(key) ?: JSONObject.NULL)
        }
        return payload
    }

    internal suspend fun saveEntertainmentPolicy(
        childId: String,
        policyId: String,
        revision: Int,
        values: EntertainmentRulesValues,
    ) {
        action(key = OperationKey.entertainment(childId)) {
            // The payload is built from the current state when the action runs, not when it was
            // queued.
            val payload = entertainmentPolicyPayload(state.value, childId, policyId, revision, values)
            mutate("CHILD_ENTERTAINMENT_POLICY", policyId, payload, revision)
        }
    }

    /**
     * Records a review decision locally without waiting for the server. It runs under
     * reviewDraftMutex instead of actionMutex and stores a PENDING draft, which flushReviewDrafts
     * sends later.
     */
    suspend fun review(completionId: String, decision: String, reason: String? = null) {
        withContext(OperationTiming("review")) {
            val identity = getForegroundIdentity()
            val operationId = OperationKey.review(completionId)

            OperationTiming.Key.mark("click")
            // Unlike action(), the target goes straight to SAVING with no QUEUED phase.
            synchronized(operationStateLock) {
                if (mutable.value.operating(operationId)) throw ApiException(409, "ACTION_IN_PROGRESS")
                mutable.value = mutable.value.copy(
                    operations = mutable.value.operations + (operationId to OperationPhase.SAVING),
                    error = null
                )
            }

            OperationTiming.Key.mark("feedback_published")

            try {
                reviewDraftMutex.withLock {
                    ensureNotRevoked()
                    if (identity == null || identity != getForegroundIdentity()) throw ApiException(409, "IDENTITY_CHANGED")

                    val currentState = mutable.value

                    // A running global action (busy) also blocks reviewing.
                    if (!currentState.canWrite || currentState.busy) throw ApiException(403, "FORBIDDEN")

                    canonicalId(completionId)

                    val draftStage =
                        currentState.reviewDrafts[completionId]
                            ?.str("stage")

                    // PENDING or CONFIRMED drafts block a second decision. A FAILED draft may be
                    // replaced.
                    if (draftStage == "PENDING" || draftStage == "CONFIRMED") {
                        throw ApiException(409, "ACTION_IN_PROGRESS")
                    }

                    val pending =
                        currentState.pendingReviews.firstOrNull {
                            it.str("completionId") == completionId
                        }

                    // A completion that is no longer pending either already has a review
                    // (conflict) or has run past its review window (expired).
                    if (pending == null) {
                        val alreadyReviewed =
                            currentState.reviews.any {
                                it.str("completionId") == completionId
                            }

                        throw ApiException(
                            409,
                            if (alreadyReviewed) "TASK_REVIEW_CONFLICT" else "TASK_REVIEW_EXPIRED"
                        )
                    }

                    // The pending completion must belong to the loaded family and to a child the
                    // state knows.
                    if (pending.str("familyId") != familyId()) throw ApiException(403, "FORBIDDEN")
                    if (currentState.children.none { it.str("childId") == pending.str("childId") }) {
                        throw ApiException(403, "FORBIDDEN")
                    }

                    // Only exactly zero blocks the review.
                    if (currentState.availableRemoteReviews == 0) {
                        throw ApiException(403, "REMOTE_REVIEW_QUOTA_EXHAUSTED")
                    }

                    if (decision !in setOf("APPROVED", "REJECTED", "RETURNED_FOR_RETRY")) {
                        throw ApiException(400, "VALIDATION_FAILED")
                    }

                    // Rejecting or returning needs a reason of 1–500 characters after trimming.
                    // For example, "  " or a 501-character reason fails.
                    if (decision != "APPROVED" && (reason.isNullOrBlank() || reason.trim().length > 500)) {
                        throw ApiException(400, "VALIDATION_FAILED")
                    }

                    // Approval also requires the completion's evidence to be ready, as judged by
                    // EvidencePolicy.
                    if (decision == "APPROVED" && !EvidencePolicy.readyForApproval(currentState, pending)) {
                        throw ApiException(409, "TASK_EVIDENCE_NOT_READY")
                    }

                    val imageScope = getImageScope() ?: throw ApiException(403, "FORBIDDEN")

                    val reviewPayload =
                        json(
                            "completionId" to completionId,
                            "decision" to decision,
                            "reviewedAt" to ServerClock.now().toString(),
                            "reviewTimeSource" to "SERVER_RECEIPT"
                        )

                    // reason cannot be null here, because the check above already rejected blank
                    // reasons for non-approvals.
                    if (decision != "APPROVED") {
                        reviewPayload.put("rejectionReason", reason!!.trim())
                    }

                    // Each decision gets a fresh mutationId, which later links the server
                    // acknowledgement back to this draft.
                    val nextDraft =
                        json(
                            "completionId" to completionId,
                            "mutationId" to UUID.randomUUID().toString(),
                            "stage" to "PENDING",
                            "payload" to reviewPayload
                        )

                    val targetCache: JSONObject? =
                        withContext(Dispatchers.IO) {
                            reviewDraftStored()
                        }

                    // Stored drafts of another image scope are discarded.
                    val baseReviewItems =
                        if (targetCache != null && targetCache.str("scope") == imageScope) {
                            targetCache.objects("items")
                        } else {
                            emptyList()
                        }

                    // Replaces any earlier draft for this completion, such as a FAILED one,
                    // keeping one draft per completion.
                    val nextReviewItems =
                        JSONArray(
                            baseReviewItems.filterNot {
                                it.str("completionId") == completionId
                            } + nextDraft
                        )

                    val nextReviewCache =
                        json(
                            "scope" to imageScope,
                            "items" to nextReviewItems
                        )

                    withContext(Dispatchers.IO) {
                        storeReviewDraft(nextReviewCache)
                    }

                    // The identity is re-checked after the vault write. On a change, the local
                    // state is not updated, while the stored list keeps the new draft under the
                    // old scope.
                    if (identity != getForegroundIdentity()) throw ApiException(409, "IDENTITY_CHANGED")

                    publishReviewDrafts(nextReviewCache)
                    OperationTiming.Key.mark("local_review_published")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (identity == getForegroundIdentity()) {
                    mutable.value = mutable.value.copy(error = message(error))
                }
                throw error
            } finally {
                // The operation entry is removed only under the same identity.
                if (identity == getForegroundIdentity()) {
                    synchronized(operationStateLock) {
                        mutable.value = mutable.value.copy(
                            operations = mutable.value.operations - operationId
                        )
                    }
                }
                // A refresh is always requested so the new draft is sent promptly.
                foregroundDemand.request()
                OperationTiming.Key.mark("busy_released")
            }
        }
    }

    // ---- Review drafts ----

    /** Publishes the drafts of the current image scope into `ParentState.reviewDrafts`, keyed by
     *  `completionId`; drafts of another scope (or with no scope set) are dropped. */
    private fun publishReviewDrafts(drafts: JSONObject?) {
        val items = drafts
            ?.takeIf { it.str("scope") == imageScope && imageScope != null }
            ?.objects("items")
            ?: emptyList()
        mutable.value = state.value.copy(
            reviewDrafts = items.associateBy { it.str("completionId") },
        )
    }

    /** Reads the stored drafts under [reviewDraftMutex] and publishes them. */
    internal suspend fun restoreReviewDrafts() = reviewDraftMutex.withLock {
        publishReviewDrafts(withContext(Dispatchers.IO) { vault.get("review_drafts") })
    }

    /** Removes CONFIRMED drafts of the current scope from the stored drafts, writes the rest back
     *  and publishes them. Nothing is written when no draft was removed. */
    private suspend fun releaseConfirmedReviewDrafts() = reviewDraftMutex.withLock {
        val drafts = withContext(Dispatchers.IO) { vault.get("review_drafts") } ?: return@withLock
        if (drafts.str("scope") != imageScope) return@withLock
        val all = drafts.objects("items")
        val kept = all.filter { it.str("stage") != "CONFIRMED" }
        if (kept.size == all.size) return@withLock
        drafts.put("items", JSONArray(kept))
        withContext(Dispatchers.IO) { vault.put("review_drafts", drafts) }
        publishReviewDrafts(drafts)
    }

    // Marks the stored draft of this mutation as confirmed or failed, then republishes the drafts.
    private suspend fun settleReviewDraft(body: JSONObject, error: ApiException? = null) {
        // Only review mutations have drafts. Other entity types pass through unchanged.
        reviewDraftMutex.withLock {
            if (body.str("entityType") == "REVIEW_RESULT") {
                val drafts = withContext(Dispatchers.IO) { vault.get("review_drafts") }
                // Drafts stored under another scope are left untouched.
                if (drafts != null && drafts.str("scope") == imageScope) {
                    val item = drafts.objects("items").firstOrNull {
                        it.str("mutationId") == body.str("mutationId")
                    }
                    if (item != null) {
                        // This edits the item inside drafts, so the put below stores the change.
                        item.put("stage", if (error == null) "CONFIRMED" else "FAILED")
                        if (error != null) item.put("error", error.code)
                        withContext(Dispatchers.IO) { vault.put("review_drafts", drafts) }
                        publishReviewDrafts(drafts)
                        // A failure is also shown as the error message and triggers a refresh, so
                        // the rejected review disappears from pending data.
                        if (error != null) {
                            mutable.value = state.value.copy(error = message(error))
                            foregroundDemand.request()
                        }
                    }
                }
            }
        }
    }

    @Throws(ApiException::class, JSONException::class)
    private suspend fun flushReviewDrafts() {
        if (!state.value.canWrite) return
        // The scope is captured once. The loop stops as soon as the scope or write permission
        // changes, leaving the remaining drafts for later.
        val expectedScope = imageScope ?: return
        val drafts = state.value.reviewDrafts.values
            .filter { it.str("stage") == "PENDING" }
        for (draft in drafts) {
            if (imageScope != expectedScope || !state.value.canWrite) return
            try {
                // Reviews carry no base revision, and the stored mutationId makes a resend
                // idempotent.
                mutate(
                    "REVIEW_RESULT",
                    draft.str("completionId"),
                    draft.getJSONObject("payload"),
                    null,
                    recoveryReload = false,
                    mutationId = draft.str("mutationId")
                )
            } catch (error: ApiException) {
                val latest = state.value.reviewDrafts[draft.str("completionId")]
                // A failure is tolerated only when sendPending already marked the draft FAILED.
                // Any other error ends the flush.
                if (latest?.str("stage") != "FAILED") throw error
            }
        }
    }

    /**
     * Refuses while a local review of the same completion awaits confirmation, and requires an
     * existing review, otherwise 404.
     */
    suspend fun revokeReview(completionId: String, reason: String) = action(key = OperationKey.review(completionId)) {
        if (state.value.reviewAwaitingConfirmation(completionId)) throw ApiException(409, "ACTION_IN_PROGRESS")
        state.value.reviews.firstOrNull { it.str("completionId") == completionId } ?: throw ApiException(404, "RESOURCE_NOT_FOUND")
        mutate("REVIEW_RESULT", completionId, json(
            "completionId" to completionId,
            "revoked" to true,
            "revokedAt" to Instant.now().toString(),
            "revocationReason" to reason
        ), null)
    }

    /**
     * Convenience overload; a null reason is sent as an empty string.
     */
    suspend fun revokeReview(item: JSONObject, reason: String? = null) = revokeReview(item.str("completionId"), reason.orEmpty())
    suspend fun saveRewardPlan(
        plan: JSONObject?,
        childId: String,
        periodType: String,
        title: String,
        note: String,
        isEnabled: Boolean = true,
        nextPeriod: Boolean = false,
        artworkKey: String? = null
    ) = action(key = OperationKey.reward(plan?.str("familyRewardPlanId") ?: "new:$childId:$periodType:$nextPeriod")) {
        RewardPlanSaver(
            artworkKey = artworkKey, periodType = periodType, nextPeriod = nextPeriod, childId = childId, plan = plan,
            title = title, note = note, isEnabled = isEnabled, repository = this@ParentRepository,
        )()
    }

    suspend fun fulfillReward(record: JSONObject) {
        action(key = OperationKey.fulfillment(str(record,"familyRewardRecordId"))) {
            // Copies the record's snapshot fields, with missing ones as JSON null, so the
            // FULFILLED write keeps all of them.
            val payload=json(); listOf("familyRewardPlanId","childId","periodType","periodStartDate","periodEndDate","titleSnapshot","noteSnapshot","defaultArtworkKeySnapshot","imageMediaAssetIdSnapshot","coverFocusXSnapshot","coverFocusYSnapshot","coverZoomSnapshot","targetDaysSnapshot","growthDaysAtUnlock","unlockedAt").forEach{payload.put(it,record.opt(it)?:JSONObject.NULL)}
            payload.put("status","FULFILLED").put("fulfilledAt",Instant.now().toString())
            mutate("FAMILY_REWARD_RECORD", str(record,"familyRewardRecordId"), payload, record.optInt("revision"))
        }
    }
    internal suspend fun saveGrowthGoal(childId: String, goalType: String, value: Int, mode: GrowthGoalStart) {
        action(key = OperationKey.goal(childId, goalType)) {
            val current = state.value
            // Makes sure the snapshot covers today: a full reload on a new day, otherwise a pull,
            // before the edits are computed.
            if (current.snapshot?.let { str(it, "localHotDay") } != LocalDate.now().toString()) {
                reload()
            } else {
                pullChanges()
            }
            val edits = growthGoalEdits(state.value, childId, goalType, value, mode)
            try {
                edits.forEach { edit ->
                    val existing = edit.row
                    // A new schedule reuses the entity id of an identical pending creation, so a
                    // retry does not create a duplicate.
                    val id = existing?.let { str(it, "growthGoalScheduleId") } ?: creationId("GROWTH_GOAL_SCHEDULE", edit.payload)
                    mutate("GROWTH_GOAL_SCHEDULE", id, edit.payload, existing?.optInt("revision"), if (edit.delete) "DELETE" else "UPSERT")
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // After a partial failure, a best-effort pull shows which edits were applied. Its
                // own failure is ignored and the original error is thrown.
                runCatching { pullChanges() }
                throw error
            }
        }
    }

    /**
     * Pages through the archive 200 at a time and concatenates each entity list across pages.
     * Nothing is written to state, and the image scope is checked only at the end.
     */
    suspend fun loadArchive(childId: String, startKey: String, endKey: String, scope: String = "MONTH_SUMMARY"): JSONObject {
        val identity = getImageScope() ?: throw ApiException(403, "FORBIDDEN"); var cursor: String? = null
        var result = json("domainEntities" to json())
        do {
            val body = json("familyId" to familyId(), "serviceRegion" to "mainlandChina", "childId" to childId, "timeZoneIdentifier" to ZoneId.systemDefault().id, "rangeStartKey" to startKey, "rangeEndKey" to endKey, "scope" to scope, "limit" to 200)
            cursor?.let { body.put("cursor", it) }
            val page = request("POST", "sync/archive", body)
            val entities = page.optJSONObject("domainEntities") ?: json()
            // Arrays are appended key by key, and a key first seen on a later page gets its own
            // new array.
            val keys = entities.keys(); while (keys.hasNext()) { val key = keys.next(); val dst = result.getJSONObject("domainEntities"); val target = dst.optJSONArray(key) ?: JSONArray().also{dst.put(key,it)}; objects(entities,key).forEach { target.put(it) } }
            // taskCompletions and reviewResults are top-level lists, so they are collected outside
            // domainEntities.
            listOf("taskCompletions", "reviewResults").forEach { key -> val target = result.optJSONArray(key) ?: JSONArray().also{result.put(key,it)}; objects(page,key).forEach { target.put(it) } }
            val next = str(page,"nextCursor").takeIf{it.isNotEmpty()}
            // A page that reports more data must hand out a new cursor, otherwise paging would never end
            if (page.optBoolean("hasMore") && (next == null || next == cursor)) throw ApiException(502,"INVALID_RESPONSE")
            // hasMore with a fresh cursor continues the loop. Otherwise cursor becomes null and
            // the loop ends.
            cursor = if (page.optBoolean("hasMore")) next else null
        } while(cursor != null)
        if (getImageScope() != identity) throw ApiException(409, "IDENTITY_CHANGED")
        return result
    }
    @Throws(JSONException::class)
    fun evidenceForCompletion(completionId: String): JSONObject? {
        val domain = state.value.snapshot?.optJSONObject("domainEntities") ?: return null
        val evidence = objects(domain, "taskEvidence").firstOrNull { str(it, "completionId") == completionId } ?: return null
        val id = str(evidence, "taskEvidenceId"); val media = objects(domain, "mediaAssets").filter { it.optJSONObject("evidenceLink")?.let { link -> str(link, "taskEvidenceId") } == id }
        return JSONObject(evidence.toString()).put("mediaAssets", JSONArray(media))
    }

    suspend fun mediaDownload(assetId: String): JSONObject {
        // Needs an unrevoked device, a canonical asset id and an image scope. The scope is checked
        // again after the call.
        ensureNotRevoked(); canonicalId(assetId); val expected = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        return request("POST", "families/${familyId()}/media-assets/$assetId/download-authorizations", json()).also {
            if (getImageScope() != expected) throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

    // A missing, expired or revoked invite, or a missing entitlement, means there is no active invite.
    private suspend fun readInvite(): JSONObject? = try {
        request("GET", "account/family/invites/active")
    } catch (error: ApiException) {
        // Any other error, including network failure, is rethrown.
        if (setOf("FAMILY_INVITE_NOT_FOUND", "FAMILY_INVITE_EXPIRED", "FAMILY_INVITE_REVOKED", "ENTITLEMENT_REQUIRED").contains(error.code)) null else throw error
    }

    suspend fun createInvite(): JSONObject = inviteMutex.withLock {
        // Creating needs live data, so an offline snapshot fails with 503 ONLINE_REQUIRED.
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        val expected = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
        request("POST", "account/family/invites", json()).also { value ->
            if (expected != currentFamilyScope()) throw ApiException(409, "IDENTITY_CHANGED")
            mutable.value = state.value.copy(invite = value)
        }
    }

    internal suspend fun activeInvite(): JSONObject? = inviteMutex.withLock {
        // A scope change during the read leaves the cached invite as it was, while the fresh value
        // is still returned.
        val expected = currentFamilyScope(); readInvite().also { value ->
            if (expected == currentFamilyScope()) mutable.value = state.value.copy(invite = value)
        }
    }

    /**
     * Revokes the invite the user is looking at only after confirming it is still the active one.
     * A marker written before the DELETE makes an unresolved earlier revoke end in a forced
     * recheck.
     */
    suspend fun revokeInvite() {
        inviteMutex.withLock {
            if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
            val requestedScope = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
            // The code on screen is what the user means to revoke, and it is compared with the
            // live one below.
            val requestedCode = state.value.invite?.str("inviteCode") ?: throw ApiException(409, "FAMILY_INVITE_NOT_FOUND")
            // Read before the refresh. A marker from an earlier attempt means that attempt's
            // result was never confirmed.
            val hadPendingRevoke: JSONObject? = withContext(Dispatchers.IO) { vault.get("invite_revoke_pending") }
            val refreshed = readInvite()
            if (requestedScope != currentFamilyScope()) throw ApiException(409, "IDENTITY_CHANGED")
            mutable.value = state.value.copy(invite = refreshed)
            // A revoke marker left from an earlier attempt: clear it and ask for a recheck.
            if (hadPendingRevoke != null) {
                withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
                throw ApiException(409, "INVITE_RECHECKED")
            }
            val refreshedCode = refreshed?.str("inviteCode")
            // A different live invite, or a changed family, means the user saw stale data, so they
            // must look again.
            if (requestedScope != currentFamilyScope() || refreshedCode != requestedCode) {
                throw ApiException(409, "INVITE_RECHECKED")
            }
            withContext(Dispatchers.IO) {
                vault.put("invite_revoke_pending", json("scope" to requestedScope, "inviteCode" to requestedCode))
            }
            try {
                request("DELETE", "account/family/invites/active")
                if (requestedScope == currentFamilyScope()) mutable.value = state.value.copy(invite = null)
                withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
            } catch (error: Exception) {
                // A 4xx other than 401 or 429 is a definite answer, so the marker is cleared.
                // Otherwise it stays and the next call reports INVITE_RECHECKED.
                if (error is ApiException && error.status in 400..499 && error.status !in setOf(401, 429)) {
                    withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
                }
                throw error
            }
        }
    }

suspend fun renameFamily(name: String) = action(key = OperationKey.FAMILY_NAME) {
        val response = request(
            "PATCH",
            "account/family/display-name",
            json("displayName" to name.trim()),
        )
        val accountId = response.str("accountId")
        // The reply must match this account, family and region and contain a non-blank name.
        // Otherwise nothing is applied and the call fails with 502.
        if (accountId != mutable.value.accountContext?.str("accountId") ||
            response.str("serviceRegion") != "mainlandChina" ||
            response.optJSONObject("family")?.str("familyId") != familyId() ||
            response.optJSONObject("family")?.str("serviceRegion") != "mainlandChina" ||
            response.optJSONObject("family")?.str("displayName").isNullOrBlank()
        ) throw ApiException(502, "INVALID_RESPONSE")
        val displayName = response.getJSONObject("family").getString("displayName")
        // Copies through toString, so the published objects are new ones rather than the earlier
        // state objects changed in place.
        val context = JSONObject(mutable.value.accountContext.toString()).apply { getJSONObject("family").put("displayName", displayName) }
        val snapshot = mutable.value.snapshot?.let { JSONObject(it.toString()) }
        snapshot?.optJSONObject("family")?.put("displayName", displayName)
        // The confirmed name is applied to the local state without a reload.
        mutable.value = mutable.value.copy(accountContext = context, snapshot = snapshot)
        OperationTiming.mark("canonical_published")
    }
suspend fun removeDevice(id: String) = action {
        // The id must be canonical, and the state reloads after the removal.
        canonicalId(id); request("DELETE", "account/family/devices/$id"); reload()
    }

suspend fun removeMember(id: String) = action {
        canonicalId(id); request("DELETE", "account/family/members/$id"); reload()
    }

suspend fun leaveFamily() = action {
        // Leaving reloads, which clears the snapshot once the context has no family.
        request("POST", "account/family/leave", json()); reload()
    }

suspend fun confirmDowngrade(
        childId: String?,
        deviceBindingId: String?,
        retainedTaskIds: List<String>,
        expectedRevision: Int,
        adjustments: List<JSONObject>,
        expectedTasks: List<JSONObject>,
    ) = action {
        // The account and family are captured before the reload, and the call fails with
        // IDENTITY_CHANGED if either changed.
        val identity = mutable.value.accountContext?.str("accountId")
        val family = familyId()
        reload()
        if (identity != mutable.value.accountContext?.str("accountId") ||
            family != familyId()
        ) throw ApiException(409, "IDENTITY_CHANGED")
        val entitlement = mutable.value.entitlement
            ?: throw ApiException(409, "ENTITLEMENT_UNCONFIRMED")
        // The entitlement must still be DOWNGRADE_PENDING at the revision the user reviewed.
        if (entitlement.str("billingState") != "DOWNGRADE_PENDING" ||
            entitlement.optInt("revision") != expectedRevision
        ) throw ApiException(409, "DOWNGRADE_REVISION_CONFLICT")
        val current = mutable.value.tasks.filter {
            it.str("childId") == childId && it.isNull("deletedAt")
        }
        // The child's live tasks must match the task list the user based the choices on. The match
        // is checked through a fingerprint of each list.
        if (DowngradeDraftPolicy.fingerprint(current) !=
            DowngradeDraftPolicy.fingerprint(expectedTasks)
        ) throw ApiException(409, "DOWNGRADE_REVISION_CONFLICT")
        val body = json(
            "familyId" to family,
            "expectedRevision" to expectedRevision,
            "retainedTaskIds" to JSONArray(retainedTaskIds),
            "scheduleAdjustments" to JSONArray(adjustments),
        )
        // The retained child and device are sent only when chosen.
        if (childId != null) body.put("retainedChildId", childId)
        if (deviceBindingId != null) body.put("retainedDeviceBindingId", deviceBindingId)
        request("POST", "account/family/downgrade", body)
        reload()
    }

    /** Changes the password, or sets a first one when the account has none, then reloads the state. */
    suspend fun changePassword(
        current: String,
        newPassword: String,
    ) = action {
        // With a current password this is a change. Otherwise a first password is set and no
        // current one is sent.
        if (state.value.accountContext?.optBoolean("hasPassword") == true) {
            request(
                "PATCH",
                "auth/password",
                json("currentPassword" to current, "newPassword" to newPassword),
            )
        } else {
            request("POST", "auth/password", json("password" to newPassword))
        }
        reload()
    }

    suspend fun reauthenticate(
        password: String,
        purpose: String,
    ): String? =
        action {
            val accepted =
                request(
                    "POST",
                    "auth/reauthentication/password",
                    json("password" to password, "purpose" to purpose),
                )
            // Returns the proof token that deleteChild, dissolveFamily and deleteAccount send as
            // reauthenticationProofToken.
            accepted.str("reauthenticationProofToken")
        }

    internal suspend fun verificationDelivery(channel: String): VerificationDelivery =
        reauthenticationCodes.state(state.value.accountContext?.str("accountId").orEmpty(), channel)

    suspend fun requestReauthentication(channel: String): JSONObject {
        // A code may only be sent to a verified identity of the requested channel.
        require(ChildProfilePolicy.verifiedIdentities(state.value).any { it.str("type") == channel })
        val accountId = state.value.accountContext?.str("accountId") ?: throw ApiException(401, "UNAUTHORIZED")
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        // Runs outside action(). An offline snapshot is refused before any code is sent, and
        // reauthenticationCodes supplies the idempotency key.
        return reauthenticationCodes.send(accountId, channel) { current ->
            request("POST", "auth/reauthentication/challenges", json("channel" to channel), idempotencyKey = current)
        }
    }

    suspend fun completeReauthentication(
        challengeId: String,
        code: String,
        purpose: String,
    ): String? =
        action {
            // The challenge id goes into the path, so it must be canonical first.
            canonicalId(challengeId)
            val accepted =
                request(
                    "POST",
                    "auth/reauthentication/challenges/$challengeId/complete",
                    json("verificationCode" to code, "purpose" to purpose),
                )
            accepted.str("reauthenticationProofToken")
        }

    /** Starts a verification challenge for binding a phone number or e-mail address. */
    suspend fun requestIdentityBind(identifier: String): JSONObject =
        action {
            // The route and body field follow the '@' rule: email with '@', phone otherwise.
            val type = if (identityType(identifier) == "PHONE") "phone" else "email"
            idempotentOperation(
                "auth/identities/$type/verification-challenges",
                json(
                    (if (type == "phone") "phoneNumber" else "email") to
                        ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
                ),
            )
        }

    suspend fun completeIdentityBind(
        challengeId: String,
        code: String,
    ) = action {
        canonicalId(challengeId)
        // Completed through idempotentOperation, then reloaded so the new identity shows in the
        // account context.
        idempotentOperation(
            "auth/identities/verification-challenges/$challengeId/complete",
            json("verificationCode" to code),
        )
        reload()
    }

    suspend fun startIdentityReplacement(channel: String): JSONObject =
        action {
            // Only "PHONE" and "EMAIL" are accepted. Anything else fails with 400
            // VALIDATION_FAILED.
            val type = identityChannel(channel)
            idempotentOperation("auth/identities/$type/replacement-operations", json())
        }


    suspend fun requestIdentityReplacement(
        operationId: String,
        channel: String,
        currentChallengeId: String,
        currentCode: String,
        newIdentifier: String,
    ): JSONObject = action {
        canonicalId(operationId)
        canonicalId(currentChallengeId)
        val identityChannel = identityChannel(channel)
        // For example, operation id op1 on email gives
        // "auth/identities/email/replacement-operations/op1/replacement-verification-challenges".
        val path = "auth/identities/$identityChannel/replacement-operations/$operationId/replacement-verification-challenges"
        val body = json(
            "currentVerificationChallengeId" to currentChallengeId,
            "currentVerificationCode" to currentCode,
            (if (identityChannel == "phone") "newPhoneNumber" else "newEmail") to
                ParentProtocol.authenticationIdentifier(newIdentifier, "mainlandChina"),
        )
        idempotentOperation(path, body)
    }

    suspend fun completeIdentityReplacement(
        operationId: String,
        replacementChallengeId: String,
        code: String,
    ) = action {
        canonicalId(operationId)
        canonicalId(replacementChallengeId)
        val path = "auth/identities/replacement-operations/$operationId/complete"
        val body = json(
            "replacementVerificationChallengeId" to replacementChallengeId,
            "replacementVerificationCode" to code,
        )
        idempotentOperation(path, body)
        reload()
    }

    /**
     * Maps the upper-case channel names to path segments.
     */
    private fun identityChannel(channel: String): String = when (channel) {
        "PHONE" -> "phone"
        "EMAIL" -> "email"
        else -> throw ApiException(400, "VALIDATION_FAILED")
    }

    suspend fun uploadChildAvatar(childId: String, uri: Uri, crop: ImageCrop? = null) = action(
        key = OperationKey.profile(childId),
    ) {
        canonicalId(childId)
        // The phase shows upload progress until the authorization, byte upload and completion
        // finish.
        operationPhase(OperationKey.profile(childId), OperationPhase.UPLOADING)
        val assetId = uploadImage(uri, "CHILD_AVATAR", childId, crop)
        operationPhase(OperationKey.profile(childId), OperationPhase.CONFIRMING)
        val path = "families/${familyId()}/children/$childId/avatar"
        val body = json("mediaAssetId" to assetId)
        val response = request("PUT", path, body)
        // applyAvatar checks the reply and merges it into the cached child, so no reload is
        // needed.
        applyAvatar(childId, response)
    }

    suspend fun clearChildAvatar(
        childId: String,
        symbol: String = BundledArtwork.DEFAULT_AVATAR_SYMBOL,
    ) = action(key = OperationKey.profile(childId)) {
        canonicalId(childId)
        val path = "families/${familyId()}/children/$childId/avatar"
        // A chosen symbol passes through BundledArtwork.childAvatarSymbol before it is sent, and
        // the default symbol is used when none is given.
        val body = json("avatarSymbol" to BundledArtwork.childAvatarSymbol(symbol))
        val response = request("DELETE", path, body)
        applyAvatar(childId, response)
    }

    suspend fun uploadRewardImage(plan: JSONObject, uri: Uri, crop: ImageCrop? = null) = action(
        key = OperationKey.reward(str(plan, "familyRewardPlanId")),
    ) {
        uploadRewardImageSteps(app, crop, plan, uri)
    }

    // Merges the returned avatar fields into a copy of the cached child and publishes it.
    private suspend fun applyAvatar(
        childId: String,
        entity: JSONObject,
    ) {
        // Without a snapshot there is nothing to merge into.
        val snapshot = state.value.snapshot
            ?: throw ApiException(502, "INVALID_RESPONSE")
        // The reply must match the child, family and region and carry a revision of at least 1.
        if (str(entity, "childId") != childId ||
            str(entity, "familyId") != familyId() ||
            str(entity, "serviceRegion") != "mainlandChina" ||
            entity.optInt("revision") < 1
        ) {
            throw ApiException(502, "INVALID_RESPONSE")
        }
        val child =
            objects(snapshot, "children").find {
                str(
                    it,
                    "childId",
                ) == childId
            }?.let { JSONObject(it.toString()) }
                ?: throw ApiException(502, "INVALID_RESPONSE")
        // Every key from the reply overwrites the same key on a copy of the cached child.
        entity.keys().forEach { key -> child.put(key, entity.get(key)) }
        // Merges a one-child change set whose nextCursor equals the current cursor, so the stored
        // cursor does not move.
        mutable.value = state.value.copy(
            snapshot = SyncSnapshotMerge.apply(
                snapshot,
                json(
                    "familyId" to familyId(),
                    "serviceRegion" to "mainlandChina",
                    "nextCursor" to str(snapshot, "cursor", "0"),
                    "children" to JSONArray(listOf(child)),
                ),
            ),
        )
        OperationTiming.Key.mark("canonical_published")
    }

    private suspend fun uploadImage(
        uri: Uri,
        purpose: String,
        childId: String? = null,
        crop: ImageCrop? = null
    ): String = uploadPreparedImage(withContext(Dispatchers.IO) { ParentImages.prepare(app, uri, crop) }, purpose, childId)

    /**
     * The asset id is chosen on this side, so a saved id can be resumed. A resume first tries to
     * complete an earlier upload; otherwise the call requests an authorization, uploads the bytes,
     * completes the upload and registers the image in the local store.
     */
    internal suspend fun uploadPreparedImage(
        image: ParentImages.Image,
        purpose: String,
        childId: String?,
        mediaAssetId: String = UUID.randomUUID().toString(),
        resumeExisting: Boolean = false
    ): String {
        // The image store is reconciled for the current scope before a new asset is added to it.
        val scope = imageScope ?: throw ApiException(403, "FORBIDDEN")
        withContext(Dispatchers.IO) { imageStore.reconcile(scope, state.value) { imageScope == scope } }
        canonicalId(mediaAssetId)
        if (resumeExisting) {
            // Finish an earlier upload; start a fresh authorization only if the server has no usable record of it.
            try {
                request("POST", "families/${familyId()}/media-assets/$mediaAssetId/upload-completion", json()); imageStore.register(scope, mediaAssetId, purpose, image) { imageScope == scope }
                return mediaAssetId
            } catch (e: ApiException) { if (e.code !in setOf("RESOURCE_NOT_FOUND", "MEDIA_UPLOAD_INCOMPLETE")) throw e }
        }
        // The authorization describes the exact JPEG (size, dimensions, checksum). childId is
        // included only for child images.
        val auth = json("mediaAssetId" to mediaAssetId, "purpose" to purpose, "mediaType" to "PHOTO", "mimeType" to "image/jpeg", "byteSize" to image.bytes.size, "width" to image.width, "height" to image.height, "checksum" to image.checksum).also { body -> childId?.let { body.put("childId", it) } }
        val response = request("POST", "families/${familyId()}/media-assets/upload-authorizations", auth)
        // Sends the bytes as the authorization reply directs.
        withContext(Dispatchers.IO) { uploadImageBytes(response, image) }
        request("POST", "families/${familyId()}/media-assets/$mediaAssetId/upload-completion", json()); imageStore.register(scope, mediaAssetId, purpose, image) { imageScope == scope }
        return mediaAssetId
    }

    /**
     * Deletes a child with a reauthentication proof. A marker stored before the request lets an
     * unresolved deletion be detected instead of repeated.
     */
    suspend fun deleteChild(childId: String, proof: String): Unit = action {
        canonicalId(childId)
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        if (!ChildProfilePolicy.deleteVisible(state.value) || !state.value.canWrite) throw ApiException(403, "FORBIDDEN")
        // A child with an unsent profile draft cannot be deleted.
        if (state.value.profileDrafts.containsKey(childId)) throw ApiException(409, "PROFILE_PENDING_CONFIRMATION")
        val pending = withContext(Dispatchers.IO) {
            deleteChildPending()
        }
        // An earlier deletion may still be unresolved: refresh instead of sending a second one.
        if (pending != null) {
            reload()
            throw ApiException(409, "DELETE_RECHECKED")
        }
        // The marker ties the deletion to the image scope and child.
        val operation = json(
            "scope" to imageScope,
            "childId" to childId,
            "operationId" to UUID.randomUUID().toString()
        )
        withContext(Dispatchers.IO) {
            markChildDeletePending(operation)
        }
        try {
            request(
                "DELETE",
                "account/family/children/$childId",
                json("reauthenticationProofToken" to proof)
            )
        } catch (e: ApiException) {
            // A definite client-side rejection means the deletion did not happen.
            if (e.status in 400 until 500 && e.status !in setOf(401, 429)) {
                // A 4xx other than 401 or 429 means the deletion did not happen, so the marker is
                // cleared. Otherwise it stays, and saveCache clears it after the next confirmed
                // online read.
                withContext(Dispatchers.IO) {
                    clearChildDeletePending()
                }
            }
            throw e
        }
        reload()
    }

    /**
     * Dissolving requires a reauthentication proof and then reloads, leaving an account without a
     * family.
     */
    suspend fun dissolveFamily(proof: String): Unit = action {
        request(
            method = "POST",
            path = "account/family/dissolve",
            body = json("reauthenticationProofToken" to proof)
        )
        reload()
    }

    suspend fun deleteAccount(proof: String): Unit = action {
        request("POST", "account/deletion", json("reauthenticationProofToken" to proof))
        // The account is gone, so local data is wiped instead of reloaded.
        clearLocal()
    }

    suspend fun acknowledgeLossNotice(id: String): JSONObject = action<JSONObject> {
        canonicalId(id)
        val response = request(
            method = "POST",
            path = "account/family/loss-notice/acknowledge",
            body = json("familyMembershipLossNoticeId" to id)
        )
        // The local notice is cleared only when both the reply and the displayed notice carry this
        // id.
        if (response.str("familyMembershipLossNoticeId") == id &&
            state.value.lossNotice?.str("familyMembershipLossNoticeId") == id
        ) {
            mutable.value = state.value.copy(
                lossNotice = null
            )
        }
        response
    }

    /**
     * Read-only call, with no action() wrapper and no state change.
     */
    suspend fun lossNotice(): JSONObject =
        request("GET", "account/family/loss-notice")

    @Throws(ApiException::class)
    suspend fun registerPush(registrationId: String): JSONObject {
        // Registration needs a bound parent push scope. After the call, the scope is compared
        // again.
        val scope = pushScope ?: throw ApiException(403, "FORBIDDEN")
        val body = json(
            "platform" to "ANDROID",
            "provider" to "TENCENT_PUSH",
            "environment" to "PRODUCTION",
            "token" to registrationId
        )
        val response = request("PUT", "account/push-registration", body)
        if (scope != pushScope) {
            // If the identity changed, the registration just made is disabled on a best-effort
            // basis and the call fails.
            runCatching { disablePush() }
            throw ApiException(409, "IDENTITY_CHANGED")
        }
        return response
    }

    suspend fun disablePush() {
        // Without a session the call does nothing.
        if (session != null) request("DELETE", "account/push-registration/current")
    }

    suspend fun logout() = action {
        // Local data is cleared only after the server ends the session. If the request fails, the
        // session stays.
        request("DELETE", "auth/sessions/current"); clearLocal()
    }

    /**
     * Passes true so this action may run while revoked. Without a revocation it does nothing.
     */
    suspend fun acknowledgeDeviceRevocation() = action(true) {
        if (state.value.revocationReason == null) return@action
        val reset = state.value.revocationNeedsInstallationReset
        // Runs under the review lock, so no review draft write overlaps the reset.
        reviewDraftMutex.withLock { withContext(Dispatchers.IO) { AcknowledgeDeviceRevocationStep(this@ParentRepository, reset).run() } }
        session = null
        mutable.value = ParentState()
    }

    // Names the UI calls, pointed at the members above.
    suspend fun approve(completion: JSONObject) = review(completion.str("completionId"), "APPROVED")

    /**
     * The challenge id is read from verificationChallengeId, falling back to challengeId. An empty
     * result becomes null.
     */
    suspend fun requestAuthCode(kind: String, identifier: String): String? =
        requestCode(identifier, if (kind == "reset") "RESET_PASSWORD" else "LOGIN")
            .let { str(it, "verificationChallengeId", str(it, "challengeId")) }.ifEmpty { null }

    suspend fun completeAuth(kind: String, challengeId: String, code: String, password: String) {
        // Any kind other than "reset" completes a code login.
        if (kind == "reset") resetPassword(challengeId, code, password) else loginCode(challengeId, code, password)
    }

    suspend fun skipReward(plan: JSONObject, childId: String?, periodType: String, nextPeriod: Boolean) =
        saveRewardPlan(plan, childId!!, periodType, plan.str("title"), plan.str("note"), false, nextPeriod)

    /**
     * The state is reset first so the UI leaves at once. File and vault cleanup then runs under
     * both draft locks, review lock first.
     */
    private suspend fun clearLocal() {
        session = null
        mutable.value = ParentState()
        reviewDraftMutex.withLock {
            profileDraftMutex.withLock {
                withContext(Dispatchers.IO) {
                    imageStore.clear()
                    File(app.filesDir, "pending-profile-images").deleteRecursively()
                    vault.clearIdentity()
                }
            }
        }
    }

    /**
     * A missing or empty familyId fails with 403.
     */
    private fun familyId(): String =
        state.value.family?.str("familyId")?.takeIf(String::isNotEmpty) ?: throw ApiException(403, "FORBIDDEN")

    /**
     * Every region field must be exactly "mainlandChina", otherwise 409 SERVICE_REGION_MISMATCH.
     */
    @Throws(ApiException::class)
    private fun requireRegion(region: String) { if (region != "mainlandChina") throw ApiException(409, "SERVICE_REGION_MISMATCH") }

    // Accepts only ids already in canonical lower-case UUID form.
    private fun canonicalId(value: String) {
        // Parses and compares case-insensitively, so upper-case UUIDs pass. A short form fails:
        // "1-2-3-4-5" parses to "00000001-0002-0003-0004-000000000005", which differs, so the
        // result is 400 VALIDATION_FAILED.
        val ok = runCatching { UUID.fromString(value).toString() == value.lowercase(Locale.ROOT) }.getOrDefault(false)
        if (!ok) throw ApiException(400, "VALIDATION_FAILED")
    }

    /**
     * Any '@' anywhere makes the identifier an email.
     */
    private fun identityType(identifier: String) = if (identifier.contains('@')) "EMAIL" else "PHONE"

    // MARK: Writes
    internal suspend fun mutate(type: String, id: String, payload: JSONObject, revision: Int? = null, operation: String = "UPSERT", recoveryReload: Boolean = true, mutationId: String? = null) {
        // Sends one entity write through the vault "pending" slot: any stored write is replayed
        // first, then this write is stored and sent.
        canonicalId(id)
        val pending = withContext(Dispatchers.IO) { vault.get("pending") }
        // The decision is made against the stored write before the replay below clears it.
        val continuation = ParentProtocol.mutationContinuation(pending?.optJSONObject("body"), type, id, operation, payload, revision)
        // Any stored pending mutation is replayed before deciding how to continue.
        replayPending()
        when (continuation) {
            // The stored write was this same change, and the replay has just delivered it.
            ParentProtocol.MutationContinuation.RECOVER_SAME -> return
            // A different earlier write was confirmed. With recoveryReload the state reloads and
            // the user is told; without it, 503 SYNC_RETRY ends the caller's loop.
            ParentProtocol.MutationContinuation.RECOVER_AND_CONFIRM -> { if (!recoveryReload) throw ApiException(503, "SYNC_RETRY"); reload(); throw ApiException(409, "PREVIOUS_ACTION_CONFIRMED") }
            else -> {}
        }
        // baseRevision is sent only for a positive revision. A null or 0 revision is sent as an
        // unconditional write.
        val body = json("mutationId" to (mutationId ?: UUID.randomUUID().toString()), "familyId" to familyId(), "serviceRegion" to "mainlandChina", "entityType" to type, "entityId" to id, "operation" to operation, "payload" to payload).apply { if (revision != null && revision > 0) put("baseRevision", revision) }
        withContext(Dispatchers.IO) {
            // The write is stored with its account and, for reviews, the image scope, so
            // replayPending can drop it if the identity changes.
            vault.put(
                "pending",
                json(
                    "accountId" to session?.optJSONObject("account")?.str("accountId"),
                    "body" to body,
                    "reviewScope" to if (type == "REVIEW_RESULT") getImageScope() else null,
                ),
            )
        }
        sendPending(body)
    }

    /**
     * Reuses the stored write's entity id when it is an identical creation: same type, UPSERT, no
     * base revision and the same payload text. Otherwise a new UUID is returned.
     */
    suspend fun creationId(type: String, payload: JSONObject): String {
        val pending = withContext(Dispatchers.IO) { vault.get("pending") }
        val body = pending?.optJSONObject("body")
        return if (body?.str("entityType") == type && body.str("operation") == "UPSERT" && !body.has("baseRevision") && body.optJSONObject("payload")?.toString() == payload.toString()) body.str("entityId") else UUID.randomUUID().toString()
    }

    // Replays the mutation saved in the vault. It is dropped when it belongs to another
    // account, family or review scope; a failed send is tolerated only when the matching
    // review draft is already marked as failed.
    private suspend fun replayPending() {
        // One vault slot holds at most one unacknowledged write.
        val pending = withContext(Dispatchers.IO) { vault.get("pending") } ?: return
        val body = pending.optJSONObject("body")
            ?: throw ApiException(409, "PENDING_MUTATION_INVALID")
        val accountId = pending.str("accountId")
        val sessionAccountId = session?.optJSONObject("account")?.str("accountId")
        // A write from another account or family is dropped, and the caller gets IDENTITY_CHANGED.
        if (accountId != sessionAccountId || body.str("familyId") != familyId()) {
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            throw ApiException(409, "IDENTITY_CHANGED")
        }
        // A review write from another image scope is dropped quietly.
        if (!pending.isNull("reviewScope") && pending.str("reviewScope") != getImageScope()) {
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            return
        }
        try {
            sendPending(body)
        } catch (error: ApiException) {
            // A final rejection of a review write is tolerated once its draft shows FAILED, and
            // the caller goes on.
            val draft = state.value.reviewDrafts[body.str("entityId")]
            if (
                draft == null ||
                draft.str("mutationId") != body.str("mutationId") ||
                draft.str("stage") != "FAILED"
            ) {
                throw error
            }
        }
    }

    private suspend fun sendPending(body: JSONObject) {
        // Captured before the call, so an identity change during the request is caught.
        val foregroundIdentity = getForegroundIdentity()
        try {
            val ack = request("POST", "sync/mutations", body)
            // The acknowledgement must pass the protocol check before anything is applied.
            ParentProtocol.requireMutationAcknowledgement(body, ack)
            OperationTiming.mark("ack_validated")
            if (foregroundIdentity != getForegroundIdentity() ||
                body.str("familyId") != familyId() ||
                body.str("serviceRegion") != "mainlandChina"
            ) {
                throw ApiException(409, "IDENTITY_CHANGED")
            }
            val snapshot = state.value.snapshot
            if (snapshot != null) {
                // Applies the acknowledged entity to the snapshot, so no pull is needed to show
                // the change.
                mutable.value = state.value.copy(
                    snapshot = SyncSnapshotMerge.acknowledgement(snapshot, body, ack)
                )
                OperationTiming.mark("canonical_published")
            }
            // Passes false so an online child delete marker is not cleared by a mutation save.
            saveCache(false)
            settleReviewDraft(body)
            // The slot is cleared only after the cache and draft are updated. A crash before this
            // line replays the write.
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            foregroundDemand.request()
        } catch (e: ApiException) {
            // Client errors other than auth, timeout and rate limit are final:
            // the review draft is settled with the error and the pending entry dropped.
            if (e.status !in 400..499 || setOf(401, 408, 429).contains(e.status)) {
                throw e
            }
            // A final rejection settles the review draft as FAILED, frees the slot and still
            // throws.
            settleReviewDraft(body, e)
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            throw e
        }
    }

    // Checks an incoming session's tokens, swaps in the new session under the
    // draft locks, and stores the onboarding scope.
    suspend fun acceptSession(value: JSONObject) {
        // Accepts a login or replayed completion. Both tokens must be non-blank, or the call fails
        // with 502.
        ensureNotRevoked()
        val tokens = value.optJSONObject("tokens")
        if (tokens == null || tokens.str("accessToken").isBlank() ||
            tokens.str("refreshToken").isBlank()
        ) {
            throw ApiException(502, "INVALID_RESPONSE")
        }
        // A different account, or a first login, resets the whole state before the new session is
        // stored.
        val changedAccount = session?.optJSONObject("account")?.str("accountId") !=
            value.optJSONObject("account")?.str("accountId")
        if (changedAccount) {
            mutable.value = ParentState()
        }
        // The review draft lock is always taken before the profile draft lock.
        reviewDraftMutex.withLock {
            profileDraftMutex.withLock {
                withContext(Dispatchers.IO) {
                    // Persists the session, resetting account data on an account change, under
                    // both draft locks.
                    AcceptSessionSaveStep(changedAccount, this@ParentRepository, value).run()
                }
            }
        }
        // The confirmed entry binding is cleared, so entry must be confirmed again for this
        // session.
        confirmedEntryBinding = null
        onboardingScope = withContext(Dispatchers.IO) {
            vault.get("parent_onboarding")?.str("scope")
        }
        // session is set last, after the vault work, followed by a fresh logged-in state.
        session = value
        mutable.value = ParentState(loggedIn = true)
    }

    // Sends an API call. When an authenticated call fails with 401 and the failure is not a
    // device revocation, the session is refreshed under the refresh lock and the call is sent again.
    suspend fun request(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true, idempotencyKey: String? = null): JSONObject {
        // Revocation is checked before and after every call, so a revocation that arrives
        // meanwhile stops the result from being used.
        ensureNotRevoked()
        // The session id the call was sent for. Any reply under a different session fails with
        // IDENTITY_CHANGED.
        val expectedSessionId = if (authenticated) session?.optJSONObject("session")?.str("authSessionId") else null
        // An authenticated call without a usable access token fails with 401 before sending.
        val token = if (authenticated) (session?.optJSONObject("tokens")?.str("accessToken")?.takeIf { it.isNotEmpty() } ?: throw ApiException(401, "UNAUTHORIZED")) else null
        // The first attempt either returns or yields the 401 error to use for a refresh. Every
        // other error is thrown here.
        val failure = try {
            val result = transport(method, path, body, token, idempotencyKey)
            ensureNotRevoked()
            ensureRequestSession(expectedSessionId, authenticated)
            return result
        } catch (e: ApiException) {
            // A revocation response is recorded and rethrown, without any refresh.
            if (recordDeviceRevocation(e, authenticated, path, expectedSessionId)) throw e
            if (!authenticated || e.status != 401) throw e
            e
        }
        // Only one refresh runs at a time. A caller that waited may find the token already
        // replaced.
        refreshMutex.withLock {
            ensureRequestSession(expectedSessionId, true)
            // If the session was cleared meanwhile, the original 401 is thrown.
            val current = session ?: throw failure
            // Refresh only while the stored token is still the one the failed call used.
            if (current.optJSONObject("tokens")?.str("accessToken") == token) {
                try {
                    // The refresh is unauthenticated and carries only the refresh token.
                    val refresh = transport("POST", "auth/sessions/refresh", json("refreshToken" to current.getJSONObject("tokens").str("refreshToken")), null, null)
                    ensureNotRevoked()
                    ensureRequestSession(expectedSessionId, true)
                    // The refreshed tokens are merged and saved before they are used.
                    val merged = ParentProtocol.mergeRefresh(current, refresh)
                    withContext(Dispatchers.IO) { vault.put("session", merged) }
                    session = merged
                } catch (e: ApiException) {
                    if (recordDeviceRevocation(e, true, "auth/sessions/refresh", expectedSessionId)) throw e
                    // A rejected refresh token leaves the session unusable, so state drops to
                    // signed out.
                    if (e.status == 401) mutable.value = state.value.copy(loggedIn = false)
                    throw e
                }
            }
        }
        ensureNotRevoked()
        ensureRequestSession(expectedSessionId, true)
        try {
            // The retry uses whatever token is current, whether this call refreshed it or another
            // caller did.
            val result = transport(method, path, body, session?.getJSONObject("tokens")?.str("accessToken"), idempotencyKey)
            ensureNotRevoked()
            ensureRequestSession(expectedSessionId, true)
            return result
        } catch (e: ApiException) {
            // The result is ignored because the error is rethrown either way. The call only
            // records a revocation.
            recordDeviceRevocation(e, authenticated, path, expectedSessionId)
            throw e
        }
    }

    private fun ensureNotRevoked() {
        val reason = state.value.revocationReason
        if (reason != null) {
            // The revocation reason itself becomes the 409 code.
            throw ApiException(409, reason)
        }
    }

    /**
     * Unauthenticated calls skip the check, because there is no session to compare.
     */
    private fun ensureRequestSession(expectedSessionId: String?, authenticated: Boolean) {
        if (!authenticated) {
            return
        }
        val currentSessionId = session?.optJSONObject("session")?.str("authSessionId")
        if (expectedSessionId != currentSessionId) {
            throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

    /**
     * Returns true when the error means this device is revoked, so the caller must rethrow it
     * without a refresh. Also returns true when a revocation is already recorded.
     */
    internal suspend fun recordDeviceRevocation(
        error: ApiException,
        authenticated: Boolean,
        path: String,
        expectedSessionId: String?,
    ): Boolean {
        if (state.value.revocationReason != null) {
            return true
        }
        if (authenticated) {
            val currentSessionId = session?.optJSONObject("session")?.str("authSessionId")
            // An error from an older session does not revoke the current one.
            if (expectedSessionId != currentSessionId) {
                return false
            }
        }
        val classification =
            DeviceRevocationPolicy.fromHttp(error.status, error.code, authenticated, path) ?: return false
        val accountId = session?.optJSONObject("account")?.str("accountId")
        // Revocation removes profile drafts from state, records the reason, drops the session and
        // wipes local images.
        mutable.value = state.value.copy(
            profileDrafts = emptyMap(),
            revocationReason = classification.reason,
            revocationNeedsInstallationReset = classification.rotateInstallationId,
        )
        session = null
        withContext(Dispatchers.IO) {
            imageStore.clear()
            File(app.filesDir, "pending-profile-images").deleteRecursively()
        }
        withContext(Dispatchers.IO) {
            // Persisted with the device and account, so restore() shows the revocation after a
            // restart.
            vault.put(
                "device_revocation",
                json(
                    "reason" to classification.reason,
                    "rotateInstallationId" to classification.rotateInstallationId,
                    "deviceId" to getDeviceId(),
                    "accountId" to accountId,
                ),
            )
        }
        return true
    }

    private suspend fun replayPendingAccountOperation() {
        // Replays one stored account operation with its stored idempotency key, so the server
        // treats it as the same request.
        val pending = withContext(Dispatchers.IO) { vault.get("operation_pending") } ?: return
        val activeAccount = session?.optJSONObject("account")
        val replay = try {
            ParentProtocol.accountOperationReplay(
                pending,
                activeAccount?.let { account -> str(account, "accountId") }.orEmpty(),
            )
        } catch (error: ApiException) {
            // IDENTITY_CHANGED discards the stored operation, because it belongs to another
            // account.
            if (error.code == "IDENTITY_CHANGED") {
                withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            }
            throw error
        }
        try {
            request("POST", replay.path, replay.body, idempotencyKey = replay.key)
            withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
        } catch (error: ApiException) {
            // Client errors other than 401 and 429 drop the pending operation.
            if (error.status in 400..499 && error.status != 401 && error.status != 429) {
                withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            }
            throw error
        }
    }

    private suspend fun transport(method: String, path: String, body: JSONObject?, token: String?, key: String?) =
        withContext(Dispatchers.IO) { transportCall(path, method, token, key, body) }

    // Sends an account operation with an idempotency key. An authenticated one is stored as
    // operation_pending first, so replayPendingAccountOperation can resend it with the same key.
    private suspend fun idempotentOperation(path: String, body: JSONObject, authenticated: Boolean = true): JSONObject {
        val accountId = session?.optJSONObject("account")?.str("accountId")
        val pending = withContext(Dispatchers.IO) { vault.get("operation_pending") }
        // The stored key is reused only for an authenticated call with the same account, path and
        // body text. Otherwise a new UUID is used.
        val key = pending?.takeIf { authenticated && it.str("scope") == accountId && it.str("path") == path && it.str("body") == body.toString() }
            ?.str("key") ?: UUID.randomUUID().toString()
        if (authenticated) withContext(Dispatchers.IO) {
            vault.put("operation_pending", json("scope" to accountId, "path" to path, "body" to body.toString(), "key" to key))
        }
        try {
            val response = request("POST", path, body, authenticated, key)
            if (authenticated) withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            return response
        } catch (error: ApiException) {
            // Client errors other than 401 and 429 are final, so the stored operation is dropped.
            if (authenticated && error.status in 400..499 && error.status != 401 && error.status != 429) {
                withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            }
            throw error
        }
    }

    internal fun message(error: Exception): String {
        // For example, an IOException maps to NETWORK_ERROR and an IllegalStateException to
        // LOCAL_OPERATION_FAILED.
        val code = (error as? ApiException)?.code ?: if (error is IOException) "NETWORK_ERROR" else "LOCAL_OPERATION_FAILED"
        // Only the first configured locale counts. Any "zh" language gets the Chinese texts.
        val chinese = app.resources.configuration.locales[0].language == "zh"
        // Picks the Chinese text when the first app locale is Chinese, the English text otherwise.
        fun Context.choose(zh: String, en: String) = if (chinese) zh else en
        // Unknown codes fall into the last branch, which shows the raw code so it can be reported.
        return when (code) {
            "AUTH_PASSWORD_POLICY_FAILED" -> app.choose("密码不符合安全要求，请使用 8–128 个字符", "Use a password of 8–128 characters")
            "AUTH_PASSWORD_RATE_LIMITED" -> app.choose("操作过于频繁，请稍后重试", "Too many attempts; try again later")
            "AUTH_COMPLETION_CONFLICT" -> app.choose("上次登录结果待确认，请使用原验证码重试", "Previous sign-in is unresolved; retry the original code")
            "AUTH_PASSWORD_INVALID" -> app.choose("账号或密码不正确", "Incorrect account or password")
            "TASK_REVIEW_CONFLICT" -> app.choose("这条任务已有审核结果，请查看审核历史", "This task already has a review result. Check review history.")
            "TASK_REVIEW_EXPIRED" -> app.choose("这条任务已超过审核期限", "This task's review window has expired")
            "FAMILY_INVITE_CHILD_DEVICE" -> app.choose("这是孩子设备，请在家长设备处理邀请", "This is a child device. Open this invitation on a parent device.")
            "FAMILY_INVITE_ALREADY_JOINED" -> app.choose("你已经加入这个家庭", "You already belong to this family.")
            "FAMILY_INVITE_USED" -> app.choose("这个邀请已经使用，不能据此确认使用者。请从正常入口核对当前家庭", "This invitation was used. Its recipient cannot be verified here. Check your current family.")
            "FAMILY_INVITE_REVOKED" -> app.choose("这个邀请已撤销，请让家人重新邀请", "This invitation was revoked. Ask for a new one.")
            "FAMILY_INVITE_EXPIRED" -> app.choose("这个邀请已经过期，请让家人重新分享", "This invitation has expired. Ask for a new one.")
            "FAMILY_INVITE_NOT_FOUND" -> app.choose("没有找到这个邀请，请检查邀请码", "Invitation not found. Check the code.")
            "PROFILE_PENDING_CONFIRMATION" -> app.choose("此孩子的上次修改仍待同步确认，请先核对同步状态", "This profile has pending changes. Review its sync status first")
            "ENTITLEMENT_UNCONFIRMED" -> app.choose("家庭权益待确认或待整理，请刷新并处理家庭权益", "Family entitlement needs confirmation or downgrade organization")
            "COMPLETION_TRANSITION_BLOCKED" -> app.choose("家庭权益待确认或待整理，请刷新并处理家庭权益", "Family entitlement needs confirmation or downgrade organization")
            "CHILD_ROTATION_FORBIDDEN" -> app.choose("当前家庭不能通过删除孩子更换免费版保留对象，请先核对家庭权益", "This family cannot rotate the retained free-plan child through deletion. Review family access first")
            "DEVICE_REPLACED", "DEVICE_REVOKED" -> app.choose("本设备绑定已结束，请重新登录并绑定", "This device binding ended; sign in and bind again")
            "SERVICE_REGION_MISMATCH" -> app.choose("服务区不匹配，界面语言不会切换账号服务区", "Service region mismatch; language does not change your account region")
            "CHILD_LAST_REMAINING", "LAST_CHILD_CANNOT_DELETE" -> app.choose("家庭至少需要保留一个孩子", "Keep at least one child in the family")
            "VERIFICATION_CHALLENGE_INVALID", "VERIFICATION_ATTEMPTS_EXCEEDED" -> app.choose("验证码已失效，请重新获取", "Verification expired; request a new code")
            "VERIFICATION_CODE_INVALID" -> app.choose("验证码不正确，请重试", "Incorrect verification code")
            "TASK_ACTIVE_LIMIT_REACHED" -> app.choose("同时启用的任务数已达当前套餐上限，请先停用其他任务", "The active-task limit for your plan has been reached. Disable another task first.")
            "TASK_LIBRARY_LIMIT_REACHED" -> app.choose("已保存的任务总数已达当前套餐上限，请先整理已有任务", "The saved-task limit for your plan has been reached. Organize existing tasks first.")
            "TASK_DAILY_SCHEDULE_LIMIT_REACHED" -> app.choose("某一天安排的任务数超过当前套餐上限，请调整重复日期或停用任务", "A day's scheduled tasks exceed your plan's limit. Adjust repeat days or disable a task.")
            "TASK_EVIDENCE_NOT_READY" -> app.choose("证明材料尚未准备好，请稍后再审核", "Evidence is not ready yet. Please review again shortly.")
            "CHILD_LIMIT_REACHED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "CHILD_LOCKED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "FAMILY_PARENT_WRITE_PAUSED" -> if (state.value.membershipRole == "OWNER") app.choose("当前家庭权益限制此操作，请查看家庭权益", "Your family plan limits this action; view family entitlement") else app.choose("免费版暂停普通家长协作编辑，请查看家庭权益", "Collaborative parent editing is paused on the free plan")
            "RATE_LIMITED" -> app.choose("操作过于频繁，请稍后重试", "Too many attempts; try again later")
            "UNAUTHORIZED", "AUTH_REFRESH_TOKEN_REUSED" -> app.choose("登录已过期，请重新登录", "Session expired; sign in again")
            "FORBIDDEN" -> app.choose("当前账号没有执行此操作的家庭权限", "Your account lacks permission for this action")
            "FAMILY_PARENT_LIMIT_REACHED" -> app.choose("这个家庭的家长人数已满，请联系家庭所有者", "This family has reached its parent limit. Contact the owner.")
            "DEVICE_BINDING_CONFLICT", "ACCOUNT_ALREADY_HAS_FAMILY", "FAMILY_MEMBERSHIP_CONFLICT" -> app.choose("当前账号已有有效家庭关系，不能直接加入", "This account already has an active family membership and cannot directly join")
            "DEVICE_QUOTA_REACHED" -> app.choose("家长设备名额已满，请明确选择要替换的设备", "Parent device limit reached; select a device to replace")
            "DEVICE_REMOVED_BY_DOWNGRADE" -> app.choose("本设备绑定已结束，请重新登录并绑定", "This device binding ended; sign in and bind again")
            "REMOTE_REVIEW_QUOTA_EXHAUSTED" -> app.choose("今日远程审核额度已用完", "Today's remote review quota is exhausted")
            "ENTITLEMENT_REQUIRED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "ANDROID_PARENT_ONLY" -> app.choose("安卓仅支持家长设备，请恢复家长设备绑定", "Android supports parent device bindings only")
            "DELETE_RECHECKED" -> app.choose("已重新读取孩子状态，请核对后再决定是否重新验证删除", "Child state rechecked. Review it before verifying deletion again")
            "PREVIOUS_ACTION_CONFIRMED" -> app.choose("上次操作已确认，请先查看最新资料，再决定是否新增", "The previous action is confirmed. Review the latest records before creating another.")
            "FAMILY_INVITE_ACCEPTANCE_PENDING" -> app.choose("加入请求结果尚未确认，请先核对当前家庭，不会自动重复加入", "A join request is unconfirmed. Check the current family before continuing.")
            "FAMILY_MIN_CHILD_REQUIRED" -> app.choose("家庭至少需要保留一个孩子", "Keep at least one child in the family")
            "FAMILY_CREATION_PENDING" -> app.choose("之前的家庭创建结果尚未确认，请返回原操作核对", "A family creation is still unconfirmed. Return to that operation to check.")
            "DOWNGRADE_REVISION_CONFLICT", "SYNC_REVISION_CONFLICT" -> app.choose("数据已更新，请刷新后重新操作", "Data changed; refresh before trying again")
            "ONLINE_REQUIRED" -> app.choose("请连接网络后再验证并提交此操作", "Connect before verifying and submitting this action")
            "NETWORK_ERROR" -> app.choose("网络连接失败，请连接网络后重试", "Network unavailable; reconnect and try again")
            else -> app.choose("操作未完成（$code），请刷新后重试", "Action incomplete ($code); refresh and retry")
        }
    }

    companion object {
        /**
         * Used in the image scope string. Request bodies elsewhere use the same literal directly.
         */
        const val SERVICE_REGION = "mainlandChina"
    }
}

/**
 * Plain value holder for one reminder. The data class gives equality and copy over all seven
 * fields, with route the only optional one.
 */
data class ParentReminderInput(
    val questTitle: String,
    val occurrenceDate: String,
    val reminderType: String,
    val title: String,
    val body: String,
    val dedupeKey: String,
    val route: String?,
)

/**
 * Holds raw image bytes with their content type. equals and hashCode are overridden because
 * data-class equality on ByteArray compares references, not contents.
 */
data class ProtectedImageBytes(
    val bytes: ByteArray,
    val contentType: String,
    val contentDispositionBytes: ByteArray?,
) {
    /**
     * contentEquals also handles null, so two null disposition arrays count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ProtectedImageBytes &&
            bytes.contentEquals(other.bytes) &&
            contentType == other.contentType &&
            contentDispositionBytes.contentEquals(other.contentDispositionBytes)

    /**
     * Uses content hashes that agree with equals. A null disposition contributes 0.
     */
    override fun hashCode(): Int =
        bytes.contentHashCode() * 31 +
            contentType.hashCode() * 31 +
            contentDispositionBytes.contentHashCode()
}
