package com.milador.questu.parent.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows one part of the ParentRepository class. It covers reward fulfilment,
// growth goal saving, archive loading and evidence lookup for a completed task.
// Members used here but declared in other parts of the class:
//   internal fun getImageScope(): String?
//   private fun familyId(): String
//   suspend fun pullChanges()
//   suspend fun reload()
//   suspend fun creationId(type: String, payload: JSONObject): String
//   suspend fun action(replace: Boolean, key: String, block: suspend () -> Unit), replace has a default
//   suspend fun mutate(type: String, id: String?, payload: JSONObject?, revision: Int?, operation: String?, flag: Boolean, extra: String?), the last three have defaults
//   suspend fun request(method: String, path: String, body: JSONObject, flag: Boolean, extra: String?): Any?, the last two have defaults
class ParentRepository(val state: StateFlow<ParentState>) {
    companion object

    suspend fun fulfillReward(record: JSONObject) {
        action(key = OperationKey.fulfillment(str(record,"familyRewardRecordId"))) {
            // Absent fields are written as JSON null, so the payload always carries every listed
            // key.
            val payload=json(); listOf("familyRewardPlanId","childId","periodType","periodStartDate","periodEndDate","titleSnapshot","noteSnapshot","defaultArtworkKeySnapshot","imageMediaAssetIdSnapshot","coverFocusXSnapshot","coverFocusYSnapshot","coverZoomSnapshot","targetDaysSnapshot","growthDaysAtUnlock","unlockedAt").forEach{payload.put(it,record.opt(it)?:JSONObject.NULL)}
            payload.put("status","FULFILLED").put("fulfilledAt",Instant.now().toString())
            mutate("FAMILY_REWARD_RECORD", str(record,"familyRewardRecordId"), payload, record.optInt("revision"))
        }
    }
    internal suspend fun saveGrowthGoal(childId: String, goalType: String, value: Int, mode: GrowthGoalStart) {
        action(key = OperationKey.goal(childId, goalType)) {
            val current = state.value
            // With no snapshot, or a snapshot from an earlier local day, a full reload is done;
            // otherwise an incremental pull is enough.
            if (current.snapshot?.let { str(it, "localHotDay") } != LocalDate.now().toString()) {
                reload()
            } else {
                pullChanges()
            }
            val edits = growthGoalEdits(state.value, childId, goalType, value, mode)
            try {
                edits.forEach { e ->
                    val existing = e.row
                    // An existing row keeps its id; a new schedule gets an id from creationId for
                    // its payload.
                    val id = existing?.let { str(it, "growthGoalScheduleId") } ?: creationId("GROWTH_GOAL_SCHEDULE", e.payload)
                    mutate("GROWTH_GOAL_SCHEDULE", id, e.payload, existing?.optInt("revision"), if (e.delete) "DELETE" else "UPSERT")
                }
            } catch (error: Exception) {
                // Cancellation is rethrown before the refresh so the coroutine stops at once and
                // the cancellation is never swallowed.
                if (error is CancellationException) throw error
                // After a failed edit, local state is refreshed from the server; any failure of
                // that refresh is dropped so the original error is the one thrown.
                runCatching { pullChanges() }
                throw error
            }
        }
    }

    suspend fun loadArchive(childId: String, startKey: String, endKey: String, scope: String = "MONTH_SUMMARY"): JSONObject {
        // Without an image scope, no request is sent.
        val identity = getImageScope() ?: throw ApiException(403, "FORBIDDEN"); var cursor: String? = null
        var result = json("domainEntities" to json())
        do {
            val body = json("familyId" to familyId(), "serviceRegion" to "mainlandChina", "childId" to childId, "timeZoneIdentifier" to ZoneId.systemDefault().id, "rangeStartKey" to startKey, "rangeEndKey" to endKey, "scope" to scope, "limit" to 200)
            cursor?.let { body.put("cursor", it) }
            val page = request("POST", "sync/archive", body) as JSONObject
            val entities = page.optJSONObject("domainEntities") ?: json()
            // Pages are merged by appending each entity type's array, so entities of the same type
            // from every page end up in one list.
            val keys = entities.keys(); while (keys.hasNext()) { val k = keys.next(); val dst = result.getJSONObject("domainEntities"); val a = dst.optJSONArray(k) ?: JSONArray().also{dst.put(k,it)}; objects(entities,k).forEach { a.put(it) } }
            listOf("taskCompletions", "reviewResults").forEach { k -> val a = result.optJSONArray(k) ?: JSONArray().also{result.put(k,it)}; objects(page,k).forEach { a.put(it) } }
            val next = str(page,"nextCursor").takeIf{it.isNotEmpty()}
            // A page that reports more data must hand out a new cursor, otherwise paging would never end
            if (page.optBoolean("hasMore") && (next == null || next == cursor)) throw ApiException(502,"INVALID_RESPONSE")
            cursor = if (page.optBoolean("hasMore")) next else null
        } while(cursor != null)
        // The scope is checked again after the last page; if it changed during paging, the merged
        // pages could mix two identities, so the result is rejected.
        if (getImageScope() != identity) throw ApiException(409, "IDENTITY_CHANGED")
        return result
    }
    @Throws(JSONException::class)
    fun evidenceForCompletion(completionId: String): JSONObject? {
        val domain = state.value.snapshot?.optJSONObject("domainEntities") ?: return null
        val evidence = objects(domain, "taskEvidence").firstOrNull { str(it, "completionId") == completionId } ?: return null
        val id = str(evidence, "taskEvidenceId"); val media = objects(domain, "mediaAssets").filter { it.optJSONObject("evidenceLink")?.let { link -> str(link, "taskEvidenceId") } == id }
        // The evidence is copied through its string form so adding mediaAssets never alters the
        // object held in state.
        return JSONObject(evidence.toString()).put("mediaAssets", JSONArray(media))
    }
}
