package com.jalrabex.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** The committed R.java keeps its ids: res/values/public.xml pins them, and aapt must agree. */
class RIdsTest {
    @Test
    fun committedIdsAreTheOnesAaptGives() {
        val aapt = HashMap<String, Int>()
        var type = ""
        File("target/R.aapt.java").forEachLine { line ->
            Regex("class (\\w+)").find(line)?.let { type = it.groupValues[1] }
            Regex("int (\\w+)=0x(\\w+);").find(line)?.let { aapt["$type.${it.groupValues[1]}"] = it.groupValues[2].toLong(16).toInt() }
        }
        val committed = R::class.java.classes.flatMap { c -> c.fields.map { "${c.simpleName}.${it.name}" to it.getInt(null) } }
        // Art that no code draws has no placeholder.
        val undrawn = listOf("ic_car", "ic_chat", "ic_my_location", "ic_route", "ic_settings", "ic_volume").map { "drawable.$it" }
        assertEquals(undrawn, committed.map { it.first }.filter { it !in aapt }.sorted())
        committed.filter { it.first in aapt }.forEach { (name, id) -> assertEquals(name, aapt[name], id) }
    }
}
