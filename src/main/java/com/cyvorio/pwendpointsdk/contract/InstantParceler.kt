/*
 * Stores each Instant in a Parcel as one long of epoch milliseconds, which create reads back.
 */
package com.cyvorio.pwendpointsdk.contract

import android.os.Parcel
import java.time.Instant
import kotlinx.parcelize.Parceler

object InstantParceler : Parceler<Instant> {
    override fun create(parcel: Parcel): Instant {
        // stored as milliseconds since epoch
        return Instant.ofEpochMilli(parcel.readLong())
    }

    override fun Instant.write(parcel: Parcel, flags: Int) {
        // Sub-millisecond precision is dropped, so 1.0000009 s returns as 1.000 s; instants
        // outside the long millisecond range throw ArithmeticException.
        parcel.writeLong(this.toEpochMilli())
    }
}
