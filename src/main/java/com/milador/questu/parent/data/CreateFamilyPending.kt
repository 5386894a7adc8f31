package com.milador.questu.parent.data

import org.json.JSONObject

// ---------- family bootstrap ----------

suspend fun ParentRepository.createFamilyPending(): JSONObject? = vault.get("family_bootstrap")
