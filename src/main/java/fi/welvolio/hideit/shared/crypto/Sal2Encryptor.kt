/*
 * Produces a .sal2 file from a fresh random salt and nonce, an Argon2id key derived from the
 * password and the chosen profile, and AES-GCM over the plaintext with the header as associated
 * data. The output layout is header, then ciphertext, then tag, which is the layout Sal2Decryptor
 * parses.
 */
package fi.welvolio.hideit.shared.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Sal2Encryptor {

    private val rng = SecureRandom()

    fun encrypt(
        plaintext: ByteArray,
        password: String,
        profile: Sal2KdfProfile = Sal2KdfProfile.MOBILE
    ): ByteArray {
        require(password.isNotEmpty()) { "Password must not be empty" }

        val salt = ByteArray(Sal2Format.SALT_SIZE).also { rng.nextBytes(it) }
        val nonce = ByteArray(Sal2Format.NONCE_SIZE).also { rng.nextBytes(it) }

        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val key = argon2idKey(passwordBytes, salt, profile.memoryKib, profile.iterations, profile.parallelism)
        try {
            // The header must exist before encryption because its bytes are fed in as AAD, and
            // payloadLen equals the plaintext size because GCM adds no padding.
            val header = buildHeader(salt, nonce, profile, plaintext.size.toLong())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(Sal2Format.GCM_TAG_BITS, nonce)
            )
            cipher.updateAAD(header)
            val ciphertextAndTag = cipher.doFinal(plaintext)
            // doFinal returns the ciphertext followed by a 16-byte tag, so the split point is the
            // plaintext length.
            val ciphertext = ciphertextAndTag.copyOfRange(0, plaintext.size)
            val tag = ciphertextAndTag.copyOfRange(plaintext.size, ciphertextAndTag.size)
            return header + ciphertext + tag
        } finally {
            key.fill(0)
        }
    }

    /**
     * Field order and widths must match Sal2Decryptor's reads: 4+1+1+4+4+1+1+32+12+8 = 68 bytes,
     * which fills HEADER_SIZE exactly.
     */
    private fun buildHeader(salt: ByteArray, nonce: ByteArray, profile: Sal2KdfProfile, payloadLen: Long): ByteArray {
        val buf = ByteBuffer.allocate(Sal2Format.HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(Sal2Format.MAGIC)
        buf.put(Sal2Format.VERSION)
        buf.put(Sal2Format.KDF_ARGON2ID)
        buf.putInt(profile.memoryKib)
        buf.putInt(profile.iterations)
        buf.put(profile.parallelism.toByte())
        buf.put(Sal2Format.CIPHER_AES256GCM)
        buf.put(salt)
        buf.put(nonce)
        buf.putLong(payloadLen)
        return buf.array()
    }
}
