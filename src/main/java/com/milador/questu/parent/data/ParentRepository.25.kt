package com.milador.questu.parent.data

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository {
    private val mutable = MutableStateFlow(ParentState())
    private val state: StateFlow<ParentState> = mutable.asStateFlow()

    suspend fun requestIdentityReplacement(
        operationId: String,
        channel: String,
        currentChallengeId: String,
        currentCode: String,
        newIdentifier: String,
    ): JSONObject = action {
        // Results are discarded; these run for their checks before the IDs are put into the path.
        canonicalId(operationId)
        canonicalId(currentChallengeId)
        val identityChannel = identityChannel(channel)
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
        // Reloaded after completion, since the changed identity is not merged locally.
        reload()
    }

    /**
     * Only the exact uppercase values are accepted; anything else fails with 400 before any
     * request is sent.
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
        // The phase moves from UPLOADING to CONFIRMING once the asset ID exists; the reward upload
        // sets only CONFIRMING.
        operationPhase(OperationKey.profile(childId), OperationPhase.UPLOADING)
        val assetId = uploadImage(uri, "CHILD_AVATAR", childId, crop)
        operationPhase(OperationKey.profile(childId), OperationPhase.CONFIRMING)
        val path = "families/${familyId()}/children/$childId/avatar"
        val body = json("mediaAssetId" to assetId)
        val response = request("PUT", path, body)
        applyAvatar(childId, response)
    }

    suspend fun clearChildAvatar(
        childId: String,
        symbol: String = "avatar_builtin_01",
    ) = action(key = OperationKey.profile(childId)) {
        canonicalId(childId)
        val path = "families/${familyId()}/children/$childId/avatar"
        val body = json("avatarSymbol" to BundledArtwork.childAvatarSymbol(symbol))
        val response = request("DELETE", path, body)
        applyAvatar(childId, response)
    }

    suspend fun uploadRewardImage(plan: JSONObject, uri: Uri, crop: ImageCrop? = null) = action(
        key = OperationKey.reward(str(plan, "familyRewardPlanId")),
    ) {
        val rewardId = str(plan, "familyRewardPlanId")
        // An empty availability list means every cached child; the first child is passed as the
        // owner of the upload.
        val childIds = plan.array("availableToChildIds").values<String>().ifEmpty {
            objects(requireNotNull(state.value.snapshot), "children").map { str(it, "childId") }
        }
        require(childIds.isNotEmpty()) { "no child" }
        val assetId = uploadImage(uri, "REWARD_MAIN", childIds.first(), crop)
        operationPhase(
            OperationKey.reward(rewardId),
            OperationPhase.CONFIRMING,
        )
        val path = "families/${familyId()}/reward-plans/$rewardId/main-image"
        val body = json("mediaAssetId" to assetId)
        val response = request("PUT", path, body)
        val snapshot = requireNotNull(state.value.snapshot)
        val plans = objects(snapshot, "rewardPlans")
        // The response must echo this plan and the asset just uploaded, and the plan must still be
        // cached; otherwise nothing is merged.
        if (str(response, "familyRewardPlanId") != rewardId ||
            str(response, "mainImageMediaAssetId") != assetId ||
            plans.none { str(it, "familyRewardPlanId") == rewardId }
        ) {
            throw ApiException(502, "INVALID_RESPONSE")
        }
        mutable.update { current ->
            val updatedSnapshot = SyncSnapshotMerge.apply(
                current = requireNotNull(current.snapshot),
                incoming = json(
                    "familyId" to familyId(),
                    "serviceRegion" to "mainlandChina",
                    "nextCursor" to str(requireNotNull(current.snapshot), "cursor", "0"),
                    "rewardPlans" to JSONArray(listOf(response)),
                ),
            )
            current.copy(snapshot = updatedSnapshot)
        }
        OperationTiming.Key.mark("canonical_published")
    }

    // Merges the returned avatar fields into a copy of the cached child and publishes it.
    private suspend fun applyAvatar(
        childId: String,
        entity: JSONObject,
    ) {
        val snapshot = state.value.snapshot
            ?: throw ApiException(502, "INVALID_RESPONSE")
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
        // Returned fields overwrite same-named cached fields; cached fields absent from the
        // response are kept.
        entity.keys().forEach { key -> child.put(key, entity.get(key)) }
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
}
