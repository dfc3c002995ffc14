/*
 * Rewrites interface lines so that exactly one DNS line remains, always the filtering one, added
 * last.
 */
package ru.ixnorio.app

import java.util.Locale

object DnsFilterLines {
    /** Drops blank lines and every DNS line, then appends the filtering resolvers. */
    fun apply(lines: List<String>): List<String> =
        lines.filter { line ->
            val key = line.substringBefore('=').trim().lowercase(Locale.ROOT)
            line.isNotBlank() && key != "dns"
        } + "DNS = 94.140.14.14, 94.140.15.15"
}
