/*
 * Declares suspending storage for one app PIN and for passwords keyed by document path.
 */
package fi.welvolio.hideit.shared.storage

interface PasswordRepository {
    suspend fun hasPin(): Boolean
    suspend fun getPin(): String?
    suspend fun setPin(pin: String)
    suspend fun checkPin(pin: String): Boolean
    
    suspend fun hasPassword(documentPath: String): Boolean
    suspend fun getPassword(documentPath: String): String?
    suspend fun setPassword(documentPath: String, password: String)
    suspend fun removePassword(documentPath: String)
    /**
     * keepPin chooses whether the PIN is cleared along with all document passwords.
     */
    suspend fun clearAllPasswords(keepPin: Boolean)
}
