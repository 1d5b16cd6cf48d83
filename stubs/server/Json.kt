// Part of the stand-in for the app's backend (see StandIn.kt): the small JSON reader and writer it
// uses, so it runs with okhttp alone on the class path.
package stubs

internal object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val v = value()
        skip()
        require(i == s.length) { "Trailing characters in JSON" }
        v
    }

    fun write(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(out: StringBuilder, v: Any?) {
        when (v) {
            null, is Number, is Boolean -> out.append(v)
            is Map<*, *> -> v.entries.joinTo(out, ",", "{", "}") { quote(it.key.toString()) + ":" + write(it.value) }
            is List<*> -> v.joinTo(out, ",", "[", "]") { write(it) }
            else -> out.append(quote(v.toString()))
        }
    }

    private fun quote(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skip()
            require(i < s.length) { "Unexpected end of JSON" }
            return when (s[i]) {
                '{' -> items('}') { LinkedHashMap<String, Any?>() }
                '[' -> items(']') { ArrayList<Any?>() }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        /** Reads an object or array body up to [end]; map entries are "key": value. */
        private fun <T : Any> items(end: Char, make: () -> T): T {
            val out = make()
            i++
            skip()
            if (s.getOrNull(i) == end) { i++; return out }
            while (true) {
                skip()
                @Suppress("UNCHECKED_CAST")
                if (out is MutableMap<*, *>) {
                    val key = string()
                    skip()
                    require(s.getOrNull(i++) == ':') { "Expected : in JSON" }
                    (out as MutableMap<String, Any?>)[key] = value()
                } else (out as MutableList<Any?>).add(value())
                skip()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    end -> return out
                    else -> throw IllegalArgumentException("Expected , or $end in JSON")
                }
            }
        }

        private fun string(): String {
            require(s.getOrNull(i++) == '"') { "Expected a string in JSON" }
            val out = StringBuilder()
            while (true) {
                require(i < s.length) { "Unterminated string in JSON" }
                when (val c = s[i++]) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, i)) { "Bad literal in JSON" }
            i += w.length
            return v
        }

        private fun number(): Number {
            val start = i
            while (i < s.length && s[i] in "+-0123456789.eE") i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDoubleOrNull() ?: throw IllegalArgumentException("Bad number in JSON")
        }
    }
}
