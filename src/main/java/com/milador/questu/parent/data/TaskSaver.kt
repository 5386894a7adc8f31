/*
 * Builds a task payload from the edited fields, fills unedited ones from the existing task or
 * defaults, lets options override a fixed set of keys, then sends it through repository.mutate.
 */
package com.milador.questu.parent.data

import org.json.JSONArray
import org.json.JSONObject

internal class TaskSaver(
    private val repeatType: String,
    private val childId: String,
    private val title: String,
    private val detail: String,
    private val task: JSONObject?,
    private val evidenceRequired: Boolean,
    private val reviewMode: String,
    private val rewardMinutes: Int,
    private val repeatDays: List<Int>,
    private val options: JSONObject?,
    private val repository: ParentRepository
) {
    suspend operator fun invoke() {
        // Only repeatType NONE counts as one-time; then oneTimeScheduleKind becomes ANY_DAY,
        // otherwise null.
        val isOneTime = repeatType == "NONE"
        // The title is trimmed but the detail is not; all three evidence kinds start out allowed.
        val payload = json(
            "childId" to childId,
            "title" to title.trim(),
            "detail" to detail,
            "category" to (task?.let { str(it, "category") } ?: ""),
            "iconKey" to (task?.let { str(it, "iconKey") } ?: "star.fill"),
            "evidenceRequirement" to if (evidenceRequired) "REQUIRED" else "OPTIONAL",
            "reviewMode" to reviewMode,
            "allowsPhotoEvidence" to true,
            "allowsVideoEvidence" to true,
            "allowsAudioEvidence" to true,
            "rewardMinutes" to rewardMinutes,
            "growthPoints" to (task?.optInt("growthPoints") ?: 0),
            "repeatType" to repeatType,
            "repeatDays" to JSONArray(repeatDays),
            "oneTimeCycleStartedAt" to ParentProtocol.taskCycleStartedAt(task, repeatType, options),
            "oneTimeScheduleKind" to if (isOneTime) "ANY_DAY" else null,
            "oneTimeScheduledDate" to null,
            "dailyLimit" to task?.opt("dailyLimit"),
            "weekendRewardMultiplier" to task?.opt("weekendRewardMultiplier"),
            "isActive" to (task?.optBoolean("isActive", true) ?: true)
        )
        // Only these ten keys can be overridden, and only when options contains them; the override
        // replaces what was built above, including the evidence flags and schedule fields.
        listOf("iconKey", "dailyLimit", "weekendRewardMultiplier", "isActive", "oneTimeScheduleKind", "oneTimeScheduledDate", "evidenceRequirement", "allowsPhotoEvidence", "allowsVideoEvidence", "allowsAudioEvidence")
            .forEach { key -> if (options?.has(key) == true) payload.put(key, options.opt(key)) }
        // Edits reuse the task's id and revision; a new task gets an id from creationId and a null
        // revision.
        repository.mutate("TASK_ITEM", task?.let { str(it, "taskId") } ?: repository.creationId("TASK_ITEM", payload), payload, task?.optInt("revision"))
    }
}
