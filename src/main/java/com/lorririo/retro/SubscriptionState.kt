/*
 * Turns raw per-sku subscription records into the subscriptions that are live at a given time.
 * Google records are judged from their purchase fields and other records from an optional expiry,
 * and isCancelling groups the two cancelling states.
 */
package com.lorririo.retro

/** Where one subscription stands (Google Play's subscription states, plus comp and Amazon). */
enum class SubscriptionState {
    Subscribed, ProbablySubscribed, GracePeriod, OnHold, Pausing, Paused, Cancelling, CancellingNotRestorable
}

/** One live subscription; times are ms since the epoch, null = not known / doesn't expire. */
data class SubscriptionStateWithTime(
    val sku: String,
    val subscriptionState: SubscriptionState,
    val expiryTimeMillis: Long?,
    val autoResumeTimeMillis: Long?,
    val purchaseToken: String?
) {
    fun isCancelling(): Boolean =
        subscriptionState == SubscriptionState.Cancelling || subscriptionState == SubscriptionState.CancellingNotRestorable
}

private const val kType_Google = 2L

/**
 * Accepts numbers, truncating any fraction (2.9 gives 2), and strings that hold a whole number;
 * "2.9", other text and null give null.
 */
private fun Any?.asLong(): Long? = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull()
    else -> null
}

/**
 * The user's live subscriptions at [now] from the raw records by sku. Google records
 * (`nType` 2) carry Google's subscription purchase in `sub`; comp and Amazon records carry only
 * an optional `expiryTimeMillis` (missing = doesn't expire: an Amazon subscription then renews,
 * with a date it will end). Lapsed records, and Google records without an expiry, drop out.
 */
fun cookedSubscriptionStates(now: Long, userSubs: Map<String, Any>?): List<SubscriptionStateWithTime> {
    val result = ArrayList<SubscriptionStateWithTime>()
    for ((sku, record) in userSubs ?: emptyMap()) {
        // A record that is not a map is skipped.
        val rec = record as? Map<*, *> ?: continue
        if (rec["nType"].asLong() == kType_Google) {
            val sub = rec["sub"] as? Map<*, *> ?: continue
            val expiry = sub["expiryTimeMillis"].asLong() ?: continue
            val autoResume = sub["autoResumeTimeMillis"].asLong()
            // A missing or non-boolean autoRenewing counts as renewing.
            val autoRenewing = sub["autoRenewing"] as? Boolean ?: true
            // paymentState 0 = payment pending; missing = received
            val paymentPending = sub["paymentState"].asLong() == 0L
            // An expiry equal to now counts as past. Once expired, a future auto-resume time gives
            // Paused; otherwise a renewing subscription still waiting for payment gives OnHold,
            // and anything else is lapsed and dropped. Example: expiry 100, now 200 and autoResume
            // 300 give Paused.
            val state = (if (expiry <= now) {
                when {
                    autoResume != null && autoResume > now -> SubscriptionState.Paused
                    autoRenewing && paymentPending -> SubscriptionState.OnHold
                    else -> null
                }
            } else when {
                // cancelReason 0 = the user cancelled, which can be undone until expiry
                !autoRenewing -> if (sub["cancelReason"].asLong() == 0L) SubscriptionState.Cancelling
                                 else SubscriptionState.CancellingNotRestorable
                // This case is checked after the cancel case, so a subscription that is both
                // cancelled and set to resume reads as cancelling. A future expiry with
                // autoRenewing true and an auto-resume time gives Pausing.
                autoResume != null -> SubscriptionState.Pausing
                // A live, renewing subscription with payment pending is in its grace period; once
                // payment is received, it is Subscribed.
                paymentPending -> SubscriptionState.GracePeriod
                else -> SubscriptionState.Subscribed
            }) ?: continue
            // The purchase token comes from the outer record, not from sub, and is null when it is
            // missing or not a string.
            result.add(SubscriptionStateWithTime(sku, state, expiry, autoResume, rec["purchaseToken"] as? String))
        } else {
            val expiry = rec["expiryTimeMillis"].asLong()
            // For non-Google records, a missing expiry keeps the record, and an expiry at or
            // before now drops it.
            if (expiry != null && expiry <= now) continue
            val state = when {
                // The sku "comp" is Subscribed with or without an expiry. Other skus are
                // ProbablySubscribed without an expiry and CancellingNotRestorable with a future
                // one.
                sku == "comp" -> SubscriptionState.Subscribed
                expiry == null -> SubscriptionState.ProbablySubscribed
                else -> SubscriptionState.CancellingNotRestorable
            }
            result.add(SubscriptionStateWithTime(sku, state, expiry, null, rec["purchaseToken"] as? String))
        }
    }
    return result
}
