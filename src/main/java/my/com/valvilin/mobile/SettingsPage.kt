/*
 * Names the settings screens, and SettingsState.page starts at MAIN.
 */
package my.com.valvilin.mobile

enum class SettingsPage { MAIN, RESULTS, TEMPLATES, DNC, EXPORT, REMOVE, BACKUP }
