/*
 * Submits a downgrade confirmation for child.value and device.value, then dismisses; saving is
 * reset to false whether or not the call throws.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitDowngrade(
    repository: ParentRepository,
    retained: SnapshotStateList<String>,
    proposed: List<JSONObject>,
    dismiss: () -> Unit,
    child: MutableState<String>,
    device: MutableState<String>,
    revision: MutableIntState,
    tasks: MutableState<List<JSONObject>>,
    saving: MutableState<Boolean>,
) {
    try {
        // Each proposed task is reduced to taskId, isActive (default true), repeatType and
        // repeatDays (an empty array when missing); retained is copied into a plain list first.
        repository.confirmDowngrade(child.value, device.value, retained.toList(), revision.intValue,
            proposed.map { JSONObject().put("taskId", it.s("taskId")).put("isActive", it.optBoolean("isActive", true)).put("repeatType", it.s("repeatType")).put("repeatDays", it.optJSONArray("repeatDays") ?: JSONArray()) }, tasks.value)
        // Skipped if confirmDowngrade throws.
        dismiss()
    } finally {
        saving.value = false
    }
}
