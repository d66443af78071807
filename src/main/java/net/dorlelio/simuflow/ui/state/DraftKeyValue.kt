package net.dorlelio.simuflow.ui.state

/** Shared mutable shape backing both header and param drafts. */
interface DraftKeyValue {
    /**
     * Editors can write key, value and description through this type without knowing whether the
     * row is a header or a param.
     */
    var key: String
    var value: String
    var description: String
}
