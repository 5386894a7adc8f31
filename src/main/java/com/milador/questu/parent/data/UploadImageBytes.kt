/*
 * Only the image's bytes and the authorization reach ParentImages.upload; no other image field is
 * used.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

/** 準備済み画像のバイト列を、受け取った認可情報でアップロードします。 */
internal suspend fun ParentRepository.uploadImageBytes(authorization: JSONObject, image: ParentImages.Image) {
    ParentImages.upload(authorization, image.bytes)
}
