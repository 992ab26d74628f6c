/*
 * Turns a fragmented MP4 (as YouTube serves its audio: an empty sample table, then moof/mdat pairs)
 * into a plain .m4a that every speaker can seek in: the samples of all fragments gathered into one
 * mdat, described by a full sample table (stts, ctts, stsc, stsz, stco) in a moov without mvex,
 * and the durations filled in. Files that aren't fragmented, hold more than one track or are cut
 * short give null.
 */
package app.ink.music

import java.io.ByteArrayOutputStream

object Unfragment {
    private class Box(val type: String, val start: Int, val body: Int, val end: Int)

    private class Sample(val duration: Long, val size: Int, val at: Int, val offset: Int)

    /** The plain file, or null when [b] needs no change or can't be read. */
    fun plain(b: ByteArray): ByteArray? = runCatching { convert(b) }.getOrNull()

    private fun convert(b: ByteArray): ByteArray? {
        val top = boxes(b, 0, b.size) ?: return null
        if (top.none { it.type == "moof" }) return null
        val moov = top.firstOrNull { it.type == "moov" } ?: return null
        val inMoov = boxes(b, moov.body, moov.end) ?: return null
        val trak = inMoov.filter { it.type == "trak" }.singleOrNull() ?: return null
        val tkhd = child(b, trak, "tkhd") ?: return null
        val trackId = u32(b, tkhd.body + if (b[tkhd.body].toInt() == 1) 20 else 12)
        val mdia = child(b, trak, "mdia") ?: return null
        val mdhd = child(b, mdia, "mdhd") ?: return null
        val mediaScale = u32(b, mdhd.body + if (b[mdhd.body].toInt() == 1) 20 else 12)
        val mvhd = child(b, moov, "mvhd") ?: return null
        val movieScale = u32(b, mvhd.body + if (b[mvhd.body].toInt() == 1) 20 else 12)

        // the defaults a fragment falls back on
        var defDuration = 0L; var defSize = 0L
        child(b, moov, "mvex")?.let { mvex ->
            boxes(b, mvex.body, mvex.end)?.filter { it.type == "trex" }
                ?.firstOrNull { u32(b, it.body + 4) == trackId }
                ?.let { defDuration = u32(b, it.body + 12); defSize = u32(b, it.body + 16) }
        }

        val samples = ArrayList<Sample>()
        for (moof in top.filter { it.type == "moof" }) {
            for (traf in (boxes(b, moof.body, moof.end) ?: return null).filter { it.type == "traf" }) {
                val parts = boxes(b, traf.body, traf.end) ?: return null
                val tfhd = parts.firstOrNull { it.type == "tfhd" } ?: return null
                if (u32(b, tfhd.body + 4) != trackId) continue
                val tf = flags(b, tfhd.body)
                var i = tfhd.body + 8
                var base = moof.start.toLong()
                if (tf and 0x1 != 0) { base = u64(b, i); i += 8 }
                if (tf and 0x2 != 0) i += 4
                var duration = defDuration; var size = defSize
                if (tf and 0x8 != 0) { duration = u32(b, i); i += 4 }
                if (tf and 0x10 != 0) { size = u32(b, i); i += 4 }
                var pos = base
                for (trun in parts.filter { it.type == "trun" }) {
                    val f = flags(b, trun.body)
                    val count = u32(b, trun.body + 4).toInt()
                    var j = trun.body + 8
                    if (f and 0x1 != 0) { pos = base + u32(b, j).toInt(); j += 4 }
                    if (f and 0x4 != 0) j += 4
                    repeat(count) {
                        var d = duration; var s = size; var cto = 0
                        if (f and 0x100 != 0) { d = u32(b, j); j += 4 }
                        if (f and 0x200 != 0) { s = u32(b, j); j += 4 }
                        if (f and 0x400 != 0) j += 4
                        if (f and 0x800 != 0) { cto = u32(b, j).toInt(); j += 4 }
                        if (pos + s > b.size) return null
                        samples += Sample(d, s.toInt(), pos.toInt(), cto)
                        pos += s
                    }
                }
            }
        }
        if (samples.isEmpty()) return null

        val mediaLength = samples.sumOf { it.duration }
        val movieLength = if (mediaScale > 0) mediaLength * movieScale / mediaScale else 0L
        val ftyp = box("ftyp", bytes { text("M4A "); int(0); text("M4A "); text("mp42"); text("isom") })
        // the chunk offset is the only thing that depends on where mdat lands, and it has a fixed width
        val first = moovOf(b, moov, samples, 0, mediaLength, movieLength)
        val moovBytes = moovOf(b, moov, samples, ftyp.size + first.size + 8, mediaLength, movieLength)
        val out = ByteArrayOutputStream(ftyp.size + moovBytes.size + 8 + samples.sumOf { it.size })
        out.write(ftyp); out.write(moovBytes)
        out.write(bytes { int(8 + samples.sumOf { it.size }); text("mdat") })
        samples.forEach { out.write(b, it.at, it.size) }
        return out.toByteArray()
    }

    /** The moov again: without mvex or edit lists, with durations and a full sample table. */
    private fun moovOf(b: ByteArray, moov: Box, samples: List<Sample>, dataAt: Int, media: Long, movie: Long): ByteArray {
        fun rebuilt(x: Box): ByteArray? = when (x.type) {
            "mvex", "edts" -> null
            "moov", "trak", "mdia", "minf" -> box(x.type, bytes { boxes(b, x.body, x.end)!!.forEach { c -> rebuilt(c)?.let(::raw) } })
            "mvhd", "mdhd" -> patched(b, x, if (b[x.body].toInt() == 1) 24 else 16, b[x.body].toInt() == 1, if (x.type == "mvhd") movie else media)
            "tkhd" -> patched(b, x, if (b[x.body].toInt() == 1) 28 else 20, b[x.body].toInt() == 1, movie)
            "stbl" -> box("stbl", bytes {
                boxes(b, x.body, x.end)!!.filter { it.type !in TABLES }.forEach { raw(b.copyOfRange(it.start, it.end)) }
                raw(table(samples, dataAt))
            })
            else -> b.copyOfRange(x.start, x.end)
        }
        return rebuilt(moov)!!
    }

    /** The boxes the sample table is made of anew. */
    private val TABLES = setOf("stts", "ctts", "stsc", "stsz", "stz2", "stco", "co64", "stss")

    private fun table(samples: List<Sample>, dataAt: Int): ByteArray = bytes {
        // durations, run by run
        val runs = ArrayList<Pair<Int, Long>>()
        samples.forEach { s -> if (runs.isNotEmpty() && runs.last().second == s.duration) runs[runs.size - 1] = runs.last().first + 1 to s.duration else runs += 1 to s.duration }
        raw(box("stts", bytes { int(0); int(runs.size); runs.forEach { (n, d) -> int(n); int(d.toInt()) } }))
        if (samples.any { it.offset != 0 }) {
            val shifts = ArrayList<Pair<Int, Int>>()
            samples.forEach { s -> if (shifts.isNotEmpty() && shifts.last().second == s.offset) shifts[shifts.size - 1] = shifts.last().first + 1 to s.offset else shifts += 1 to s.offset }
            raw(box("ctts", bytes { int(if (samples.any { it.offset < 0 }) 0x01000000 else 0); int(shifts.size); shifts.forEach { (n, o) -> int(n); int(o) } }))
        }
        // all samples in one chunk, which starts where mdat's data does
        raw(box("stsc", bytes { int(0); int(1); int(1); int(samples.size); int(1) }))
        raw(box("stsz", bytes { int(0); int(0); int(samples.size); samples.forEach { int(it.size) } }))
        raw(box("stco", bytes { int(0); int(1); int(dataAt) }))
    }

    /** A full box copied with its duration (at [at] from the box's start, 4 or 8 bytes) set. */
    private fun patched(b: ByteArray, x: Box, at: Int, wide: Boolean, duration: Long): ByteArray {
        val c = b.copyOfRange(x.start, x.end)
        val i = x.body - x.start + at
        if (wide) for (k in 0 until 8) c[i + k] = (duration ushr (56 - 8 * k)).toByte()
        else for (k in 0 until 4) c[i + k] = (duration ushr (24 - 8 * k)).toByte()
        return c
    }

    private fun child(b: ByteArray, parent: Box, type: String): Box? =
        boxes(b, parent.body, parent.end)?.firstOrNull { it.type == type }

    /** The boxes between [from] and [to]; null when they don't fit. */
    private fun boxes(b: ByteArray, from: Int, to: Int): List<Box>? {
        val out = ArrayList<Box>()
        var i = from
        while (i + 8 <= to) {
            var size = u32(b, i)
            val type = String(b, i + 4, 4, Charsets.ISO_8859_1)
            var head = 8
            if (size == 1L) { size = u64(b, i + 8); head = 16 } else if (size == 0L) size = (to - i).toLong()
            if (size < head || i + size > to) return null
            out += Box(type, i, i + head, (i + size).toInt())
            i = (i + size).toInt()
        }
        return out
    }

    private fun flags(b: ByteArray, at: Int): Int = u32(b, at).toInt() and 0xffffff

    private fun u32(b: ByteArray, at: Int): Long =
        ((b[at].toLong() and 0xff) shl 24) or ((b[at + 1].toLong() and 0xff) shl 16) or
            ((b[at + 2].toLong() and 0xff) shl 8) or (b[at + 3].toLong() and 0xff)

    private fun u64(b: ByteArray, at: Int): Long = (u32(b, at) shl 32) or u32(b, at + 4)

    private class Writer : ByteArrayOutputStream() {
        fun int(v: Int) { write(v ushr 24); write(v ushr 16); write(v ushr 8); write(v) }
        fun text(s: String) = write(s.toByteArray(Charsets.ISO_8859_1))
        fun raw(a: ByteArray) = write(a)
    }

    private fun bytes(fill: Writer.() -> Unit): ByteArray = Writer().apply(fill).toByteArray()

    private fun box(type: String, body: ByteArray): ByteArray = bytes { int(8 + body.size); text(type); raw(body) }
}
