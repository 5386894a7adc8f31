/*
 * Completes parent onboarding through one suspending repository call.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun finishOnboarding(repository: ParentRepository) { repository.finishParentOnboarding() }
