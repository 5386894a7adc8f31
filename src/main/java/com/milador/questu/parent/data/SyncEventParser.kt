package com.milador.questu.parent.data

/**
 * Reads an event stream line by line; a blank line ends an event and gives its name ("message"
 * when the event named none). Comment lines and events without fields give nothing.
 */
class SyncEventParser {
    private var name: String? = null
    private var fields = false

    fun line(line: String): String? {
        if (line.isEmpty()) {
            val event = if (fields) name ?: "message" else null
            name = null
            fields = false
            return event
        }
        if (line.startsWith(":")) return null
        fields = true
        if (line.startsWith("event:")) name = line.removePrefix("event:").trimStart()
        return null
    }
}
