package co.veldatec.qalarm.safetynet

// ---- Password rule engine --------------------------------------------------
//
// A combination is a rule plus an action. Rules match the typed password in a
// fixed order; the first enabled match wins. This is deterministic and easy to
// reason about — no fuzzy scoring, no "closest match".

enum class RuleKind { EXACT, ENDS_WITH, STARTS_WITH, CONTAINS, REGEX }
