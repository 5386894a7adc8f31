/*
 * Puts next under "review_drafts", the key that reviewDraftStored reads.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.storeReviewDraft(next: JSONObject) {
        vault.put("review_drafts", next)
    }
