package com.lorririo.retro

// hold a summary of what subscriptions the user has, and what state they are, and if any are deferred / cancelled
class SubscriptionsSummary(time:Long, subscriptionStates:List<SubscriptionStateWithTime>) {

    // comp is comp, don't care if it will cancel
    val compEvenIfCancelling:SubscriptionStateWithTime?
    val comp: SubscriptionStateWithTime?

    val googleMonthlyEvenIfCancelling:SubscriptionStateWithTime?
    val googleYearlyEvenIfCancelling: SubscriptionStateWithTime?

    // a google sub that will cancel is left out here
    val googleMonthly: SubscriptionStateWithTime?
    val googleYearly: SubscriptionStateWithTime?

    var amazonSub: SubscriptionStateWithTime? = null

    /**
     * find returns the first match, so a duplicate sku in the list is ignored.
     */
    init {
        val paySubId_comp = "comp"
        val paySubId_earlyAdopt_google_yearly="retro.earlyadopter.yearly"
        val paySubId_earlyAdopt_google_monthly="retro.earlyadopter.monthly"
        val paySubId_earlyAdopt_amazon_monthly="com.lorririo.retro.subscription.earlyadopter.monthly"
        val paySubId_earlyAdopt_amazon_yearly="com.lorririo.retro.subscription.earlyadopter.yearly"

        // find the comp item
        compEvenIfCancelling = subscriptionStates.find { it.sku == paySubId_comp }
        // Comp ignores cancellation, so both fields always hold the same entry.
        comp = compEvenIfCancelling

        // find the google monthly item
        googleMonthlyEvenIfCancelling = subscriptionStates.find { it.sku == paySubId_earlyAdopt_google_monthly }
        googleMonthly = if (null != googleMonthlyEvenIfCancelling && googleMonthlyEvenIfCancelling.isCancelling()) null else googleMonthlyEvenIfCancelling

        // look for early adopters yearly
        googleYearlyEvenIfCancelling = subscriptionStates.find { it.sku == paySubId_earlyAdopt_google_yearly }
        googleYearly = if (null != googleYearlyEvenIfCancelling && googleYearlyEvenIfCancelling.isCancelling()) null else googleYearlyEvenIfCancelling

        // look for amazon early adopters id, then look for yearly if we didn't find monthly
        amazonSub = subscriptionStates.find { it.sku == paySubId_earlyAdopt_amazon_monthly }
        // Monthly wins; if both Amazon skus exist only monthly is recorded, and Amazon entries are
        // never dropped for cancelling.
        if (amazonSub == null)
          amazonSub = subscriptionStates.find { it.sku == paySubId_earlyAdopt_amazon_yearly }
    }

    fun hasEarlyAdopter():Boolean {
        // Counts Google subs even when cancelling; Amazon is not counted.
        return null!=googleMonthlyEvenIfCancelling || null != googleYearlyEvenIfCancelling
    }
    // take comp out of the equation when google says there is an early adopter sub, and comp is also active
    fun showKeepEarlyAdopter():Boolean {
        // Hidden whenever comp exists, even if a Google early adopter sub does too.
        return hasEarlyAdopter() && null==comp
    }
    fun hasAnyNonComp():Boolean {
        return null!=googleMonthlyEvenIfCancelling || null!=googleYearlyEvenIfCancelling || null!=amazonSub
    }
    fun hasAnyLiveSubscription():Boolean {
        return null!=comp || null!=googleMonthlyEvenIfCancelling || null!=googleYearlyEvenIfCancelling || null!=amazonSub
    }
    fun hasMultipleUncancelledSubscriptions() : Boolean {
        // Cancelling Google subs are not counted. Comp plus a cancelling Google monthly gives 1,
        // so false; comp plus Amazon gives 2, so true.
        val numActive = (if(null!=comp) 1 else 0) + (if(null!=googleMonthly) 1 else 0) + (if(null!=googleYearly) 1 else 0) + (if(null!=amazonSub) 1 else 0)
        return numActive > 1
    }

}
