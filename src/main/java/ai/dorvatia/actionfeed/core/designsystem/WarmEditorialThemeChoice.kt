package ai.dorvatia.actionfeed.core.designsystem

/**
 * The themes a user can pick. The constant names are what SessionPrefs stores as the last theme.
 */
enum class WarmEditorialThemeChoice {
    Light,

    Dark,

    HighContrast,
}
