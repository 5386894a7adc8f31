package com.milador.questu.parent

import com.milador.questu.parent.data.ParentProtocol

/**
 * Any parse failure counts as invalid; the link is valid only if it yields a publicToken.
 */
fun validInviteLink(value: String) = runCatching { ParentProtocol.invite(value).has("publicToken") }.getOrDefault(false)
