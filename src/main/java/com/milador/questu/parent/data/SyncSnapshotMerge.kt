/*
 * Merges sync pages into a copy of a cached family snapshot, and turns a confirmed mutation into a
 * one-entity page merged the same way. apply copies the snapshot, merges top-level collections and
 * then domainEntities through merge, copies a few scalar fields and moves the cursor to
 * nextCursor. merge indexes stored entities by id, rejects entities whose familyId or
 * serviceRegion differ from the page, and lets only equal or newer revisions replace stored ones.
 * acknowledgement checks the server's entity against the request and the snapshot before building
 * a page and passing it to apply.
 */
package com.milador.questu.parent.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object SyncSnapshotMerge {
    /**
     * Maps a mutation's entityType to the collection it lands in; acknowledgement fails with 502
     * for any type not listed here.
     */
    private val mutationCollections = mapOf(
        "CHILD_PROFILE" to "children",
        "TASK_ITEM" to "tasks",
        "TASK_ORDER" to "orderScopes",
        "REVIEW_RESULT" to "reviewResults",
        "FAMILY_REWARD_PLAN" to "familyRewardPlans",
        "FAMILY_REWARD_RECORD" to "familyRewardRecords",
        "GROWTH_GOAL_SCHEDULE" to "growthGoalSchedules",
        "CHILD_ENTERTAINMENT_POLICY" to "childEntertainmentPolicies",
    )
    /**
     * Top-level collections and the field that identifies an entity in each.
     */
    private val collections = mapOf(
        "children" to "childId",
        "tasks" to "taskId",
        "orderScopes" to "taskOrderScopeId",
        "taskCompletions" to "completionId",
        "reviewResults" to "reviewResultId",
        "timeWallets" to "childId",
    )
    /**
     * Collections stored under domainEntities; taskCompletions, reviewResults and timeWallets also
     * appear in the top-level map, so one page entry can update both places.
     */
    private val domains = mapOf(
        "taskCompletions" to "completionId",
        "reviewResults" to "reviewResultId",
        "timeWallets" to "childId",
        "taskEvidence" to "taskEvidenceId",
        "mediaAssets" to "mediaAssetId",
        "growthGoalSchedules" to "growthGoalScheduleId",
        "growthDayFacts" to "growthDayFactId",
        "growthPeriodRecords" to "growthPeriodRecordId",
        "familyRewardPlans" to "familyRewardPlanId",
        "familyRewardRecords" to "familyRewardRecordId",
        "rewardExecutions" to "rewardExecutionId",
        "walletTransactions" to "timeWalletTransactionId",
        "walletExpirations" to "walletExpirationId",
        "entertainmentSessions" to "entertainmentSessionId",
        "childEntertainmentPolicies" to "childEntertainmentPolicyId",
        "deviceStatusSummaries" to "deviceId",
    )

    /**
     * The toString round trip gives a deep copy, so the caller's snapshot is not modified; a page
     * without nextCursor makes getString throw.
     */
    fun apply(snapshot: JSONObject, page: JSONObject): JSONObject {
        val result = JSONObject(snapshot.toString())
        merge(page, result, page, collections)
        // Creates domainEntities when absent so the nested merge has a target.
        val domainEntities = result.optJSONObject("domainEntities") ?: JSONObject().also {
            result.put("domainEntities", it)
        }
        page.optJSONObject("domainEntities")?.let {
            merge(page, domainEntities, it, domains)
        }
        listOf("pendingReviewCount", "remoteReviewRemaining", "familyEntitlement").forEach {
            if (page.has(it)) result.put(it, page[it])
        }
        // An absent or empty displayName is skipped, and it is only written into an existing
        // family object.
        page.optString("displayName").takeIf(String::isNotEmpty)?.let {
            result.optJSONObject("family")?.put("displayName", it)
        }
        result.put("cursor", page.getString("nextCursor"))
        return result
    }

    /**
     * reference supplies the familyId and serviceRegion every incoming entity must match.
     */
    private fun merge(
        reference: JSONObject,
        target: JSONObject,
        source: JSONObject,
        mapping: Map<String, String>,
    ) {
        mapping.forEach { (collection, key) ->
            if (!source.has(collection)) return@forEach
            // A LinkedHashMap keeps stored order and appends new ids; a duplicate id in the target
            // keeps the last entry.
            val current = target.objects(collection).associateBy { it.str(key) }.toMutableMap()
            source.objects(collection).forEach { incoming ->
                if (incoming.has("familyId") && reference.has("familyId") &&
                    incoming.str("familyId") != reference.str("familyId")
                ) throw IllegalArgumentException("SYNC_FAMILY_MISMATCH")
                if (incoming.has("serviceRegion") && reference.has("serviceRegion") &&
                    incoming.str("serviceRegion") != reference.str("serviceRegion")
                ) throw IllegalArgumentException("SERVICE_REGION_MISMATCH")
                // A missing or empty id stops the whole merge with an exception.
                if (incoming.str(key).isEmpty()) throw IllegalArgumentException("SYNC_INVALID_ENTITY_ID")
                val old = current[incoming.str(key)]
                // Older revisions never overwrite what is already stored.
                if (old != null && incoming.optLong("revision") < old.optLong("revision")) {
                    return@forEach
                }
                // Deleted tasks and growth goal schedules are kept as tombstones.
                if (!incoming.isNull("deletedAt") && collection !in setOf("tasks", "growthGoalSchedules")) {
                    current.remove(incoming.str(key))
                } else {
                    current[incoming.str(key)] = JSONObject(incoming.toString())
                }
            }
            // The collection is rewritten even when the incoming array is empty.
            target.put(collection, JSONArray(current.values.toList()))
        }
    }

    /**
     * Validates a server acknowledgement and merges its returned entity into the snapshot.
     */
    fun acknowledgement(
        snapshot: JSONObject,
        request: JSONObject,
        response: JSONObject,
    ): JSONObject {
        ParentProtocol.requireMutationAcknowledgement(request, response)
        val collection = mutationCollections[request.str("entityType")]
            ?: throw ApiException(502, "INVALID_RESPONSE")
        // Both maps give reviewResultId for reviewResults, so the lookup order does not change the
        // key.
        val entityKey = collections[collection] ?: domains.getValue(collection)
        val entity = response.getJSONObject("entity")
        val payload = request.getJSONObject("payload")
        fun invalidResponse(): Nothing = throw ApiException(502, "INVALID_RESPONSE")
        // Family and region come from the snapshot's family object, or from the snapshot root when
        // that object is absent.
        if ((snapshot.optJSONObject("family") ?: snapshot).str("familyId") !=
            request.str("familyId") ||
            (snapshot.optJSONObject("family") ?: snapshot).str("serviceRegion") !=
            request.str("serviceRegion") ||
            entity.str("familyId") != request.str("familyId") ||
            entity.str("serviceRegion") != request.str("serviceRegion") ||
            entity.optLong("revision") != response.optLong("revision") ||
            entity.str(entityKey).isBlank()
        ) {
            invalidResponse()
        }
        // When the server assigned a different id, the entity must match the request on its natural key.
        val recordKeys = when {
            // A review result must name the request's entityId as its completionId and carry a
            // known decision; it needs no natural-key check.
            request.str("entityType") == "REVIEW_RESULT" -> {
                if (entity.str("completionId") != request.str("entityId") ||
                    entity.str("decision") !in setOf(
                        "APPROVED",
                        "REJECTED",
                        "RETURNED_FOR_RETRY",
                        "AUTO_APPROVED",
                    )
                ) {
                    invalidResponse()
                }
                null
            }
            // Only reward plans and growth goal schedules may return an id that differs from the
            // request.
            entity.str(entityKey) != request.str("entityId") -> when (request.str("entityType")) {
                "FAMILY_REWARD_PLAN" -> listOf("childId", "periodType", "periodStartDate")
                "GROWTH_GOAL_SCHEDULE" -> listOf("childId", "goalType", "effectiveFrom")
                else -> invalidResponse()
            }
            else -> null
        }
        recordKeys?.let { keys ->
            if (request.str("operation") != "UPSERT") invalidResponse()
            keys.forEach { key ->
                val actual = entity.str(key)
                val expected = payload.str(key)
                if (actual.isBlank()) invalidResponse()
                if (actual != expected) {
                    // Date keys may differ in formatting but must denote the same instant.
                    if (key !in setOf("periodStartDate", "effectiveFrom") ||
                        runCatching {
                            Instant.parse(actual) == Instant.parse(expected)
                        }.getOrDefault(false).not()
                    ) {
                        invalidResponse()
                    }
                }
            }
        }
        if (payload.has("childId") && entity.str("childId") != payload.str("childId")) {
            invalidResponse()
        }
        // A DELETE must come back with deletedAt set, which then drives removal or tombstoning in
        // merge.
        if (request.str("operation") == "DELETE" && entity.isNull("deletedAt")) {
            invalidResponse()
        }
        // Passes the snapshot's cursor as nextCursor, with "0" as the fallback, so applying the
        // acknowledgement does not advance sync.
        val page = json(
            "familyId" to request.str("familyId"),
            "serviceRegion" to request.str("serviceRegion"),
            "nextCursor" to snapshot.str("cursor", "0"),
        )
        if (collection in collections) page.put(collection, JSONArray(listOf(entity)))
        if (collection in domains) page.put("domainEntities", json(collection to JSONArray(listOf(entity))))
        return apply(snapshot, page)
    }
}
