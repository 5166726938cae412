/*
 * Encrypts text for the key server's RSA public key, which arrives as Base64 of its X.509 bytes,
 * and returns the ciphertext as one-line Base64.
 */
package utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaUtils {
    /** Encrypts with the public key that the key server sends as Base64 of its X.509 form; gives Base64. */
    fun encrypt(plainText: String, key: String): String {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // With PKCS#1 v1.5 padding, the plaintext may be at most the key's byte length minus 11,
        // so a 2048-bit key takes up to 245 UTF-8 bytes and doFinal throws on longer input.
        return Base64.encodeToString(cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
