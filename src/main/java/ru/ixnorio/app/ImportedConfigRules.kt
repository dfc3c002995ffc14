/*
 * Checks imported tunnel config files and account identifiers before they are stored. An account
 * must match the PL-and-digits pattern. It is hashed to a lowercase hex SHA-256 owner key, which
 * names per-account storage and also forms the local profile id. File bytes are decoded strictly
 * as UTF-8 and accepted only when they contain both section headers. File names are turned into
 * short display labels.
 */
package ru.ixnorio.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

object ImportedConfigRules {
    const val MAX_BYTES = 32 * 1024

    fun ownerKey(account: String): String {
        // Any other account format throws IllegalArgumentException, so keepLocal turns a bad
        // account into false instead of failing.
        require(account.matches(Regex("PL[0-9]{6,20}"))) {
            "Обновите кабинет перед импортом"
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(account.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun id(account: String): String = "local_${ownerKey(account)}"

    fun text(bytes: ByteArray): String {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) {
            "Файл должен быть не больше 32 КБ"
        }
        val value = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
                .removePrefix("\uFEFF")
        } catch (exception: Exception) {
            throw IllegalStateException("Выберите текстовый файл .conf")
        }
        // A header counts only when it is a whole line after trimming, so a line such as "#
        // [Peer]" does not satisfy the check.
        require(!value.contains('\u0000') &&
            value.lineSequence().any { it.trim() == "[Interface]" } &&
            value.lineSequence().any { it.trim() == "[Peer]" }) {
            "В файле нет профиля AmneziaWG"
        }
        return value
    }

    fun label(name: String): String {
        require(name.endsWith(".conf", ignoreCase = true)) {
            "Выберите файл с расширением .conf"
        }
        // For example, "my.vpn.conf" becomes "my.vpn". Slashes and control characters are then
        // dropped and the result is capped at 60 characters, and a name that ends up blank falls
        // back to the default label.
        val clean = name.substringBeforeLast('.')
            .filter { !it.isISOControl() && it !in "/\\" }
            .trim()
            .take(60)
        return clean.ifBlank { "Свой профиль" }
    }

    fun keepLocal(id: String?, account: String, stored: Boolean): Boolean =
        stored && runCatching { id == ImportedConfigRules.id(account) }.getOrDefault(false)
}
