package com.milador.questu.parent.data

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ParentRepository(
    context: Context,
    private val testTransport: ParentTransport?,
) {
    private val app = context.applicationContext
    private val vault = SessionVault(app)
    private val imageStore = ParentImageStore(app)
    private val reauthenticationCodes = ReauthenticationCodes(app, vault)
    private val fullAppVersion = completeAppVersion("1.0.5", 51)
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()
    private val invitation = MutableStateFlow<String?>(null)
    val pendingInvitation: StateFlow<String?> = invitation.asStateFlow()
    /**
     * Volatile, so a write on one thread is visible to reads on others.
     */
    @Volatile
    private var session: JSONObject? = null
    private var latestChallengeId: String? = null
    private var latestChallengeChannel = "phone"
    private var onboardingScope: String? = null
    // Keeps the last successful foreground activity report.
    private val activityPreferences =
        app.getSharedPreferences("questu_foreground_activity", Context.MODE_PRIVATE)
    private val activityReporter = ForegroundActivityReporter(
        loadSuccess = { activityPreferences.getString("lastSuccess", null) },
        saveSuccess = { value ->
            activityPreferences.edit()
                .putString("lastSuccess", value)
                .apply()
        },
    )
    private val foregroundDemand = ForegroundSyncDemand()
    private var foregroundRunning = false
    private val actionMutex = Mutex()
    private val refreshMutex = Mutex()
    private val profileDraftMutex = Mutex()
    private val reviewDraftMutex = Mutex()
    private val inviteMutex = Mutex()
    private var confirmedEntryBinding: String? = null
    private val operationStateLock = Any()

    constructor(context: Context) : this(context, null)

    init {
        // Recover an unconfirmed invite without making a Session Vault failure
        // fatal. A broken vault entry leaves the user at the normal entry with a
        // diagnostic; a stored input is recovered only while the protocol still
        // accepts it.
        val recovered = runCatching {
            vault.get("family_invite")
                ?.str("input")
                ?.takeIf { runCatching { ParentProtocol.invite(it) }.isSuccess }
        }
        // Only a vault read failure shows the message; input the protocol now rejects just leaves
        // no pending invitation.
        if (recovered.isFailure) {
            mutable.value = state.value.copy(
                message = "邀请未能恢复，请重新打开邀请 / Open the invitation again",
            )
        }
        // After a failure this is null, so the user starts at the normal entry.
        invitation.value = recovered.getOrNull()
    }

    // The pending local image file of a child's profile draft, if it still exists.
    internal fun localProfileImage(childId: String): File? {
        // A blank file name counts as no pending image.
        val name = (state.value.profileDrafts[childId])?.str("imageFile")?.takeIf(String::isNotBlank)
            ?: return null
        return File(app.filesDir, "pending-profile-images/$name").takeIf(File::isFile)
    }

    // Whether the media asset is deleted or its deletion is DELETED or COMPLETED.
    internal fun imageDeleted(id: String): Boolean =
        state.value.snapshot?.optJSONObject("domainEntities")
            ?.objects("mediaAssets")
            ?.any {
                it.str("mediaAssetId") == id &&
                    (!it.str("deletedAt").isNullOrBlank() ||
                        it.str("deletionStatus") in setOf("DELETED", "COMPLETED"))
            } == true

    // Image cache scope of the bound parent device; null without a push scope.
    internal fun getImageScope(): String? =
        getPushScope()?.let { "$SERVICE_REGION:${it.accountId}:${it.familyId}:${it.deviceBindingId}" }

    suspend fun familyImage(assetId: String): Bitmap {
        // The return value is unused; the call is kept only for whatever check it makes on the id
        // before it reaches storage or the network.
        canonicalId(assetId)
        // Without a bound parent scope this fails before any disk or network work.
        val scope = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        // Reconcile the local image store for this scope before serving from it.
        withContext(Dispatchers.IO) {
            // The lambda re-reads the live scope, so the store can tell whether the device binding
            // changed while it worked.
            imageStore.reconcile(scope, state.value) { getImageScope() == scope }
        }
        // An asset counts as an avatar only when some child references it; every other id is
        // fetched as a reward image.
        val kind = if (state.value.children.any { it.str("avatarMediaAssetId") == assetId }) {
            "CHILD_AVATAR"
        } else {
            "REWARD_IMAGE"
        }
        // The same scope test guards the download, so an image fetched under one account or family
        // is not kept after a switch.
        return imageStore.image(scope, assetId, kind, { getImageScope() == scope }) {
            mediaDownload(assetId)
        }
    }

    private fun currentFamilyScope(): String? {
        val accountId = state.value.accountContext?.str("accountId") ?: return null
        val familyId = state.value.family?.str("familyId") ?: return null
        // For example, "a1:f1"; null if either id is missing.
        return "$accountId:$familyId"
    }

    fun receiveInvitation(input: String) {
        // Validates the raw input first, so nothing is stored when it is rejected; the stored copy
        // is trimmed.
        ParentProtocol.invite(input)
        val value = input.trim()
        vault.put("family_invite", json("input" to value))
        invitation.value = value
    }

    fun cancelInvitation(input: String) {
        // A cancel for anything other than the current invitation is ignored, so a stale request
        // cannot drop a newer one.
        if (invitation.value != input) return
        vault.put("family_invite", null)
        invitation.value = null
    }

    fun getDeviceId(): String = vault.getDeviceId()

    // Push routing scope; only for a logged-in, unrevoked parent device bound
    // to the current family.
    fun getPushScope(): PushScope? {
        val value = state.value
        val binding = value.accountContext ?: return null
        val family = value.family ?: return null
        val device = binding.optJSONObject("deviceBinding") ?: return null
        if (!value.loggedIn || value.revocationReason != null ||
            !device.optBoolean("isBound") || device.str("deviceRole") != "PARENT" ||
            device.str("familyId") != family.str("familyId")
        ) {
            return null
        }
        return PushScope(
            accountId = binding.str("accountId"),
            familyId = family.str("familyId"),
            deviceBindingId = device.str("deviceBindingId"),
            deviceId = getDeviceId(),
        )
    }

    fun clearError() {
        mutable.value = mutable.value.copy(message = null)
    }

    // Describes this parent device with length-bounded fields.
    private fun device() = json(
        "deviceId" to getDeviceId(),
        "platform" to "ANDROID",
        "deviceRole" to "PARENT",
        "displayName" to "${Build.MANUFACTURER} ${Build.MODEL}".take(100),
        "appVersion" to fullAppVersion,
        "operatingSystemVersion" to Build.VERSION.RELEASE.take(64),
    )

    companion object {
        const val SERVICE_REGION = "mainlandChina"
    }
}
