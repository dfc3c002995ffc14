/*
 * Orders plan objects by one key: plan "bundle" maps to 0, and any other value, or a missing plan,
 * maps to 1.
 */
package ru.ixnorio.app

import org.json.JSONObject

// Bundle plans sort before all others.
class CabinetPlanComparator : Comparator<JSONObject> {
    /**
     * Non-bundle plans compare equal, so a stable sort keeps their order, e.g. [pro, bundle,
     * basic] becomes [bundle, pro, basic].
     */
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        return compareValues(
            if (o1.optString("plan") != "bundle") 1 else 0,
            if (o2.optString("plan") != "bundle") 1 else 0,
        )
    }
}
