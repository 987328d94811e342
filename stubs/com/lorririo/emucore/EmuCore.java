package com.lorririo.emucore;

/**
 * STAND-IN for the emulator core's native library (not part of this build). Loading is started
 * once in the background, as the app does with the real library; there is nothing to load here,
 * so it only records that the core is ready.
 */
public final class EmuCore {
	private static volatile boolean sLoaded;
	private static Thread sLoader;

	public static synchronized void sLoadAsync() {
		if (sLoader == null) {
			sLoader = new Thread(() -> sLoaded = true, "EmuCoreLoader");
			sLoader.start();
		}
	}

	public static boolean sIsLoaded() {
		return sLoaded;
	}
}
