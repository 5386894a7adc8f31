package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(val context: Context, val appIO: AppIO, val vault: SessionVault, val undo: ParentUndoManager, val imageIO: ImageIO = ImageIO(context)) {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable

    // Drafts saved for a different image scope are discarded; the rest are keyed by child id.
    private fun publishProfileDrafts(parsed: JSONObject?) {
        // A missing vault entry also yields an empty list, which clears any drafts already in
        // state.
        val array = if (parsed != null && parsed.str("scope") == imageScope) parsed.objects("items") else emptyList()
        // With duplicate child ids, associateBy keeps the last item, so later drafts replace
        // earlier ones.
        mutable.value = state.value.copy(childProfileDrafts = array.associateBy { it.str("childId") })
    }

    internal suspend fun restoreProfileDrafts() {
        // The vault read runs on the IO dispatcher.
        val parsed = withContext(Dispatchers.IO) { vault.get("child_profile_drafts") }
        publishProfileDrafts(parsed)
    }
}
