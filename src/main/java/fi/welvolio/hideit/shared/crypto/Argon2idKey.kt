/*
 * Derives the AES key for .sal2 files by running Argon2id over the password bytes with the given
 * salt and cost settings.
 */
package fi.welvolio.hideit.shared.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

internal fun argon2idKey(
    passwordBytes: ByteArray,
    salt: ByteArray,
    memoryKib: Int,
    iterations: Int,
    parallelism: Int
): ByteArray {
    val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
        .withSalt(salt)
        .withMemoryAsKB(memoryKib)
        .withIterations(iterations)
        .withParallelism(parallelism)
        .build()
    val gen = Argon2BytesGenerator()
    gen.init(params)
    // The output buffer length fixes the key size: 32 bytes, giving AES-256.
    val key = ByteArray(Sal2Format.KEY_SIZE)
    gen.generateBytes(passwordBytes, key)
    return key
}
