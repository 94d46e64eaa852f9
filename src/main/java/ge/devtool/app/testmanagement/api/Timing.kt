package ge.devtool.app.testmanagement.api

import kotlin.random.Random

/**
 * Clock, sleep, and jitter source, injectable so delays and random spacing can be made
 * deterministic.
 */
interface Timing {
    fun nowMillis(): Long

    @Throws(InterruptedException::class)
    fun sleep(millis: Long)

    // A non-negative random long in [0, max].
    fun randomUpTo(max: Long): Long

    object System : Timing {
        override fun nowMillis(): Long = java.lang.System.currentTimeMillis()

        @Throws(InterruptedException::class)
        override fun sleep(millis: Long) {
            // Zero or negative delays return at once instead of calling Thread.sleep.
            if (millis > 0) Thread.sleep(millis)
        }

        /**
         * Random.nextLong takes an exclusive bound, hence max + 1 to include max; a max of zero or
         * below yields 0.
         */
        override fun randomUpTo(max: Long): Long = if (max <= 0) 0 else Random.nextLong(max + 1)
    }
}
