/*
 * Defines a service type string and a connection wrapper that carries newline-terminated JSON
 * messages and length-prefixed binary data over a socket. It starts in plaintext. After both sides
 * call enableCrypto with the same shared secret, every write becomes one AES-GCM record and reads
 * take bytes from a buffer of decrypted records. Because reads draw from that buffer rather than
 * record by record, a message may span several records or share one with the next. Both sides must
 * switch at the same point in the byte stream, and records must be read in the order they were
 * sent, because each side's counters set the nonces.
 */
package com.example.widrop

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object Protocol {
    /**
     * A service type string in DNS-SD _name._tcp form.
     */
    const val SERVICE_TYPE = "_widrop._tcp"

    // Соединение с AES-GCM шифрованием после обмена ключами. Фрейм шифрованного канала:
    // [u32 длина][шифртекст+тег]. Nonce = счётчик u64 (big-endian), дополненный нулями слева до 12 байт.
    // Для каждого направления свой ключ (X25519 + HKDF):
    //   - c2s: от инициатора
    //   - s2c: к инициатору
    // и свой счётчик с нуля, так что пара ключ/nonce не повторяется.
    // Потоки сокета оборачиваются в буферизованные, если ещё не буферизованы.
    class Conn(socket: Socket) {
        private val din = DataInputStream(
            socket.getInputStream().let {
                if (it is BufferedInputStream) it
                else BufferedInputStream(it, 8192)
            }
        )
        private val dout = DataOutputStream(
            socket.getOutputStream().let {
                if (it is BufferedOutputStream) it
                else BufferedOutputStream(it, 8192)
            }
        )
        /**
         * Both stay null until enableCrypto; every read and write checks decKey or encKey to
         * choose between the plaintext and encrypted paths.
         */
        private var encKey: SecretKey? = null
        private var decKey: SecretKey? = null
        /**
         * Count records in each direction; each record uses up one value, which becomes its nonce.
         */
        private var sendCounter = 0L
        private var recvCounter = 0L

        // Вызывается с обеих сторон после обмена ключами. initiator: true у инициатора.
        // Каждое направление получает свой HKDF-ключ из общего секрета sharedSecret.
        fun enableCrypto(sharedSecret: ByteArray, initiator: Boolean) {
            val c2s = Crypto.hkdf(sharedSecret, "widrop-c2s")
            val s2c = Crypto.hkdf(sharedSecret, "widrop-s2c")
            // The initiator encrypts with c2s and decrypts with s2c, and the other side does the
            // reverse, so one side's send key is the other side's receive key.
            encKey = if (initiator) c2s else s2c
            decKey = if (initiator) s2c else c2s
        }

        /**
         * Counter 5 gives four zero bytes followed by the eight big-endian bytes 00 00 00 00 00 00
         * 00 05.
         */
        private fun nonce(counter: Long): ByteArray {
            val n = ByteArray(12)
            System.arraycopy(ByteBuffer.allocate(8).putLong(counter).array(), 0, n, 4, 8)
            return n
        }

        private fun writeAll(d: ByteArray) {
            // Plaintext path: the raw bytes go out with no length prefix.
            if (encKey == null) { dout.write(d); dout.flush(); return }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // Post-increment, so the first record uses counter 0 and the next one uses 1.
            c.init(Cipher.ENCRYPT_MODE, encKey, GCMParameterSpec(128, nonce(sendCounter++)))
            val sealed = c.doFinal(d)
            // The length covers the ciphertext plus the 16-byte tag, so a 10-byte plaintext goes
            // out as 4 + 26 bytes.
            dout.writeInt(sealed.size); dout.write(sealed); dout.flush()
        }

        private var pbuf = ByteArray(0)
        private var poff = 0

        private fun nextRecord() {
            val c = decKey ?: throw IllegalStateException("Шифрование не включено")
            val n = din.readInt()
            // Negative lengths and lengths above 4 MiB are rejected before the buffer is
            // allocated; a 64 KiB chunk plus its tag is well within the limit.
            if (n < 0 || n > 4_194_304) throw EOFException("Некорректная длина записи")
            val sealed = ByteArray(n); din.readFully(sealed)
            val cc = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce comes from the local receive counter, so a record that is lost, reordered
            // or replayed fails the tag check in doFinal, which throws.
            cc.init(Cipher.DECRYPT_MODE, c, GCMParameterSpec(128, nonce(recvCounter++)))
            pbuf = cc.doFinal(sealed); poff = 0
        }
        private fun readPlainByte(): Int {
            // Refills only when the buffer is used up; leftover bytes serve the next call.
            if (poff >= pbuf.size) nextRecord()
            return pbuf[poff++].toInt() and 0xFF
        }
        private fun readPlain(n: Int): ByteArray {
            val out = ByteArray(n); var got = 0
            while (got < n) {
                if (poff >= pbuf.size) nextRecord()
                // Copies as much as the current record holds, so one request can span several
                // records.
                val take = minOf(n - got, pbuf.size - poff)
                System.arraycopy(pbuf, poff, out, got, take); poff += take; got += take
            }
            return out
        }

        fun sendLine(obj: JSONObject) {
            val b = obj.toString().toByteArray(Charsets.UTF_8)
            // The JSON text and its newline go out as one write, and so as one record when
            // encrypted.
            writeAll(b + '\n'.code.toByte())
        }
        fun readLine(): String {
            val bos = ByteArrayOutputStream()
            while (true) {
                // -1 comes only from the plaintext path; when an encrypted stream ends, readInt in
                // nextRecord throws EOFException instead.
                val b = if (decKey == null) din.read() else readPlainByte()
                if (b == -1) throw EOFException("Соединение закрыто")
                // Byte 10 is the newline and is dropped from the result; bytes are collected raw
                // and decoded as UTF-8 only at the end, so multi-byte characters are not split.
                if (b == 10) break
                bos.write(b)
            }
            return bos.toString("UTF-8")
        }

        /**
         * Reads an 8-byte big-endian signed value, the same format that writeSize writes.
         */
        fun readSize(): Long =
            if (decKey == null) din.readLong() else{
                val b = readPlain(8); ByteBuffer.wrap(b).long
            }
        fun readTo(out: OutputStream, n: Long, onProgress: (Long) -> Unit) {
            // Reads in pieces of up to 64 KiB: n = 150000 gives 65536, 65536 and 18928, and
            // onProgress gets the running totals 65536, 131072 and 150000.
            val buf = ByteArray(65536); var left = n; var done = 0L
            while (left > 0) {
                val want = minOf(buf.size.toLong(), left).toInt()
                if (decKey == null) din.readFully(buf, 0, want) else {
                    val b = readPlain(want); System.arraycopy(b, 0, buf, 0, want)
                }
                out.write(buf, 0, want)
                left -= want; done += want; onProgress(done)
            }
        }
        /**
         * Sent as its own 8-byte write, and so as its own record when encrypted.
         */
        fun writeSize(n: Long) { writeAll(ByteBuffer.allocate(8).putLong(n).array()) }
        fun writeChunk(buf: ByteArray, off: Int, len: Int) {
            // A whole array goes out without copying; a slice is copied first because writeAll
            // takes the full array.
            if (off == 0 && len == buf.size) writeAll(buf)
            else writeAll(buf.copyOfRange(off, off + len))
        }
        /**
         * Closes the output stream and ignores any error it throws.
         */
        fun close() { try { dout.close() } catch (_: Exception) {} }
    }
}
