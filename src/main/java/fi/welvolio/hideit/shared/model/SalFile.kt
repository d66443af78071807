package fi.welvolio.hideit.shared.model

/**
 * Two instances with different bytes but the same path and name compare equal, so sets and maps
 * keep only one of them.
 */
data class SalFile(
    val bytes: ByteArray,
    val displayName: String,
    val documentPath: String
) {
    // Identity is the document path and display name; the contents are not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SalFile) return false
        return documentPath == other.documentPath &&
                displayName == other.displayName
    }

    /**
     * Built from the same two fields as equals, keeping equal objects in the same hash bucket.
     */
    override fun hashCode(): Int {
        return documentPath.hashCode() * 31 + displayName.hashCode()
    }
}
