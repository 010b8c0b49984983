package com.evvorio.pdfalat

import android.content.Context
import java.io.File

// Seeds MupCaTrust's cache (filesDir/mup_ca4) with the two pinned MUP CA4 certificates from the
// class path, so that it never downloads them.
fun seedMupCaCache(context: Context) {
    val dir = File(context.filesDir, "mup_ca4").also { it.mkdirs() }
    for (name in listOf("MUPRootCA4.crt", "MUPGradjaniCA4.crt")) {
        val bytes = ToolActivity::class.java.getResourceAsStream("/mup_ca4/$name")!!.use { it.readBytes() }
        File(dir, name).writeBytes(bytes)
    }
}
