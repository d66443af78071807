package fi.welvolio.hideit.shared

import fi.welvolio.hideit.shared.crypto.Sal2AuthException
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import fi.welvolio.hideit.shared.crypto.Sal2Format
import fi.welvolio.hideit.shared.crypto.Sal2FormatException
import fi.welvolio.hideit.shared.crypto.SalDecryptor
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HideItCryptoTest {
    private val plain = "Salaisuus\n==\nOsio\n".toByteArray()
    private val sealed = Sal2Encryptor().encrypt(plain, "oikea")

    @Test fun sal2RoundTrip() {
        // No padding: "Salaisuus\n==\nOsio\n" is 18 bytes, so the file is HEADER_SIZE + 18 +
        // TAG_SIZE bytes long.
        assertEquals(Sal2Format.HEADER_SIZE + plain.size + Sal2Format.TAG_SIZE, sealed.size)
        assertArrayEquals(plain, Sal2Decryptor().decrypt(sealed, "oikea"))
    }

    @Test fun wrongPasswordOrTamperedHeaderFailsAuthentication() {
        assertThrows(Sal2AuthException::class.java) { Sal2Decryptor().decrypt(sealed, "väärä") }
        // Changing byte 20 must fail authentication, not parsing.
        val tampered = sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertThrows(Sal2AuthException::class.java) { Sal2Decryptor().decrypt(tampered, "oikea") }
    }

    @Test fun damagedFilesAreFormatErrors() {
        // Each of these must be a format error, not an authentication error: one byte short of the
        // smallest file, a changed first byte, a trailing extra byte, and byte 4 set to 2.
        val bad = listOf(
            sealed.copyOf(Sal2Format.HEADER_SIZE + Sal2Format.TAG_SIZE - 1),
            sealed.copyOf().also { it[0] = 'X'.code.toByte() },
            sealed + byteArrayOf(0),
            sealed.copyOf().also { it[4] = 2 },
        )
        for (bytes in bad) assertThrows(Sal2FormatException::class.java) { Sal2Decryptor().decrypt(bytes, "oikea") }
    }

    /**
     * A legacy .sal made outside the project's code: key and IV derived in Python with hashlib (SHA-1 of
     * password + "SuolaaSuolaa", 99 hashes in all, then SHA-1 of "", "1", "2" + base; 32 key bytes, and 16 IV bytes
     * read as the legacy PasswordDeriveBytes does: 8 left over from offset 8, then 8 of the next block), and the
     * text encrypted by `openssl enc -aes-256-cbc -K <key> -iv <iv>` with the password "hunter2".
     */
    @Test fun legacySalVectorDecrypts() {
        val vector = Base64.getDecoder().decode("z6FbzVBFOxgMZXP2crn6bS4ZLsFJshm3QPBDJvxeN1u8A7GlXUHsy5ff9LKiDM+a")
        assertEquals("Tervehdys\n==\nOsio A\nsalainen rivi\n", SalDecryptor().decrypt(vector, "hunter2"))
        // Any exception is accepted: CBC carries no tag, so a wrong key is caught by whichever
        // check fails first.
        assertThrows(Exception::class.java) { SalDecryptor().decrypt(vector, "hunter3") }
    }
}
