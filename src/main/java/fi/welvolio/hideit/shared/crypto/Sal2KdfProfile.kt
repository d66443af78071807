/*
 * Argon2id cost presets, whose maxima the decryptor also uses as upper limits.
 */
package fi.welvolio.hideit.shared.crypto

enum class Sal2KdfProfile(val memoryKib: Int, val iterations: Int, val parallelism: Int) {
    DESKTOP(65536, 3, 4),
    MOBILE(16384, 2, 1)
}
