package com.milador.questu.parent.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ParentRepository {
  private var confirmedEntryBinding: String? = null
  internal var onboardingScope: String? = null
  private val mutable = MutableStateFlow(ParentState())
  val state: StateFlow<ParentState> = mutable.asStateFlow()

  // Refreshes the account context, family devices and members, then either pulls changes
  // into today's snapshot or bootstraps a new one.
  suspend fun reload() {
    OperationTiming.mark("reload_start")
    replayPendingAccountOperation()
    val context = request("GET", "account/context") as JSONObject
    requireRegion(context.str("serviceRegion"))
    // Captured before any request so a switch in foreground identity during the reload can be
    // detected afterwards.
    val startedForeground = foregroundIdentity
    val previousFamilyId = state.value.family?.str("familyId")
    val family = context.optJSONObject("family")
    val loadedFamilyId = family?.str("familyId")
    if (family != null) requireRegion(family.str("serviceRegion"))
    // Cached snapshot, members and devices survive only when the family id is unchanged (two nulls
    // count as unchanged); otherwise they are cleared and marked offline.
    mutable.value = mutable.value.copy(
      isSignedIn = true,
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
    restoreReviewDrafts()
    // A null binding key or family scope never counts as confirmed or completed.
    mutable.value = state.value.copy(
      entryConfirmed = ParentEntryPolicy.bindingKey(state.value).let { it != null && it == confirmedEntryBinding },
      onboardingCompleted = currentFamilyScope().let { it != null && it == onboardingScope },
    )
    val notice = request("GET", "account/family/loss-notice") as JSONObject
    // A notice with an empty or missing id is treated as no notice.
    mutable.value = state.value.copy(familyMembershipLossNotice = notice.takeIf { it.str("familyMembershipLossNoticeId").orEmpty().isNotEmpty() })
    if (family == null) {
      mutable.value = mutable.value.copy(
        snapshot = null,
        timezoneRecommendation = null,
        isOfflineSnapshot = false,
      )
      saveCache()
      return
    }
    val deviceBinding = context.optJSONObject("deviceBinding")
    // A device bound in a role other than PARENT is rejected with 409 before any family data is
    // fetched.
    if (deviceBinding?.optBoolean("isBound") == true && deviceBinding.str("deviceRole") != "PARENT") {
      throw ApiException(statusCode = 409, problemCode = "ANDROID_PARENT_ONLY")
    }
    val devices = (request("GET", "account/family/devices") as JSONObject).objects("devices")
    val members = (request("GET", "account/family/members") as JSONObject).objects("items")
    mutable.value = mutable.value.copy(
      members = members,
      devices = devices,
    )
    // An unbound device keeps no snapshot unless billing is DOWNGRADE_PENDING.
    if (deviceBinding?.optBoolean("isBound") != true && family.optJSONObject("entitlement")?.str("billingState") != "DOWNGRADE_PENDING") {
      mutable.value = state.value.copy(snapshot = null, isOfflineSnapshot = false)
      saveCache()
      return
    }
    if (deviceBinding?.optBoolean("isBound") == true) {
      restoreProfileDrafts()
      flushProfileDrafts()
      replayPending()
    }
    // Changes are pulled only when a cursor exists and the snapshot was stamped today; otherwise a
    // full bootstrap runs.
    if (state.value.snapshot?.str("cursor")?.isNotEmpty() == true && state.value.snapshot?.str("localHotDay") == LocalDate.now().toString()) {
      pullChanges()
      OperationTiming.mark("reload_complete")
      return
    }
    val zone = ZoneId.systemDefault()
    val bootstrap = request(
      "POST",
      "sync/bootstrap",
      json(
        "familyId" to loadedFamilyId,
        "serviceRegion" to "mainlandChina",
        "timeZoneIdentifier" to zone.id,
        "currentDayKey" to LocalDate.now(zone).toString(),
      ),
    ) as JSONObject
    // Stamped with today's system-zone date, which the check above compares against.
    val snapshot = bootstrap.put("localHotDay", LocalDate.now().toString())
    mutable.value = state.value.copy(snapshot = snapshot, lastSyncAt = Instant.now().toString(), isOfflineSnapshot = false)
    saveCache()
    releaseConfirmedReviewDrafts()
  }

}
