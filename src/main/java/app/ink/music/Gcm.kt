/*
 * Seals and opens byte arrays with AES in GCM mode. seal runs a counter-mode keystream over the
 * plaintext and appends a GHASH-based tag computed over the resulting ciphertext. open recomputes
 * that tag over everything but the last 16 bytes and compares it, and only after a match does it
 * run the same keystream to decrypt. Both share j0, built from the 12-byte IV, which seeds the
 * counter and is itself encrypted to mask the tag. A fresh Aes key schedule is built on every
 * call, so the object holds no state between calls.
 */
package app.ink.music

/** AES-GCM with a 12-byte IV and no additional data; output is `ciphertext || 16-byte tag`.
 *
 *  GHASH's GF(2^128) multiply is the textbook bitwise one (NIST SP 800-38D §6.3) rather than
 *  the table form. */
object Gcm {

    fun seal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray {
        val aes = Aes(key)
        val j0 = j0(iv)
        val ct = ctr(aes, j0, plain)
        // The tag covers the ciphertext rather than the plaintext, so open can hash exactly the
        // bytes it receives before decrypting anything.
        return ct + tag(aes, j0, ct)
    }

    fun open(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray {
        require(sealed.size >= 16) { "too short" }
        val aes = Aes(key)
        val j0 = j0(iv)
        // copyOf with a smaller size truncates, so ct is everything except the trailing 16-byte
        // tag; an input of exactly 16 bytes gives an empty ciphertext and an empty result.
        val ct = sealed.copyOf(sealed.size - 16)
        val expect = tag(aes, j0, ct)
        var diff = 0
        // Differences are ORed over all 16 bytes instead of returning at the first mismatch, so
        // every byte is compared and diff is zero only when the tags agree byte for byte.
        for (i in 0 until 16) diff = diff or (expect[i].toInt() xor sealed[sealed.size - 16 + i].toInt())
        check(diff == 0) { "tag mismatch" }   // a flipped bit fails loudly
        // Decryption runs only after the tag check passes, so no plaintext is returned for altered
        // input.
        return ctr(aes, j0, ct)
    }

    private fun j0(iv: ByteArray): ByteArray {
        require(iv.size == 12) { "iv must be 12 bytes" }
        // copyOf(16) pads with zeros, giving IV || 00 00 00 01; ctr increments before use, so its
        // first block is IV || 00 00 00 02 and the value 1 stays reserved for the tag mask.
        val j = iv.copyOf(16); j[15] = 1; return j
    }

    /** Increment the low 32 bits, big-endian — GCM's counter, which is *not* the whole block. */
    private fun inc(b: ByteArray) {
        // Example: low bytes 00 00 00 FF become 00 00 01 00, because the FF wraps to zero and the
        // loop carries into byte 14, then stops at the first non-zero byte; FF FF FF FF wraps to
        // zero without touching the IV bytes.
        for (i in 15 downTo 12) { b[i]++; if (b[i] != 0.toByte()) break }
    }

    private fun ctr(aes: Aes, j0: ByteArray, input: ByteArray): ByteArray {
        val out = ByteArray(input.size)
        val counter = j0.copyOf()
        val block = ByteArray(16)
        var i = 0
        while (i < input.size) {
            inc(counter)
            aes.encrypt(counter, block)
            // The last block may be partial: a 20-byte input uses all 16 bytes of the first
            // keystream block and only 4 of the second.
            val n = minOf(16, input.size - i)
            for (k in 0 until n) out[i + k] = (input[i + k].toInt() xor block[k].toInt()).toByte()
            i += 16
        }
        return out
    }

    private fun tag(aes: Aes, j0: ByteArray, c: ByteArray): ByteArray {
        // The hash key H is the encryption of a zero block.
        val h = ByteArray(16); aes.encrypt(ByteArray(16), h)
        val hHi = long(h, 0); val hLo = long(h, 8)
        var yHi = 0L; var yLo = 0L
        // GHASH over ciphertext blocks, then the bit lengths — under the *ciphertext* length
        var i = 0
        while (i < c.size) {
            // A trailing partial block is zero-padded, because blk starts as zeros and copyInto
            // fills only up to the ciphertext's end.
            val blk = ByteArray(16); c.copyInto(blk, 0, i, minOf(c.size, i + 16))
            yHi = yHi xor long(blk, 0); yLo = yLo xor long(blk, 8)
            val p = mul(yHi, yLo, hHi, hLo); yHi = p.first; yLo = p.second
            i += 16
        }
        // This is the length block: with no additional data its high word stays zero and the low
        // word holds the ciphertext length in bits, so 20 bytes gives 160.
        yLo = yLo xor (c.size.toLong() * 8)
        val p = mul(yHi, yLo, hHi, hLo); yHi = p.first; yLo = p.second
        // E(j0) masks the GHASH result, which is why ctr starts from j0 + 1.
        val s = ByteArray(16); aes.encrypt(j0, s)
        val out = ByteArray(16)
        for (k in 0 until 8) {
            // Each 64-bit word is written back big-endian, byte k taking bits 56 − 8k down to 49 −
            // 8k.
            out[k]     = (s[k].toInt()     xor ((yHi ushr (56 - 8 * k)).toInt() and 0xff)).toByte()
            out[8 + k] = ((s[8 + k].toInt() xor ((yLo ushr (56 - 8 * k)).toInt() and 0xff))).toByte()
        }
        return out
    }

    private fun long(b: ByteArray, at: Int): Long {
        // Reads eight bytes big-endian; masking with 0xff stops negative bytes from sign-extending
        // into the upper bits.
        var v = 0L; for (k in 0 until 8) v = (v shl 8) or (b[at + k].toLong() and 0xff); return v
    }

    /** X · Y in GF(2^128), NIST SP 800-38D Algorithm 1. Bits are big-endian within each word,
     *  so the most significant word is bit 0 — which is why the reduction constant 0xE1·2^120
     *  lives in VHi's top byte. */
    private fun mul(xHi: Long, xLo: Long, yHi: Long, yLo: Long): Pair<Long, Long> {
        var zHi = 0L; var zLo = 0L; var vHi = yHi; var vLo = yLo
        for (i in 0 until 128) {
            // Bit i of X counts from the top of xHi, so i = 64 selects the most significant bit of
            // xLo.
            val bit = if (i < 64) (xHi ushr (63 - i)) and 1L else (xLo ushr (127 - i)) and 1L
            if (bit == 1L) { zHi = zHi xor vHi; zLo = zLo xor vLo }
            // shift V right one bit; if a bit fell off, fold in R = 11100001 || 0^120
            val carry = vLo and 1L
            // The low bit of vHi moves into the top of vLo, so the two words shift as one 128-bit
            // value.
            vLo = (vLo ushr 1) or (vHi shl 63)
            vHi = vHi ushr 1
            if (carry == 1L) vHi = vHi xor 0xE100000000000000uL.toLong()
        }
        return zHi to zLo
    }

    /** AES per FIPS 197 — encrypt only, which is all GCM ever needs of the block cipher. */
    private class Aes(key: ByteArray) {
        /**
         * Rounds follow the key length: 10, 12 or 14. Any other length throws during construction.
         */
        private val rounds = when (key.size) { 16 -> 10; 24 -> 12; 32 -> 14; else -> error("AES key must be 16, 24 or 32 bytes") }
        /**
         * Four words per round key plus the initial key, so a 16-byte key gives 44 words.
         */
        private val w = IntArray(4 * (rounds + 1))

        init {
            val nk = key.size / 4
            for (i in 0 until nk)
                w[i] = (key[4*i].toInt() and 0xff shl 24) or (key[4*i+1].toInt() and 0xff shl 16) or
                       (key[4*i+2].toInt() and 0xff shl 8) or (key[4*i+3].toInt() and 0xff)
            var rcon = 1
            for (i in nk until w.size) {
                var t = w[i - 1]
                // Every nk-th word is rotated left one byte, substituted, and XORed with rcon,
                // which xt doubles each time; only 32-byte keys (nk = 8) also substitute the word
                // at position 4 of each group.
                if (i % nk == 0) { t = sub((t shl 8) or (t ushr 24)) xor (rcon shl 24); rcon = xt(rcon) }
                else if (nk > 6 && i % nk == 4) t = sub(t)
                w[i] = w[i - nk] xor t
            }
        }

        private fun sub(x: Int): Int =
            (S[(x ushr 24) and 0xff] shl 24) or (S[(x ushr 16) and 0xff] shl 16) or
            (S[(x ushr 8) and 0xff] shl 8) or S[x and 0xff]

        fun encrypt(input: ByteArray, out: ByteArray) {
            // The state is copied into s first and out is written only at the end, so input and
            // out may be the same array.
            val s = IntArray(16) { input[it].toInt() and 0xff }   // column-major: s[4c+r]
            addKey(s, 0)
            // The final round, outside the loop, skips MixColumns.
            for (r in 1 until rounds) { subShift(s); mix(s); addKey(s, r) }
            subShift(s); addKey(s, rounds)
            for (i in 0 until 16) out[i] = s[i].toByte()
        }

        private fun addKey(s: IntArray, r: Int) {
            for (c in 0 until 4) {
                val k = w[4*r + c]
                s[4*c]     = s[4*c]     xor ((k ushr 24) and 0xff)
                s[4*c + 1] = s[4*c + 1] xor ((k ushr 16) and 0xff)
                s[4*c + 2] = s[4*c + 2] xor ((k ushr 8) and 0xff)
                s[4*c + 3] = s[4*c + 3] xor (k and 0xff)
            }
        }

        private fun subShift(s: IntArray) {   // SubBytes and ShiftRows in one pass (row r rotates left by r)
            val t = IntArray(16)
            // Output column c, row r takes the byte from column (c + r) mod 4, which rotates row r
            // left by r.
            for (c in 0 until 4) for (r in 0 until 4) t[4*c + r] = S[s[4*((c + r) % 4) + r]]
            // A temporary array is needed because the rotation reads bytes that an in-place pass
            // would already have overwritten.
            t.copyInto(s)
        }

        private fun mix(s: IntArray) { for (c in 0 until 4) {   // MixColumns, over GF(2^8)
            val a0 = s[4*c]; val a1 = s[4*c+1]; val a2 = s[4*c+2]; val a3 = s[4*c+3]
            // xt(a) xor a is multiplication by 3, so each output row applies the coefficients 2,
            // 3, 1, 1 rotated by its row.
            s[4*c]   = xt(a0) xor (xt(a1) xor a1) xor a2 xor a3
            s[4*c+1] = a0 xor xt(a1) xor (xt(a2) xor a2) xor a3
            s[4*c+2] = a0 xor a1 xor xt(a2) xor (xt(a3) xor a3)
            s[4*c+3] = (xt(a0) xor a0) xor a1 xor a2 xor xt(a3)
        } }

        companion object {
            /**
             * Multiplies by 2 in GF(2^8), folding in 0x1b when the top bit overflows.
             */
            fun xt(x: Int) = ((x shl 1) xor if (x and 0x80 != 0) 0x1b else 0) and 0xff
            private fun rotl(x: Int, n: Int) = ((x shl n) or (x ushr (8 - n))) and 0xff
            /** The S-box, generated rather than pasted. p ranges over GF(2^8)* by repeated
             *  multiplication by 3, q tracks its inverse, and the affine map of FIPS 197 §5.1.1
             *  makes the S-box itself. */
            val S = IntArray(256).also { div ->
                var p = 1; var q = 1
                do {
                    p = p xor xt(p)                                            // p *= 3
                    q = q xor (q shl 1); q = q xor (q shl 2); q = q xor (q shl 4); q = q and 0xff
                    if (q and 0x80 != 0) q = q xor 0x09                        // q *= inverse(p)
                    val x = q xor rotl(q, 1) xor rotl(q, 2) xor rotl(q, 3) xor rotl(q, 4)
                    div[p] = (x xor 0x63) and 0xff
                } while (p != 1)
                div[0] = 0x63   // inverse(0) is defined as 0, which is what makes 0x63 the only home for it
            }
        }
    }
}
