/*
 * Generates ephemeral X25519 key pairs, turns a peer's raw 32-byte public key back into a key
 * object to compute the shared secret, and stretches that secret into a 32-byte AES key with
 * HKDF-SHA256. A caller first gets a Session from ephemeral, sends its publicRaw to the peer,
 * passes the peer's raw bytes to shared, then feeds the result to hkdf.
 */
package com.example.widrop

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// XDH (X25519) key agreement.
// Raw public key = последние 32 байта X509-кодировки.
object Crypto {
    /**
     * Holds the private key used by shared and the raw 32-byte public key that is sent to the
     * peer.
     */
    class Session(val privateKey: PrivateKey, val publicRaw: ByteArray)

    // Заголовок SubjectPublicKeyInfo для X25519 (12 байт), затем 32-байтный ключ
    private val SPKI_HEADER = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
    )

    fun ephemeral(): Session {
        val kp = xdhKeyPairGenerator().generateKeyPair()
        val enc = kp.public.encoded
        /**
         * The encoded key is the 12-byte header followed by the key, so the last 32 bytes are the
         * raw key.
         */
        return Session(kp.private, enc.copyOfRange(enc.size - 32, enc.size))
    }

    /**
     * Providers register this algorithm under either name, so one name is tried and the other is
     * the fallback; the factory and agreement helpers below do the same in the opposite order.
     */
    private fun xdhKeyPairGenerator(): KeyPairGenerator = try {
        KeyPairGenerator.getInstance("X25519")
    } catch (_: Exception) {
        KeyPairGenerator.getInstance("XDH")
    }

    private fun xdhKeyFactory(): KeyFactory = try {
        KeyFactory.getInstance("XDH")
    } catch (_: Exception) {
        KeyFactory.getInstance("X25519")
    }

    private fun xdhKeyAgreement(): KeyAgreement = try {
        KeyAgreement.getInstance("XDH")
    } catch (_: Exception) {
        KeyAgreement.getInstance("X25519")
    }

    fun shared(s: Session, peerRaw: ByteArray): ByteArray {
        // Longer input, such as a full 44-byte encoding, is cut to its last 32 bytes; shorter
        // input is passed on unchanged.
        val peer = if (peerRaw.size > 32) peerRaw.copyOfRange(peerRaw.size - 32, peerRaw.size) else peerRaw
        val spki = SPKI_HEADER + peer
        val pub = xdhKeyFactory().generatePublic(X509EncodedKeySpec(spki))
        val ka = xdhKeyAgreement()
        ka.init(s.privateKey)
        // true marks this as the last phase, since a two-party agreement has only one.
        ka.doPhase(pub, true)
        return ka.generateSecret()
    }

    // Minimal HKDF (SHA-256) → 32-байтный ключ
    fun hkdf(secret: ByteArray, info: String): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract step, keyed by a fixed salt string: PRK = HMAC(salt, secret).
        mac.init(SecretKeySpec("widrop-v2".toByteArray(), "HmacSHA256"))
        val prk = mac.doFinal(secret)
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        // Expand step: T(i) = HMAC(PRK, T(i-1) || info || i). HMAC-SHA256 yields 32 bytes, so one
        // pass (i = 1, empty T(0)) already fills the buffer and the loop ends.
        while (out.size() < 32) {
            val m = Mac.getInstance("HmacSHA256")
            m.init(SecretKeySpec(prk, "HmacSHA256"))
            m.update(t); m.update(info.toByteArray()); m.update(i.toByte())
            t = m.doFinal(); out.write(t); i++
        }
        // copyOf(32) trims the output to the key length in case the loop wrote more.
        return SecretKeySpec(out.toByteArray().copyOf(32), "AES")
    }
}
