/*
 * Builds a tree of Xml nodes from a string in one forward pass. parse keeps a stack of open
 * elements above a placeholder root: text, CDATA and new elements go to the top of the stack, and
 * end tags pop back to the nearest matching open element. Each node keeps its elements in children
 * and also in parts, where they are interleaved with text. This lets text rebuild content in
 * order, while child and all search by tag. Entity references in text and attribute values are
 * decoded by unescape and codePoint.
 */
package app.ink.music

/** A parsed XML element. */
internal class Xml private constructor(
    val tag: String,
    val attrs: Map<String, String>,
) {
    /**
     * Holds elements only; parse adds every element both here and to parts, so each child sits in
     * both lists.
     */
    val children = ArrayList<Xml>()
    private val parts = ArrayList<Any>() // interleaved text segments and child Xml, in document order

    /**
     * Local name, for example "w:note" gives "note"; substringAfter returns the whole tag when it
     * has no colon.
     */
    val name: String get() = tag.substringAfter(':')

    /** Attribute by local name, namespace prefix ignored. */
    fun attr(name: String): String =
        attrs[name] ?: attrs.entries.firstOrNull { it.key.substringAfter(':') == name }?.value ?: ""

    /**
     * Matches the local name of direct children only, returning the first match or null.
     */
    fun child(name: String): Xml? = children.firstOrNull { it.name == name }

    /** Every descendant (any depth) whose tag matches, in document order. */
    fun all(tag: String): List<Xml> = ArrayList<Xml>().also { collectByTag(tag, it, this) }

    /** All text of this element and its descendants, concatenated in document order. */
    val text: String
        get() = StringBuilder().also { appendText(it, this) }.toString()

    /**
     * Compares the full tag, prefix included, unlike child. The order is depth-first preorder, so
     * a parent comes before its descendants, and the starting element is never included.
     */
    private fun collectByTag(tag: String, out: ArrayList<Xml>, e: Xml) {
        for (c in e.children) {
            if (c.tag == tag) out.add(c)
            collectByTag(tag, out, c)
        }
    }

    /**
     * Recurses into child elements where they sit among the text segments; attribute values are
     * not included.
     */
    private fun appendText(sb: StringBuilder, e: Xml) {
        for (p in e.parts) when (p) {
            is String -> sb.append(p)
            is Xml -> appendText(sb, p)
        }
    }

    companion object {
        fun parse(s: String): Xml {
            // The bottom entry, top, only collects the root; the stack.size > 1 checks drop text
            // and CDATA that lie outside any element.
            val stack = ArrayList<Xml>()
            val top = Xml("", emptyMap())
            stack.add(top)
            var i = 0
            val n = s.length
            while (i < n) {
                // Each pass flushes the text up to the next '<' and then dispatches on what
                // follows it.
                val lt = s.indexOf('<', i)
                val textEnd = if (lt < 0) n else lt
                if (textEnd > i && stack.size > 1) stack.last().parts.add(unescape(s.substring(i, textEnd)))
                if (lt < 0) break
                when {
                    s.startsWith("<!--", lt) -> {
                        val e = s.indexOf("-->", lt + 4)
                        // An unterminated comment consumes the rest of the input.
                        i = if (e < 0) n else e + 3
                    }
                    s.startsWith("<![CDATA[", lt) -> {
                        val e = s.indexOf("]]>", lt + 9)
                        val end = if (e < 0) n else e
                        // CDATA content is stored raw, without unescape, so "&amp;" stays literal.
                        if (stack.size > 1) stack.last().parts.add(s.substring(lt + 9, end))
                        // minOf keeps i within n when the terminator is missing, where end + 3
                        // would be n + 3.
                        i = minOf(n, end + 3)
                    }
                    // Processing instructions, including the XML declaration, are skipped.
                    s.startsWith("<?", lt) -> {
                        val e = s.indexOf("?>", lt + 2)
                        i = if (e < 0) n else e + 2
                    }
                    // This check must follow the comment and CDATA checks, or skipDeclaration
                    // would swallow those forms.
                    s.startsWith("<!", lt) -> {
                        i = skipDeclaration(s, lt)
                    }
                    s.startsWith("</", lt) -> {
                        val e = s.indexOf('>', lt)
                        val end = if (e < 0) n else e
                        val tag = s.substring(lt + 2, end).trim()
                        // Closes down to the nearest open element with the same full tag, so stack
                        // [top, a, b, c] with "</b>" leaves [top, a]. idx > 0 never pops top, and
                        // an unmatched end tag (idx -1) is ignored.
                        val idx = stack.indexOfLast { it.tag == tag }
                        if (idx > 0) while (stack.size > idx) stack.removeAt(stack.size - 1)
                        i = end + 1
                    }
                    else -> {
                        // A self-closing element is attached but not pushed, so the content that
                        // follows stays with the parent.
                        val (e, self, after) = openTag(s, lt)
                        stack.last().children.add(e)
                        stack.last().parts.add(e)
                        if (!self) stack.add(e)
                        i = after
                    }
                }
            }
            // Only the first top-level element is returned; input with no element throws
            // IllegalStateException.
            return top.children.firstOrNull() ?: error("no element")
        }

        /** Index just past a `<!...>` declaration; DOCTYPE and the like can nest brackets inside an internal subset. */
        private fun skipDeclaration(s: String, at: Int): Int {
            // Tracks brackets so that a '>' inside an internal subset does not end the
            // declaration.
            var depth = 0
            for (j in at + 2 until s.length) {
                when (s[j]) {
                    '>' -> if (depth <= 0) return j + 1
                    '[' -> depth++
                    ']' -> depth--
                }
            }
            return s.length
        }

        /** Reads the start tag at [lt]: the element, whether it closes itself, and the index after it. */
        private fun openTag(s: String, lt: Int): Triple<Xml, Boolean, Int> {
            var i = lt + 1
            val n = s.length
            // The tag name ends at whitespace, '>' or '/', so "<br/>" gives "br".
            while (i < n && !s[i].isWhitespace() && s[i] != '>' && s[i] != '/') i++
            val tag = s.substring(lt + 1, i)
            val attrs = LinkedHashMap<String, String>()
            while (true) {
                while (i < n && s[i].isWhitespace()) i++
                if (i >= n) break
                when (s[i]) {
                    '>' -> return Triple(Xml(tag, attrs), false, i + 1)
                    '/' -> {
                        val e = s.indexOf('>', i)
                        return Triple(Xml(tag, attrs), true, (if (e < 0) n else e) + 1)
                    }
                    else -> {
                        val ks = i
                        while (i < n && s[i] != '=' && !s[i].isWhitespace() && s[i] != '>' && s[i] != '/') i++
                        val key = s.substring(ks, i)
                        while (i < n && s[i].isWhitespace()) i++
                        if (i < n && s[i] == '=') {
                            i++
                            while (i < n && s[i].isWhitespace()) i++
                            val q = s.getOrNull(i)
                            // A quoted value runs to the matching quote and may contain '>' and
                            // whitespace.
                            if (q == '"' || q == '\'') {
                                val e = s.indexOf(q, i + 1)
                                val end = if (e < 0) n else e
                                attrs[key] = unescape(s.substring(i + 1, end))
                                i = end + 1
                            } else {
                                val vs = i
                                while (i < n && !s[i].isWhitespace() && s[i] != '>') i++
                                attrs[key] = unescape(s.substring(vs, i))
                            }
                        } else if (key.isNotEmpty()) {
                            // A bare attribute such as "<x checked>" maps to an empty string.
                            attrs[key] = ""
                        } else i++
                    }
                }
            }
            // Input that ends inside a start tag still yields an open element, with i at n.
            return Triple(Xml(tag, attrs), false, n)
        }

        /**
         * Only the five named entities and numeric references match; anything else, such as
         * "&nbsp;", is left as written.
         */
        private val ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);")

        fun unescape(t: String): String {
            if ('&' !in t) return t
            return ENTITY.replace(t) { m ->
                val e = m.groupValues[1]
                when (e) {
                    "lt" -> "<"; "gt" -> ">"; "amp" -> "&"; "quot" -> "\""; "apos" -> "'"
                    else -> {
                        // The group starts with '#', so "#x41" parses as hex 0x41, giving "A";
                        // toIntOrNull yields null for numbers too large for an Int.
                        val cp = if (e[1] == 'x' || e[1] == 'X') e.substring(2).toIntOrNull(16)
                        else e.substring(1).toIntOrNull()
                        // Null or out-of-range code points become an empty string.
                        cp?.codePoint() ?: ""
                    }
                }
            }
        }
    }
}
