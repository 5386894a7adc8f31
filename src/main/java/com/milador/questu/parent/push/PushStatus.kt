/*
 * Lists the states a push registration can report.
 */
package com.milador.questu.parent.push

enum class PushStatus {
    UNCONFIGURED,
    DISABLED,
    PERMISSION_DENIED,
    REGISTERING,
    REGISTERED,
    ONLINE_ONLY,
    FAILED
}
