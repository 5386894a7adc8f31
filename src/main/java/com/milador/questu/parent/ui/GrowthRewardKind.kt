/*
 * Every state a reward slot can show, from unset to expired.
 */
package com.milador.questu.parent.ui

internal enum class GrowthRewardKind { EMPTY, SKIPPED, PROGRESS, PENDING, FULFILLED, EXPIRED }
