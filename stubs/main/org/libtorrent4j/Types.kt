// Stand-in for libtorrent4j's value types and listener interface (see SessionManager.kt).
package org.libtorrent4j

import org.libtorrent4j.alerts.Alert

class Sha1Hash(bytes: ByteArray) {
    private val bytes = bytes.copyOf()
    fun toHex(): String = bytes.joinToString("") { "%02x".format(it) }
    override fun equals(other: Any?): Boolean = other is Sha1Hash && other.bytes.contentEquals(bytes)
    override fun hashCode(): Int = bytes.contentHashCode()
    override fun toString(): String = toHex()
}

class ErrorCode(private val value: Int, val message: String) {
    fun isError(): Boolean = value != 0
}

/**
 * Only three of libtorrent4j's priority levels are here, with the same numbers.
 */
enum class Priority(val value: Int) { IGNORE(0), DEFAULT(4), TOP_PRIORITY(7) }

interface AlertListener {
    fun types(): IntArray
    fun alert(alert: Alert<*>)
}
