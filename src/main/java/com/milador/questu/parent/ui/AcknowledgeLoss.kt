/*
 * Passes the notice and the familyMembershipLossNoticeId key through s, then hands the result to
 * the repository's loss-notice acknowledgement.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun acknowledgeLoss(
    repository: ParentRepository,
    notice: JSONObject
) {
    repository.acknowledgeLossNotice(
        notice.s(
            "familyMembershipLossNoticeId"
        )
    )
}
