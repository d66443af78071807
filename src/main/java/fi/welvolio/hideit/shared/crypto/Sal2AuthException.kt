/*
 * Signals that GCM tag verification failed during .sal2 decryption.
 */
package fi.welvolio.hideit.shared.crypto

class Sal2AuthException(message: String) : Exception(message)
