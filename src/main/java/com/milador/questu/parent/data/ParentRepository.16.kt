package com.milador.questu.parent.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository {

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
        // Every unsaved task for one child shares the key "new:<childId>".
        action(key = OperationKey.task(task?.str("taskId") ?: "new:$childId")) {
            // Starting from the stored task keeps fields this call doesn't set, such as category
            // and iconKey; a new task starts from an empty object.
            val payload = (if (task != null) taskPayloadFromCanonical(task) else json())
                .put("childId", childId)
                .put("title", title)
                .put("detail", detail)
                .put("rewardMinutes", rewardMinutes)
                .put("reviewMode", reviewMode)
                .put("repeatType", repeatType)
                .put("repeatDays", JSONArray(repeatDays))
                .put("evidenceRequirement", if (evidenceRequired) "REQUIRED" else "NONE")
            // Applied after the fixed fields, so an option with the same name, such as
            // evidenceRequirement, overrides the value set above.
            options?.keys()?.forEach { name -> payload.put(name, options.get(name)) }
            // An existing task keeps its id and revision (optInt gives 0 when revision is absent);
            // a new one gets a random UUID and no revision.
            mutate(
                "TASK_ITEM",
                task?.str("taskId") ?: UUID.randomUUID().toString(),
                payload,
                task?.optInt("revision"),
            )
        }
    }

    suspend fun deleteTask(task: JSONObject) {
        action(key = OperationKey.task(task.str("taskId"))) {
            mutate("TASK_ITEM", task.str("taskId"), json(), task.optInt("revision"), "DELETE")
        }
    }

    suspend fun setTaskActive(task: JSONObject, active: Boolean) {
        action(key = OperationKey.task(task.str("taskId"))) {
            val payload = taskPayloadFromCanonical(task).put("isActive", active)
            mutate("TASK_ITEM", task.str("taskId"), payload, task.optInt("revision"))
        }
    }

    suspend fun reorderTasks(childId: String, taskIds: List<String>, weekday: Int? = null) {
        action(key = OperationKey.order(childId, weekday)) {
            val payload = json()
                .put("childId", childId)
                .put("weekday", weekday ?: JSONObject.NULL)
                .put("taskIds", JSONArray(taskIds))
            // The id falls back to "<childId>:default" when weekday is null; resetTaskOrder must
            // build the same id.
            mutate("TASK_ORDER", "$childId:${weekday ?: "default"}", payload, null)
        }
    }

    suspend fun resetTaskOrder(childId: String, weekday: Int? = null) {
        action(key = OperationKey.order(childId, weekday)) {
            mutate("TASK_ORDER", "$childId:${weekday ?: "default"}", json(), null, "DELETE")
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
            // JSONObject.NULL rather than null, because putting null removes the key instead of
            // sending an explicit null.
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
            val payload = entertainmentPolicyPayload(state.value, childId, policyId, revision, values)
            mutate("CHILD_ENTERTAINMENT_POLICY", policyId, payload, revision)
        }
    }
}
