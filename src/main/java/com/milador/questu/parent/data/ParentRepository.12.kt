package com.milador.questu.parent.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file holds part of ParentRepository: creating and updating children, with the
// onboarding and pending-action handling they need. Members used here and declared elsewhere:
//   private fun currentFamilyScope(): String?
//   val state: StateFlow<ParentState>
//   suspend fun <T> action(refresh: Boolean = false, key: String? = null, block: suspend () -> T): T
//   suspend fun reload()
//   private fun familyId(): String?
//   suspend fun mutate(kind: String, id: String, payload: JSONObject, revision: Int? = null, key: String? = null, refresh: Boolean = false, label: String? = null)
//   suspend fun request(method: String, path: String, body: JSONObject, refresh: Boolean = false, key: String? = null): JSONObject?
class ParentRepository {
    @Volatile
    private var session: JSONObject? = null
    // Family scope captured when the owner creates the first child.
    private var onboardingScope: String? = null

    /**
     * Returns the childId sent; a resumed action returns the stored one, not a new UUID.
     */
    suspend fun createChild(
        name: String,
        birthYear: Int?,
        grade: String?,
        avatarSymbol: String?,
    ): String = action {
        // Only the owner adding the first child prepares onboarding; with no family scope this
        // fails with 403 before anything is sent.
        if (state.value.children.isEmpty() && state.value.membershipRole == "OWNER") {
            val familyScope = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
            onboardingScope = familyScope
            withContext(Dispatchers.IO) { prepareOnboarding() }
        }
        val payload = json(
            "familyId" to familyId(),
            "serviceRegion" to "mainlandChina",
            "displayName" to name.trim(),
            "avatarSymbol" to BundledArtwork.childAvatarSymbol(avatarSymbol),
        )
        // A stored create is resumed only by the account that started it; otherwise 409
        // IDENTITY_CHANGED.
        val pending = withContext(Dispatchers.IO) { pendingChildAction() }
        if (pending != null) {
            val ownerAccount = pending.str("accountId")
            val currentAccount = session?.optJSONObject("account")?.str("accountId")
            if (ownerAccount != currentAccount) throw ApiException(409, "IDENTITY_CHANGED")
        }
        val inputs = pending?.optJSONObject("inputs")
        // Reusing the stored body keeps one childId across retries; the copy keeps payload free of
        // childId for the comparison below.
        val body = pending?.optJSONObject("body") ?: JSONObject(payload.toString()).put(
            "childId",
            UUID.randomUUID().toString(),
        )
        withContext(Dispatchers.IO) { storeChildIntent(inputs = inputs, payload = payload, body = body) }
        try {
            request("POST", "account/family/children", body)
            withContext(Dispatchers.IO) { confirmChildCreation() }
        } catch (error: ApiException) {
            // Only 4xx rejections other than 401 and 429 drop the stored intent; other failures
            // keep it for retry.
            if (error.status in 400..499 && error.status !in setOf(401, 429)) withContext(Dispatchers.IO) { releaseChildIntent() }
            throw error
        }
        reload()
        // The stored inputs, not these values, were created, so this is reported instead of
        // success.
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
        mutate(
            "CHILD_PROFILE", child.str("childId"),
            ChildProfilePolicy.payload(
                name,
                avatarSymbol,
            ),
            child.optInt("revision"),
        )
    }

}
