/*
 * Outcome of an update check: a newer build, nothing newer, or failure.
 */
package com.milador.questu.parent.update

enum class UpdateCheckResult { UPDATE, CURRENT, FAILED }
