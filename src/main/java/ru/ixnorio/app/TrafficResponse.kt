/*
 * Judges a probe reply: gstatic must return 204, and captive.apple.com must return 200 with both
 * Success markers. Any other host always fails.
 */
package ru.ixnorio.app

object TrafficResponse {
    fun accepted(host: String, code: Int, body: String): Boolean = when (host) {
        "www.gstatic.com" -> code == 204
        "captive.apple.com" -> code == 200 &&
            body.contains("<TITLE>Success</TITLE>") &&
            body.contains("<BODY>Success</BODY>")
        else -> false
    }
}
