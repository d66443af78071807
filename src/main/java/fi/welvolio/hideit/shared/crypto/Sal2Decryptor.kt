/*
 * Parses and decrypts a .sal2 file held fully in memory. decrypt reads the little-endian header
 * field by field and rejects an unknown magic, version, KDF or cipher, or an out-of-range cost
 * value, with Sal2FormatException. It then derives the key with argon2idKey and runs AES-GCM with
 * the whole header as associated data. A wrong password or any changed byte ends as
 * Sal2AuthException.
 */
package fi.welvolio.hideit.shared.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Sal2Decryptor {

    fun decrypt(fileBytes: ByteArray, password: String): ByteArray {
        // The smallest valid file is the 68 header bytes plus a 16-byte tag, with an empty
        // payload.
        if (fileBytes.size < Sal2Format.HEADER_SIZE + Sal2Format.TAG_SIZE) {
            throw Sal2FormatException("File too short to be a .sal2 file")
        }

        val buf = ByteBuffer.wrap(fileBytes).order(ByteOrder.LITTLE_ENDIAN)

        val magic = ByteArray(4).also { buf.get(it) }
        if (!magic.contentEquals(Sal2Format.MAGIC)) {
            throw Sal2FormatException("Not a .sal2 file (bad magic bytes)")
        }
        val version = buf.get()
        if (version != Sal2Format.VERSION) {
            throw Sal2FormatException("Unsupported .sal2 version: ${version.toInt() and 0xFF}")
        }
        val kdfId = buf.get()
        if (kdfId != Sal2Format.KDF_ARGON2ID) {
            throw Sal2FormatException("Unsupported KDF ID: ${kdfId.toInt() and 0xFF}")
        }

        val kdfMemory = buf.getInt()
        val kdfIter = buf.getInt()
        val kdfPara = buf.get().toInt() and 0xFF

        if (kdfMemory <= 0 || kdfIter <= 0 || kdfPara <= 0) {
            throw Sal2FormatException("Invalid KDF parameters in header")
        }
        val profiles = Sal2KdfProfile.values()
        // Each cost is capped separately at the largest value among the profiles (65536 KiB, 3
        // iterations, parallelism 4 with the current enum), so a header cannot demand more work
        // than any profile uses.
        if (kdfMemory > profiles.maxOf { it.memoryKib } ||
            kdfIter > profiles.maxOf { it.iterations } ||
            kdfPara > profiles.maxOf { it.parallelism }
        ) {
            throw Sal2FormatException("Unsupported KDF parameters in header")
        }

        val cipherId = buf.get()
        if (cipherId != Sal2Format.CIPHER_AES256GCM) {
            throw Sal2FormatException("Unsupported cipher ID: ${cipherId.toInt() and 0xFF}")
        }

        val salt = ByteArray(Sal2Format.SALT_SIZE).also { buf.get(it) }
        val nonce = ByteArray(Sal2Format.NONCE_SIZE).also { buf.get(it) }
        val payloadLen = buf.getLong()
        if (payloadLen < 0) throw Sal2FormatException("Invalid payload length in header")

        val expectedTotal = Sal2Format.HEADER_SIZE.toLong() + payloadLen + Sal2Format.TAG_SIZE
        // An exact match also guarantees that payloadLen fits in an Int for the array allocation
        // below.
        if (fileBytes.size.toLong() != expectedTotal) {
            throw Sal2FormatException("File length does not match declared payload length")
        }

        val ciphertext = ByteArray(payloadLen.toInt()).also { buf.get(it) }
        val tag = ByteArray(Sal2Format.TAG_SIZE).also { buf.get(it) }

        // Authenticating the raw header bytes means any edited header field fails the tag check.
        val aad = fileBytes.copyOfRange(0, Sal2Format.HEADER_SIZE)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val key = argon2idKey(passwordBytes, salt, kdfMemory, kdfIter, kdfPara)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(Sal2Format.GCM_TAG_BITS, nonce)
            )
            cipher.updateAAD(aad)
            // The JCE GCM cipher expects the tag appended after the ciphertext.
            return cipher.doFinal(ciphertext + tag)
        } catch (e: AEADBadTagException) {
            throw Sal2AuthException("Authentication failed — wrong password or file tampered")
        } finally {
            // The key bytes are wiped whether decryption succeeds or throws.
            key.fill(0)
        }
    }
}
