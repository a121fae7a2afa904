/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex digits, or an empty
 * string if hashing throws.
 */
package com.cyvorio.pwendpointsdk.util

import java.math.BigInteger
import java.security.MessageDigest

fun String.sha256(): String {
    return try {
        val bytes = this.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Signum 1 keeps the digest non-negative, and padStart restores the leading zero digits
        // that toString(16) drops.
        BigInteger(1, digest).toString(16).padStart(64, '0')
    } catch (_: Throwable) {
        ""
    }
}
