package fi.welvolio.hideit.shared.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts legacy .sal files.
 *
 * Parameters:
 *   - Algorithm:  AES-256-CBC, PKCS7 padding
 *   - Key + IV:   LegacyPasswordDeriveBytes (SHA-1, 100 iterations)
 *   - Password:   UTF-8 encoded
 *   - Salt bytes: UTF-8 encoded "SuolaaSuolaa"
 */
class SalDecryptor {

    companion object {
        private val SALT = "SuolaaSuolaa".toByteArray(Charsets.UTF_8)
        private const val KEY_BYTES = 32
        private const val IV_BYTES  = 16
    }

    /**
     * @param cipherBytes raw bytes of a .sal file
     * @param password    user-supplied password string
     * @return            decrypted UTF-8 string
     */
    fun decrypt(cipherBytes: ByteArray, password: String): String {
        require(password.isNotEmpty()) { "Password must not be empty" }

        val pdb = LegacyPasswordDeriveBytes(
            password.toByteArray(Charsets.UTF_8),
            SALT
        )
        // Key and IV come from one derivation stream, so order matters: 32 key bytes first, then
        // the next 16.
        val key = pdb.getBytes(KEY_BYTES)
        val iv  = pdb.getBytes(IV_BYTES)

        // JCE's PKCS5Padding on 16-byte AES blocks is the PKCS7 padding described above.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val plain = cipher.doFinal(cipherBytes)
        return String(plain, Charsets.UTF_8)
    }
}
