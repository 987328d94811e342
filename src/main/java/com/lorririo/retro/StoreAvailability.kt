package com.lorririo.retro

import com.lorririo.common.v_2

/** Which app stores (for subscriptions) this device has. */
object StoreAvailability {
    @JvmStatic
    fun sIsGooglePlayServicesAvailable(): Boolean = v_2.sIsGooglePlayServicesAvailable()

    @JvmStatic
    fun sIsAmazonAvailable(): Boolean = v_2.sIsPackageInstalled("com.amazon.venezia")
}
