/*
 * Named stages of an operation, listed from QUEUED to CONFIRMING.
 */
package com.milador.questu.parent.data

enum class OperationPhase {
    QUEUED, SAVING, UPLOADING, CONFIRMING
}
