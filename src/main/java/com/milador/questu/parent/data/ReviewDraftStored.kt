/*
 * Reads back the "review_drafts" object that storeReviewDraft puts in the vault.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.reviewDraftStored(): JSONObject? = vault.get("review_drafts")
