/*
 * Signals a .sal2 file whose structure or header values are rejected.
 */
package fi.welvolio.hideit.shared.crypto

class Sal2FormatException(message: String) : Exception(message)
