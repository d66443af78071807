package fi.welvolio.hideit.shared.crypto

import java.security.MessageDigest

/**
 * Implementation of the legacy PasswordDeriveBytes key derivation, using SHA-1.
 *
 * Algorithm:
 *   1. base = SHA1(password + salt)
 *   2. For i in 1 until (iterations-1): base = SHA1(base)
 *   3. To derive K bytes: concatenate SHA1(prefix + base) blocks until enough bytes.
 *      Prefixes: first block uses empty string, later blocks use "1", "2", "3", ...
 *   4. getBytes returns bytes from the concatenated output, keeping the unused rest for the next call.
 */
internal class LegacyPasswordDeriveBytes(
    password: ByteArray,
    salt: ByteArray,
    iterations: Int = 100
) {
    /**
     * Leftover bytes of the last generated block; extraCount is the index of its first unused
     * byte.
     */
    private val hash: MessageDigest = MessageDigest.getInstance("SHA-1")
    private val base: ByteArray

    private var extra: ByteArray? = null
    private var extraCount = 0
    private var prefixIndex = 0

    init {
        hash.reset()
        hash.update(password)
        hash.update(salt)
        var h = hash.digest()
        // With the default 100 iterations this loop runs 98 times, so base is 99 chained SHA-1
        // hashes.
        for (i in 1 until (iterations - 1)) {
            hash.reset()
            h = hash.digest(h)
        }
        base = h
    }

    fun getBytes(count: Int): ByteArray {
        val output = ByteArray(count)
        var offset = 0

        extra?.let { ext ->
            val available = ext.size - extraCount
            when {
                available >= count -> {
                    ext.copyInto(output, 0, extraCount, extraCount + count)
                    if (available > count) extraCount += count else extra = null
                    return output
                }
                else -> {
                    // Source offset is `available`, not `extraCount`, as in the legacy algorithm.
                    ext.copyInto(output, 0, available, available + available)
                    extra = null
                    offset = available
                }
            }
        }

        // Example: getBytes(32) hashes blocks with prefixes "" and "1" into 40 bytes and keeps 8;
        // a following getBytes(16) takes 8 leftover bytes starting at index 8, then hashes block
        // "2".
        val block = generateBlocks(count - offset)
        block.copyInto(output, offset, 0, count - offset)
        if (offset + block.size > count) {
            extra = block
            extraCount = count - offset
        }
        return output
    }

    private fun generateBlocks(count: Int): ByteArray {
        // Rounds up to whole 20-byte SHA-1 digests, so 32 requested bytes yields 40.
        val result = ByteArray(((count + 19) / 20) * 20)
        var offset = 0
        while (offset < result.size) {
            hash.reset()
            val prefix = nextPrefix()
            if (prefix.isNotEmpty()) hash.update(prefix)
            hash.update(base)
            val h = hash.digest()
            h.copyInto(result, offset)
            offset += h.size
        }
        return result
    }

    private fun nextPrefix(): ByteArray {
        // The counter persists across getBytes calls and is written as ASCII decimal digits.
        val i = prefixIndex++
        return when {
            i == 0 -> ByteArray(0)
            i < 10 -> byteArrayOf((48 + i).toByte())
            i < 100 -> byteArrayOf((48 + i / 10).toByte(), (48 + i % 10).toByte())
            else -> byteArrayOf(
                (48 + i / 100).toByte(),
                (48 + (i % 100) / 10).toByte(),
                (48 + i % 10).toByte()
            )
        }
    }
}
