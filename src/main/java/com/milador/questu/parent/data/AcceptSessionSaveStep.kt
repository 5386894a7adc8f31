/*
 * Saves a new session JSON to the vault. When the account has changed, it first empties the image
 * store, deletes the pending profile image folder and writes null to ten per-account vault keys.
 * The new session is written only after that reset.
 */
package com.milador.questu.parent.data

import java.io.File
import org.json.JSONObject

internal class AcceptSessionSaveStep(
    private val changedAccount: Boolean,
    private val repository: ParentRepository,
    private val value: JSONObject,
) {
    fun run() {
        // A different account must not see state left by the previous one.
        if (changedAccount) {
            repository.imageStore.clear()
            File(repository.app.filesDir, "pending-profile-images").deleteRecursively()
            repository.vault.put("child_profile_drafts", null)
            repository.vault.put("child_delete_pending", null)
            repository.vault.put("invite_revoke_pending", null)
            repository.vault.put("pending", null)
            repository.vault.put("review_drafts", null)
            repository.vault.put("cache", null)
            repository.vault.put("family_bootstrap", null)
            repository.vault.put("operation_pending", null)
            repository.vault.put("child_create", null)
            repository.vault.put("parent_onboarding", null)
        }
        // These two writes run whether or not the account changed, so "parent_entry" is always
        // nulled.
        repository.vault.put("session", value)
        repository.vault.put("parent_entry", null)
    }
}
