/*
 * Keeps at most one imported profile per account in a private preferences file named by the owner
 * hash. The label and text are stored as encrypted JSON, using an AES-GCM key held in the Android
 * keystore under one alias shared by all accounts. save writes the IV, the ciphertext and the
 * selected flag in a single commit. load reverses this and returns null on any failure. The owner
 * hash is bound as associated data, so ciphertext copied from another account's file fails the GCM
 * tag check.
 */
package ru.ixnorio.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class ImportedConfigStore(context: Context, account: String) {
    data class Profile(val label: String, val text: String)
    private val owner = ImportedConfigRules.ownerKey(account)
    private val prefs: SharedPreferences =
        context.getSharedPreferences("imported_$owner", Context.MODE_PRIVATE)
    private val alias = "ixnorio.imported.v1"
    fun selected(): Boolean = prefs.getBoolean("selected", false)
    fun select(value: Boolean) = check(
        prefs.edit().putBoolean("selected", value).commit()
    )

    /**
     * Reuses the keystore key when it exists and otherwise generates an AES key restricted to GCM
     * without padding, so save and load always work with the same key.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun load(): Profile? = try {
        val encoded = prefs.getString("ciphertext", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, key(),
            GCMParameterSpec(
                128,
                Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)
            )
        )
        // This associated data must equal the bytes used in save, otherwise doFinal throws and
        // load returns null rather than a profile.
        cipher.updateAAD(owner.toByteArray(Charsets.UTF_8))
        val plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP))
        try {
            val value = JSONObject(plain.toString(Charsets.UTF_8))
            val text = value.getString("text")
            // Stored text larger than MAX_BYTES fails this check, so load yields null instead of
            // an oversized profile.
            check(
                text.toByteArray(Charsets.UTF_8).size <=
                    ImportedConfigRules.MAX_BYTES
            )
            Profile(
                value.getString("label").take(60),
                text
            )
        } finally {
            // The decrypted bytes are zeroed after parsing, whether the JSON parsed or threw.
            plain.fill(0)
        }
    } catch (exception: Exception) {
        null
    }

    fun save(label: String, text: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No parameter spec is passed, so the provider chooses the IV. It is read back through
        // cipher.iv and stored next to the ciphertext for load.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(owner.toByteArray(Charsets.UTF_8))
        val plain = JSONObject()
            .put("label", label)
            .put("text", text)
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            val encrypted = cipher.doFinal(plain)
            // commit writes synchronously and returns false on failure, which check turns into an
            // IllegalStateException with the message.
            check(prefs.edit()
                .putBoolean("selected", true)
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(
                    "ciphertext",
                    Base64.encodeToString(encrypted, Base64.NO_WRAP)
                ).commit()) {
                "Не удалось сохранить профиль"
            }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Removes the IV, ciphertext and selected flag for this account only, while the shared
     * keystore key stays for other accounts.
     */
    fun clear() = check(prefs.edit().clear().commit()) {
        "Не удалось удалить профиль"
    }
}
