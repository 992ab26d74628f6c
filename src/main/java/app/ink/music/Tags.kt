/*
 * Reads tags, duration, sample rate, bit depth and embedded cover art from Ogg Vorbis, Ogg Opus
 * and FLAC files using only RandomAccessFile. read picks a parser by file extension. ogg rebuilds
 * the first two packets from page segment tables, and flac walks the metadata blocks. Both hand
 * Vorbis comment bytes to comments, which decodes picture entries through pictureBlock. Any
 * exception thrown while parsing becomes a null result.
 */
package app.ink.music

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import java.util.LinkedHashMap
import kotlin.text.Charsets

/** Minimal pure-JVM tag reading for Ogg (Vorbis/Opus) and FLAC. Parses the header packets /
 *  metadata blocks; for Ogg the duration comes from the last page found in the file's tail. */
object Tags {

    class Read(
        val tags: Map<String, String>,   // keys upper-cased; callers look values up via [of]
        val durationMs: Long,            // 0 = unknown (never fabricated)
        val rate: Int,
        val bits: Int,                   // FLAC only; 0 otherwise
        val picture: ByteArray?          // raw image bytes, null = none
    ) {
        /**
         * Returns the trimmed value of the first key whose value is not blank, or "" if none has
         * one, so of("ALBUMARTIST", "ARTIST") falls back to ARTIST when ALBUMARTIST is "  ". Keys
         * must be passed upper-case to match.
         */
        fun of(vararg keys: String) = keys.firstNotNullOfOrNull { tags[it]?.takeIf(String::isNotBlank) }?.trim().orEmpty()
    }

    /**
     * runCatching turns read errors and out-of-range indexes from truncated files into null, and
     * unknown extensions also give null.
     */
    fun read(f: File): Read? = runCatching {
        when (f.extension.lowercase()) {
            "oga", "ogg", "opus" -> ogg(f)
            "flac" -> flac(f)
            else -> null
        }
    }.getOrNull()

    // ---- Vorbis comment block (shared by Ogg-Vorbis, Ogg-Opus, FLAC) ----
    private fun comments(p: ByteArray, start: Int): Pair<Map<String, String>, ByteArray?> {
        var i = start
        // Reads a signed little-endian Int at the shared cursor i and advances it by 4, so bytes
        // 01 00 00 00 give 1.
        fun le32(): Int { val v = (p[i].toInt() and 255) or ((p[i+1].toInt() and 255) shl 8) or ((p[i+2].toInt() and 255) shl 16) or ((p[i+3].toInt() and 255) shl 24); i += 4; return v }
        val out = LinkedHashMap<String, String>()
        var pic: ByteArray? = null
        // The vendor string is skipped without a bounds check; an overlong length makes the next
        // le32 throw.
        val vendorLen = le32(); i += vendorLen
        val n = le32()
        repeat(n) {
            // These guards stop at truncated data and keep the entries gathered so far.
            if (i + 4 > p.size) return out to pic
            // A length with its top bit set reads as negative because le32 is signed.
            val len = le32(); if (len < 0 || i + len > p.size) return out to pic
            val s = String(p, i, len, Charsets.UTF_8); i += len
            val eq = s.indexOf('=')
            // An entry without '=' is stored under its whole text with an empty value.
            val key = (if (eq < 0) s else s.substring(0, eq)).uppercase()
            val value = if (eq < 0) "" else s.substring(eq + 1)
            // For other keys, putIfAbsent hands back any earlier value and the entry is rewritten
            // joined, so ARTIST=A then ARTIST=B gives "A; B". For pictures, a failed decode leaves
            // pic null, so a later picture entry can still fill it.
            if (key == "METADATA_BLOCK_PICTURE") {
                if (pic == null) pic = runCatching { pictureBlock(Base64.getDecoder().decode(value)) }.getOrNull()
            } else out.putIfAbsent(key, value)?.let { out[key] = it + "; " + value }   // multi-value tags joined
        }
        return out to pic
    }

    /** FLAC METADATA_BLOCK_PICTURE body → raw image bytes (skips the MIME/description fields). */
    private fun pictureBlock(b: ByteArray): ByteArray? {
        // Big-endian, unlike the little-endian comment lengths, and it does not move i.
        fun be(i: Int) = ((b[i].toInt() and 255) shl 24) or ((b[i+1].toInt() and 255) shl 16) or ((b[i+2].toInt() and 255) shl 8) or (b[i+3].toInt() and 255)
        var i = 0
        i += 4                       // picture type
        val mimeLen = be(i); i += 4 + mimeLen
        val descLen = be(i); i += 4 + descLen
        i += 16                      // width, height, depth, colors
        val len = be(i); i += 4
        // Zero or overrunning lengths give null; earlier overruns throw and are caught by the
        // callers.
        return if (len > 0 && i + len <= b.size) b.copyOfRange(i, i + len) else null
    }

    // ---- Ogg (Vorbis "vorbis" at offset 1; Opus "OpusHead") ----
    private fun ogg(f: File): Read? = RandomAccessFile(f, "r").use { raf ->
        // Pull the first two packets: the identification header and the comment header.
        val packets = ArrayList<ByteArray>()
        // Holds the packet being built, since a packet can span several segments and pages.
        val cur = ByteArrayOutputStream()
        val page = ByteArray(27)
        // Stops after two packets, at end of file, or once 16 MiB has piled up in one packet.
        while (packets.size < 2 && raf.filePointer < raf.length() && cur.size() < (1 shl 24)) {
            raf.readFully(page)
            if (String(page, 0, 4, Charsets.ISO_8859_1) != "OggS") return null
            val segs = page[26].toInt() and 255
            val table = ByteArray(segs).also(raf::readFully)
            for (s in table) {
                val len = s.toInt() and 255
                if (len > 0) { val buf = ByteArray(len); raf.readFully(buf); cur.write(buf) }
                // A lacing value below 255 ends a packet, so segments 255, 255, 10 form one
                // 520-byte packet.
                if (len < 255) { packets.add(cur.toByteArray()); cur.reset(); if (packets.size == 2) break }
            }
        }
        if (packets.size < 2) return null
        val id = packets[0]; val comment = packets[1]
        val opus = String(id, 0, 8, Charsets.ISO_8859_1) == "OpusHead"
        val vorbis = id.size > 7 && String(id, 1, 6, Charsets.ISO_8859_1) == "vorbis"
        if (!opus && !vorbis) return null
        // Vorbis stores its rate at id bytes 12..15, while Opus timing is always 48000; Opus
        // pre-skip is at bytes 10..11.
        val rate = if (opus) 48000 else le(id, 12, 4).toInt()
        val preskip = if (opus) le(id, 10, 2) else 0L
        // Comments start past "OpusTags" (8 bytes) or past the type byte plus "vorbis" (7 bytes).
        val (tags, pic) = comments(comment, if (opus) 8 else 7)
        // Duration = last page's granule position minus pre-skip, at the stream's own rate
        // (always 48000 for Opus).
        val tail = minOf(65536L, raf.length()).toInt()
        val end = ByteArray(tail); raf.seek(raf.length() - tail); raf.readFully(end)
        var at = -1
        // The backward scan starts 27 bytes from the end so a whole page header fits; the 8-byte
        // granule sits at offset 6.
        for (i in tail - 27 downTo 0) if (end[i] == 'O'.code.toByte() && end[i+1] == 'g'.code.toByte() && end[i+2] == 'g'.code.toByte() && end[i+3] == 'S'.code.toByte()) { at = i; break }
        val granule = if (at >= 0) le(end, at + 6, 8) else 0L
        // Granule 2880312, pre-skip 312 and rate 48000 give 2880000 × 1000 / 48000 = 60000 ms.
        val dur = if (granule > preskip && rate > 0) (granule - preskip) * 1000 / rate else 0L
        // For Opus, the reported rate is the header's input rate, falling back to 48000 when it is
        // 0.
        val outRate = if (opus) le(id, 12, 4).toInt().let { if (it > 0) it else 48000 } else rate
        return Read(tags, dur, outRate, 0, pic)
    }

    // ---- FLAC (optionally behind an ID3v2 tag) ----
    private fun flac(f: File): Read? = RandomAccessFile(f, "r").use { raf ->
        val first = ByteArray(10)
        raf.readFully(first)
        var offset = 0L
        if (String(first, 0, 3, Charsets.ISO_8859_1) == "ID3") {   // ID3v2 syncsafe length
            // Syncsafe size uses 7 bits per byte, so bytes 00 00 02 01 give 257 and fLaC is
            // expected at 267.
            val size = ((first[6].toInt() and 0x7f) shl 21) or ((first[7].toInt() and 0x7f) shl 14) or ((first[8].toInt() and 0x7f) shl 7) or (first[9].toInt() and 0x7f)
            // Flag 0x10 marks a footer, which adds 10 more bytes.
            offset = 10L + size + if (((first[5].toInt() and 0x10) != 0)) 10 else 0
        }
        raf.seek(offset)
        val magic = ByteArray(4); raf.readFully(magic)
        if (String(magic, Charsets.ISO_8859_1) != "fLaC") return null
        var rate = 0; var bits = 0; var duration = 0L
        var tags = emptyMap<String, String>(); var pic: ByteArray? = null
        while (true) {
            // The header's high bit marks the last block and the low 7 bits give the type,
            // followed by a 24-bit big-endian length.
            val header = raf.read(); if (header < 0) break
            val len = (raf.read() shl 16) or (raf.read() shl 8) or raf.read()
            when (header and 0x7f) {
                0 -> {  // STREAMINFO
                    val p = ByteArray(len); raf.readFully(p)
                    // Packs a 20-bit rate, a 5-bit bits-minus-one and 36-bit total samples; 441000
                    // samples at 44100 Hz give 10000 ms.
                    rate = ((p[10].toInt() and 255) shl 12) or ((p[11].toInt() and 255) shl 4) or ((p[12].toInt() and 255) shr 4)
                    bits = (((p[12].toInt() and 1) shl 4) or ((p[13].toInt() and 255) shr 4)) + 1
                    val total = ((p[13].toLong() and 15) shl 32) or ((p[14].toLong() and 255) shl 24) or ((p[15].toLong() and 255) shl 16) or ((p[16].toLong() and 255) shl 8) or (p[17].toLong() and 255)
                    if (rate > 0) duration = total * 1000 / rate
                }
                // A later comment block replaces an earlier one, while only the first picture is
                // kept.
                4 -> { val p = ByteArray(len); raf.readFully(p); tags = comments(p, 0).first }
                6 -> { val p = ByteArray(len); raf.readFully(p); if (pic == null) pic = runCatching { pictureBlock(p) }.getOrNull() }
                else -> raf.seek(raf.filePointer + len)
            }
            if ((header and 0x80) != 0) break
        }
        return Read(tags, duration, rate, bits, pic)
    }

    private fun le(b: ByteArray, at: Int, n: Int): Long {
        var out = 0L
        // Unsigned little-endian of up to 8 bytes; at n = 8, a top bit set makes the result
        // negative.
        for (k in 0 until n) out = out or ((b[at + k].toLong() and 255) shl (8 * k))
        return out
    }
}
