/*
 * Reads "binding" from the vault's "parent_entry" object, or null when that object is null.
 */
package com.milador.questu.parent.data

internal fun ParentRepository.restoreParentBinding(): String? = vault.get("parent_entry")?.str("binding")
