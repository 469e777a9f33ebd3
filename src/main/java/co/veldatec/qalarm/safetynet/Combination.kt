/*
 * Pairs a password rule with an id, label and action, enabled by default.
 */
package co.veldatec.qalarm.safetynet

data class Combination(
    val id: String,
    val label: String,
    val rule: PasswordRule,
    val action: CombinationAction = CombinationAction.OPEN,
    val enabled: Boolean = true,
)
