package com.milador.questu.parent.update

import java.io.File

/**
 * One snapshot of the update flow. ready is set once with READY and asks the UI to open the
 * installer; consumedInstallRequest clears it while the verified file stays.
 */
data class UpdateState(
    val release: AndroidRelease? = null,
    val step: UpdateStep = UpdateStep.IDLE,
    val bytes: Long = 0,
    val file: File? = null,
    val ready: Boolean = false,
)
