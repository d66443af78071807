package net.synoro.desktop

/**
 * Контроллер с возможностью очистки ресурсов.
 */
interface CleanupCapable {
    /**
     * Frees the resources the controller holds.
     */
    fun cleanup()
}
