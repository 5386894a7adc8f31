package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.push.ParentPush

suspend fun logoutAction(repository: ParentRepository) {
    // Disable push before ending the session.
    ParentPush.disable(repository)
    // If disabling push throws, this line never runs and the session stays open.
    repository.logout()
}
