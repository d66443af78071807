package fi.welvolio.hideit.desktop

fun parseSections(content: String): List<Section> {
    data class LineInfo(val offset: Int, val text: String)

    val lineInfos = mutableListOf<LineInfo>()
    var pos = 0
    while (pos < content.length) {
        val nlPos = content.indexOf('\n', pos)
        val end = if (nlPos < 0) content.length else nlPos
        // A trailing '\r' is trimmed so CRLF files match; offsets still count it.
        lineInfos.add(LineInfo(pos, content.substring(pos, end).trimEnd('\r')))
        pos = if (nlPos < 0) content.length else nlPos + 1
    }

    val raw = mutableListOf<Section>()

    fun isTitleCandidate(text: String) =
        text.isNotBlank() && !text.startsWith("#") && !text.startsWith("-")

    // A section starts at a "==" line; its title is the first candidate line before the next "=="
    for (i in lineInfos.indices) {
        val line = lineInfos[i]
        if (line.text.startsWith("==")) {
            val anchorOffset = line.offset
            var title: String? = null
            var j = i + 1
            while (j < lineInfos.size) {
                if (lineInfos[j].text.startsWith("==")) break
                if (isTitleCandidate(lineInfos[j].text)) { title = lineInfos[j].text.trim(); break }
                j++
            }
            // A "==" line with no candidate before the next "==" or the end gives no section.
            if (title != null) raw.add(Section(title, anchorOffset))
        }
    }
    if (raw.isNotEmpty()) {
        // A leading title only counts when some "==" section exists; for "Intro\n==\nA" the result
        // is Intro at 0, then A at 6. Only lines before the first "==" lead, or a text that opens
        // with "==" would list its first section twice.
        val preamble = lineInfos.takeWhile { !it.text.startsWith("==") }
            .firstOrNull { isTitleCandidate(it.text) }?.text?.trim()
        if (preamble != null) raw.add(0, Section(preamble, 0))
    }
    if (raw.isEmpty()) return raw
    // The first section keeps its place; the rest are sorted by title
    return listOf(raw.first()) + raw.drop(1).sortedBy { it.title.lowercase() }
}
