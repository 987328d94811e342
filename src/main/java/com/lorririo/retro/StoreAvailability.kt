/*
 * Delegates both store checks to CommonUtils: one asks for Play services, the other whether a
 * given package is installed.
 */
package com.lorririo.retro

import com.lorririo.common.CommonUtils

/** Which app stores (for subscriptions) this device has. */
object StoreAvailability {
    @JvmStatic
    fun sIsGooglePlayServicesAvailable(): Boolean = CommonUtils.sIsGooglePlayServicesAvailable()

    @JvmStatic
    fun sIsAmazonAvailable(): Boolean = CommonUtils.sIsPackageInstalled("com.amazon.venezia")
}
