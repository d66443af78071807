/*
 * Keeps a font family and size in the Java user preferences, read and written on each access,
 * defaulting to monospace and 14.
 */
package fi.welvolio.hideit.desktop

import java.util.prefs.Preferences

class DesktopPreferences {
    private val prefs = Preferences.userRoot().node("fi/welvolio/hideit")

    var fontFamily: String
        get() = prefs.get("font_family", "monospace")
        set(value) = prefs.put("font_family", value)

    var fontSize: Int
        get() = prefs.getInt("font_size", 14)
        set(value) = prefs.putInt("font_size", value)
}
