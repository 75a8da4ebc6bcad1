package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable
import java.util.TimeZone
import kotlin.math.abs

/**
 * Timestamp in milliseconds together with its time zone, which defaults to the system default
 * time zone.
 */
@Serializable
data class Timestamp(val timestampInMillis: Long, val timeZone: String = TimeZone.getDefault().id) :
    DataModel {
    /**
     * Returns the absolute difference of [timestampInMillis] of this [Timestamp] and the
     * [timestampInMillis] of the [anotherTimestamp].
     */
    fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp): Long {
        // Order does not matter: 1_000 and 4_500 give 3_500 either way. Only timestampInMillis is
        // used here and in the comparisons below, so timeZone never changes the result, and two
        // timestamps of the same instant in different zones differ by 0. toLocal, in contrast,
        // adds the zone's offset at that instant, daylight saving included.
        return abs(timestampInMillis - anotherTimestamp.timestampInMillis)
    }

    /**
     * Adds [timestampInMillis] with the milliseconds.
     * @return new [Timestamp] object with [timestampInMillis].
     */
    operator fun plus(millis: Long): Timestamp =
        Timestamp(timestampInMillis + millis, timeZone)

    /**
     * Subtracts [timestampInMillis] with the milliseconds.
     * @return new [Timestamp] object with [timestampInMillis].
     */
    operator fun minus(millis: Long): Timestamp =
        Timestamp(timestampInMillis - millis, timeZone)

    /**
     * Returns if this timestamp is greater than the [other] [Timestamp].
     */
    fun isGreaterThan(other: Timestamp): Boolean =
        timestampInMillis > other.timestampInMillis

    /**
     * Returns if this timestamp is greater than or equal to the [other] [Timestamp].
     */
    fun isGreaterThanOrEqualsTo(other: Timestamp): Boolean =
        timestampInMillis >= other.timestampInMillis

    /**
     * Returns if this timestamp is less than the [other] [Timestamp].
     */
    fun isLessThan(other: Timestamp): Boolean =
        timestampInMillis < other.timestampInMillis

    /**
     * Returns if this timestamp is less than or equal to the [other] [Timestamp].
     */
    fun isLessThanOrEqualsTo(other: Timestamp): Boolean =
        timestampInMillis <= other.timestampInMillis

    /**
     * Returns the time of this timestamp according to its [timeZone].
     */
    fun toLocal(): Long = this.timestampInMillis + TimeZone.getTimeZone(this.timeZone).getOffset(
        this.timestampInMillis
    )
}
