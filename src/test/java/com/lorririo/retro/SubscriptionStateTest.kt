/*
 * Plain JUnit tests for cookedSubscriptionStates. A fixed clock keeps every expiry comparison
 * deterministic. cooked() reduces the result to sku-to-state pairs in the order the function
 * returns them, which lets a whole scenario be compared in one assertEquals. Google records are
 * maps with nType 2 and a nested sub map, while comp and Amazon records are flat maps.
 */
package com.lorririo.retro

import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionStateTest {
    /**
     * now is 1,000,000,000,000 ms, and later and earlier are one day (86,400,000 ms) on either
     * side of it.
     */
    private val now = 1_000_000_000_000L
    private val later = now + 86_400_000L
    private val earlier = now - 86_400_000L

    /**
     * Every Google record shares the token "tok", which the full-record check at the end expects
     * back.
     */
    private fun google(vararg sub: Pair<String, Any>) =
        mapOf("nType" to 2L, "purchaseToken" to "tok", "sub" to mapOf(*sub))

    private fun cooked(vararg recs: Pair<String, Any>) =
        cookedSubscriptionStates(now, mapOf(*recs)).map { it.sku to it.subscriptionState }

    /**
     * In the Google group, record "a" gives its expiry as a String and several records give plain
     * Ints, so the function is expected to accept numbers in any of these forms. The dropped group
     * shows that an expiry in the past without renewal, a missing sub map or expiry, and a value
     * that is not a map all produce no entry.
     */
    @Test
    fun cookedSubscriptionStates_rules() {
        // each Google state
        assertEquals(
            listOf(
                "a" to SubscriptionState.Subscribed,
                "b" to SubscriptionState.GracePeriod,
                "c" to SubscriptionState.OnHold,
                "d" to SubscriptionState.Pausing,
                "e" to SubscriptionState.Paused,
                "f" to SubscriptionState.Cancelling,
                "g" to SubscriptionState.CancellingNotRestorable,
            ),
            cooked(
                "a" to google("expiryTimeMillis" to later.toString(), "autoRenewing" to true, "paymentState" to 1),
                "b" to google("expiryTimeMillis" to later, "paymentState" to 0),
                "c" to google("expiryTimeMillis" to earlier, "autoRenewing" to true, "paymentState" to 0),
                "d" to google("expiryTimeMillis" to later, "autoResumeTimeMillis" to later + 5),
                "e" to google("expiryTimeMillis" to earlier, "autoResumeTimeMillis" to later),
                "f" to google("expiryTimeMillis" to later, "autoRenewing" to false, "cancelReason" to 0),
                "g" to google("expiryTimeMillis" to later, "autoRenewing" to false, "cancelReason" to 1),
            ))
        // comp and Amazon: missing expiry = doesn't expire; an Amazon end date = cancelling
        assertEquals(
            listOf(
                "comp" to SubscriptionState.Subscribed,
                "amz.m" to SubscriptionState.ProbablySubscribed,
                "amz.y" to SubscriptionState.CancellingNotRestorable,
            ),
            cooked("comp" to emptyMap<String, Any>(), "amz.m" to emptyMap<String, Any>(),
                "amz.y" to mapOf("expiryTimeMillis" to later)))
        // lapsed records, Google records without sub or expiry, and non-maps drop out
        assertEquals(
            emptyList<Pair<String, SubscriptionState>>(),
            cooked(
                "lapsedGoogle" to google("expiryTimeMillis" to earlier, "autoRenewing" to false),
                "lapsedComp" to mapOf("expiryTimeMillis" to earlier),
                "noSub" to mapOf("nType" to 2),
                "noExpiry" to google("autoRenewing" to true),
                "junk" to "x",
            ))
        // A Pausing record keeps its expiry, its resume time and its token in the full
        // SubscriptionStateWithTime, not just its state.
        val pausing = cookedSubscriptionStates(now, mapOf("d" to google("expiryTimeMillis" to later, "autoResumeTimeMillis" to later + 5)))[0]
        assertEquals(SubscriptionStateWithTime("d", SubscriptionState.Pausing, later, later + 5, "tok"), pausing)
        // Null records give an empty list rather than an error.
        assertEquals(emptyList<Any>(), cookedSubscriptionStates(now, null))
    }
}
