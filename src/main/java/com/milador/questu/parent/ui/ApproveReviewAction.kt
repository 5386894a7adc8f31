/*
 * Approves one completion by passing the item's completionId to the repository review call with
 * the fixed decision APPROVED.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

suspend fun approveReviewAction(repository: ParentRepository, item: JSONObject) {
    repository.review(item.s("completionId"), "APPROVED")
}
