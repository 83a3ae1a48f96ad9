package nearby.messaging

import android.util.Base64
import com.google.android.gms.nearby.connection.Payload
import java.util.Date

/**
 * contains message data being sent to device.
 */
data class Message(val endpoint: Endpoint, val payload: Payload, private val timestamp: Long) {

    companion object {
        /**
         * encodes string message into android payload
         * @param str string message to be encoded
         */
        fun encodePayload(str: String): Payload =
                Payload.fromBytes(Base64.encodeToString(str.toByteArray(), Base64.DEFAULT).toByteArray())

        /**
         * decodes Payload data from {@param msg} into string text
         * @param msg Message containing payload
         */
        fun decodeText(msg: Message): String {
            // Payload bytes are Base64 text, so they are decoded back to raw bytes first. A
            // payload from the ByteArray factory is never Base64-wrapped, so decodeText only suits
            // STRING-mode messages.
            val decodeBytes = Base64.decode(msg.payload.asBytes(), Base64.DEFAULT)
            return String(decodeBytes, Charsets.UTF_8)
        }

        /**
         * String payloads are Base64-wrapped; the timestamp is the creation time in epoch
         * milliseconds.
         */
        fun createMessage(ep: Endpoint, msg: String) = Message(ep, encodePayload(msg), Date().time)

        /**
         * Raw bytes are sent as-is, with no Base64 step, so decodeText must not be used on these.
         */
        fun createMessage(ep: Endpoint, msg: ByteArray) = Message(ep, Payload.fromBytes(msg), Date().time)

    }
}
