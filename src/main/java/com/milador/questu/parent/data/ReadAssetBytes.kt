package com.milador.questu.parent.data

import java.io.File

// ---------- small helpers ----------

suspend fun readAssetBytes(file: File): ByteArray = file.readBytes()
