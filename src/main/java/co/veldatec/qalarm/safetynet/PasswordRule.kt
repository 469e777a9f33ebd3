/*
 * Text rule pairing a RuleKind with a value, matched case-insensitively by default.
 */
package co.veldatec.qalarm.safetynet

data class PasswordRule(
    val kind: RuleKind,
    val value: String,
    val caseSensitive: Boolean = false,
)
