/*
 * Evidence media kinds; EvidenceContent shows a photo viewer or a video player depending on this
 * value.
 */
package com.milador.questu.parent.data

enum class EvidenceMediaKind { Photo, Video }
