/*
 * Lists the three tones, Primary, Secondary and Tertiary, that a button can take.
 */
package ai.dorvatia.actionfeed.core.designsystem

enum class WeButtonTone {
    Primary,

    Secondary,

    Tertiary,
}
