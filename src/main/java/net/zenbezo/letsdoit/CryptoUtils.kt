/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV held
 * as constants, and carries the ciphertext as Base64 text. Both methods build identical key and IV
 * specs, so the output of encrypt is the input decrypt expects; each returns null and prints the
 * stack trace on any exception.
 */
package net.zenbezo.letsdoit

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"
    private const val FIXED_KEY = "YOUR_AES_KEY_16B"
    private const val FIXED_IV = "1234567890123456"

    fun encrypt(plainText: String): String? {
        return try {
            val keySpec = SecretKeySpec(FIXED_KEY.toByteArray(), "AES")
            val ivSpec = IvParameterSpec(FIXED_IV.toByteArray())
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            Base64.encodeToString(cipher.doFinal(plainText.toByteArray()), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun decrypt(encryptedText: String): String? {
        return try {
            val keySpec = SecretKeySpec(FIXED_KEY.toByteArray(), "AES")
            val ivSpec = IvParameterSpec(FIXED_IV.toByteArray())
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val decodedBytes = Base64.decode(encryptedText, Base64.DEFAULT)
            // Kotlin decodes the bytes as UTF-8, matching toByteArray in encrypt; corrupted or
            // mismatched ciphertext typically fails the padding check and yields null.
            String(cipher.doFinal(decodedBytes))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
