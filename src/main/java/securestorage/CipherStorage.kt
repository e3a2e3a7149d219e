package securestorage

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Keeps one generated AES key per name. */
class CipherStorage {
    private val keys = HashMap<String, SecretKey>()

    /**
     * A cipher on the key of [name]: it encrypts with a fresh IV when [iv] is null and decrypts
     * with [iv] otherwise.
     */
    @Synchronized
    fun open(name: String, iv: ByteArray?): Cipher {
        val key = keys.getOrPut(name) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        }
        return cipher
    }
}
