/*
 * Decides whether typed text unlocks the Safety Lock and converts combinations to and from JSON.
 * evaluate walks the list in order and returns the first enabled combination whose rule passes
 * matchesRule. validateRule screens a rule's value on its own. toJson and fromJson share the same
 * keys, and write enum kinds and actions by name.
 */
package co.veldatec.qalarm.safetynet

import org.json.JSONArray
import org.json.JSONObject

object PasswordRules {

    /** Returns a human-readable reason a rule is invalid, or `null` if it is fine. */
    fun validateRule(rule: PasswordRule): String? {
        // An empty value is refused for every kind, so the checks below only ever see text.
        if (rule.value.isEmpty()) return "Enter a value."
        return when (rule.kind) {
            RuleKind.REGEX -> {
                // A pattern that fails to compile is reported here, while matchesRule would just
                // treat it as never matching.
                val re = runCatching { Regex(rule.value) }.getOrNull()
                    ?: return "That regex is not valid."
                // A pattern that matches an empty entry would let anything unlock — refuse it.
                if (re.matches("")) "This regex matches an empty entry, so anyone could unlock."
                else null
            }
            // CONTAINS, STARTS_WITH and ENDS_WITH accept any non-empty value through the else
            // branch.
            RuleKind.EXACT -> if (rule.value.length < 4) "Use at least 4 characters." else null
            else -> null
        }
    }

    fun matchesRule(input: String, rule: PasswordRule): Boolean {
        if (rule.kind == RuleKind.REGEX) {
            // The pattern is recompiled on each call, with IGNORE_CASE unless the rule is
            // case-sensitive, and a compile failure returns false.
            val options = if (rule.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            val re = runCatching { Regex(rule.value, options) }.getOrNull() ?: return false
            // The match may sit anywhere in the input, so pattern ab accepts xaby; only ^ and $ in
            // the pattern force a whole-input match.
            return re.containsMatchIn(input)
        }
        // Both sides are lowercased when case is ignored, so CONTAINS with value Ab finds ab in
        // input xAB.
        val hay = if (rule.caseSensitive) input else input.lowercase()
        val needle = if (rule.caseSensitive) rule.value else rule.value.lowercase()
        return when (rule.kind) {
            RuleKind.EXACT -> hay == needle
            RuleKind.CONTAINS -> needle in hay
            RuleKind.STARTS_WITH -> hay.startsWith(needle)
            RuleKind.ENDS_WITH -> hay.endsWith(needle)
            // REGEX already returned above, but the branch keeps the when exhaustive.
            RuleKind.REGEX -> false
        }
    }

    /** First enabled combination that matches, in configured order — deterministic. */
    fun evaluate(input: String, combinations: List<Combination>): Combination? =
        combinations.firstOrNull { it.enabled && matchesRule(input, it.rule) }

    fun toJson(combos: List<Combination>): JSONArray {
        val arr = JSONArray()
        for (c in combos) {
            arr.put(
                JSONObject()
                    .put("id", c.id)
                    .put("label", c.label)
                    .put("kind", c.rule.kind.name)
                    .put("value", c.rule.value)
                    .put("caseSensitive", c.rule.caseSensitive)
                    .put("action", c.action.name)
                    .put("enabled", c.enabled),
            )
        }
        return arr
    }

    fun fromJson(arr: JSONArray): List<Combination> {
        val out = ArrayList<Combination>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Combination(
                    id = o.optString("id", i.toString()),
                    label = o.optString("label", "Combination ${i + 1}"),
                    rule = PasswordRule(
                        kind = runCatching { RuleKind.valueOf(o.optString("kind", "EXACT")) }
                            .getOrDefault(RuleKind.EXACT),
                        value = o.optString("value", ""),
                        caseSensitive = o.optBoolean("caseSensitive", false),
                    ),
                    action = runCatching { CombinationAction.valueOf(o.optString("action", "OPEN")) }
                        .getOrDefault(CombinationAction.OPEN),
                    enabled = o.optBoolean("enabled", true),
                ),
            )
        }
        return out
    }
}
