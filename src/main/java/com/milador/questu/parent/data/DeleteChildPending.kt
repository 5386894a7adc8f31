package com.milador.questu.parent.data

import org.json.JSONObject

// ---------- delete child pending marker ----------

suspend fun ParentRepository.deleteChildPending(): JSONObject? = vault.get("child_delete_pending")
