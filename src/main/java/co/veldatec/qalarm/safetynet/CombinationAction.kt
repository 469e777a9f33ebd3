/*
 * Lists what a matched combination does: open, or decoy.
 */
package co.veldatec.qalarm.safetynet

enum class CombinationAction {
    OPEN,
    DECOY,
}
