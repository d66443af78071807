/*
 * Pairs a section title with the character offset where it starts.
 */
package fi.welvolio.hideit.desktop

data class Section(val title: String, val charOffset: Int)
