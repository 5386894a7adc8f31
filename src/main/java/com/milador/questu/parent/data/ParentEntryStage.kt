/*
 * Screens of the parent entry flow, in check order.
 */
package com.milador.questu.parent.data

enum class ParentEntryStage {
    LOGIN,
    RESTORING,
    FAMILY,
    VERIFY_ACCESS,
    EXPIRY,
    CONFIRM_PARENT,
    FIRST_CHILD,
    WELCOME,
    READY,
}
