/*
 * Sends the caller's decision string as the review for the item's completionId, unlike the approve
 * action, which always sends APPROVED.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

suspend fun reviewDecisionAction(repository: ParentRepository, item: JSONObject, decision: String) {
    repository.review(item.s("completionId"), decision)
}
