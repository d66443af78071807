/*
 * Constants shared by the .sal2 writer and reader: the identifier bytes, the field sizes, and the
 * fixed 68-byte header length that both depend on.
 */
package fi.welvolio.hideit.shared.crypto

object Sal2Format {
    val MAGIC = byteArrayOf('S'.code.toByte(), 'A'.code.toByte(), 'L'.code.toByte(), '2'.code.toByte())
    const val VERSION: Byte = 0x01
    const val KDF_ARGON2ID: Byte = 0x01
    const val CIPHER_AES256GCM: Byte = 0x01
    const val HEADER_SIZE = 68
    const val SALT_SIZE = 32
    const val NONCE_SIZE = 12
    const val TAG_SIZE = 16
    const val KEY_SIZE = 32
    const val GCM_TAG_BITS = 128
}
