/*
 * Stages of the update flow; UpdateState starts at IDLE.
 */
package com.milador.questu.parent.update

enum class UpdateStep { IDLE, PREPARING, DOWNLOADING, VERIFYING, READY, FAILED }
