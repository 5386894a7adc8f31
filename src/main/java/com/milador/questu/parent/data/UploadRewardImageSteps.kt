/*
 * Replaces a reward plan's image. The picked image is prepared on the IO dispatcher, the crop is
 * clamped to the image size, and the image is uploaded as a REWARD_IMAGE asset. The plan is then
 * rewritten with the plan's current revision. Its operation phase moves to UPLOADING before the
 * upload and to CONFIRMING before the write.
 */
package com.milador.questu.parent.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 報酬画像を準備してアップロードし、報酬プランの画像とカバー位置を更新します。 */
internal suspend fun ParentRepository.uploadRewardImageSteps(app: Context, crop: ImageCrop?, plan: JSONObject, uri: Uri) {
    val image = withContext(Dispatchers.IO) { ParentImages.prepare(app, uri, null) }
    // A null crop falls back to a default ImageCrop, which is then clamped like any other.
    val clampedCrop = RewardCoverGeometry.clamped(image.width, image.height, crop ?: ImageCrop())
    operationPhase(OperationKey.reward(plan.str("familyRewardPlanId")), OperationPhase.UPLOADING)
    val assetId = uploadPreparedImage(image, "REWARD_IMAGE", null)
    operationPhase(OperationKey.reward(plan.str("familyRewardPlanId")), OperationPhase.CONFIRMING)
    val payload = json()
    // 更新対象の項目だけを既存プランから引き継ぎます
    listOf(
        "childId",
        "periodType",
        "periodStartDate",
        "periodEndDate",
        "title",
        "note",
        "defaultArtworkKey",
        "coverFocusX",
        "coverFocusY",
        "coverZoom",
        "isEnabled",
        "enabledAt",
    ).forEach { key -> payload.put(key, plan.opt(key) ?: JSONObject.NULL) }
    payload.put("imageMediaAssetId", assetId)
    // The three cover fields copied from the plan are overwritten here with the clamped crop
    // values.
    payload.put("coverFocusX", clampedCrop.centerX)
    payload.put("coverFocusY", clampedCrop.centerY)
    payload.put("coverZoom", clampedCrop.zoom)
    mutate("FAMILY_REWARD_PLAN", plan.str("familyRewardPlanId"), payload, plan.optInt("revision"))
}
