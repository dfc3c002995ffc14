/*
 * Turns a node id and an optional label into display text. serverTitle chooses the fallback text:
 * it uses the label when there is one, and otherwise a default server name. forNode returns a
 * fixed Place for known ids and builds a neutral Place from that fallback for any other id. For
 * example, node "x" with label "x" gives the default name.
 */
package ru.ixnorio.app

/**
 * Maps known node ids to a country, a provider line and a flag emoji.
 * Unknown nodes get a neutral place built from the fallback text.
 */
object CountryPresentation {

    data class Place(val title: String, val detail: String, val flag: String)

    /** Server title; the label is used unless it is blank or equal to the node id. */
    fun serverTitle(node: String?, label: String?): String =
        forNode(node, label?.takeIf { it.isNotBlank() && it != node } ?: "Сервер IxnoRio").title

    /**
     * A null node matches no branch and goes to else. There, a blank fallback becomes the
     * selection prompt, and the detail line and the "◎" symbol stay fixed.
     */
    fun forNode(node: String?, fallback: String): Place = when (node) {
        "netherlands-4vps-81-90-29-145" -> Place("Нидерланды", "IxnoRio", "🇳🇱")
        "germany-4vps-80-253-251-226" -> Place("Германия", "IxnoRio", "🇩🇪")
        "timeweb-129-101-120-83" -> Place("Нидерланды", "Timeweb", "🇳🇱")
        "albania-45-89-60-143", "albania-router2-45-89-60-143" -> Place("Албания", "Тирана", "🇦🇱")
        else -> Place(fallback.ifBlank { "Выберите страну" }, "Нажмите для выбора сервера", "◎")
    }
}
