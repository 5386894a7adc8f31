/*
 * Confirms the device's parent entry through the repository, then clears the replacement state.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun confirmDeviceEntry(
    repository: ParentRepository,
    device: JSONObject,
    replacement: MutableState<JSONObject?>,
) {
    repository.confirmParentEntry(device.s("deviceBindingId"))
    // Skipped if the confirm call throws.
    replacement.value = null
}
