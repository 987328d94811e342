package com.lorririo.emucore;

/**
 * STAND-IN for the emulator core's native library (not part of this build). The app starts
 * loading it early so it is ready when a game starts; there is nothing to load here.
 */
public final class EmuCore {
	public static void sLoadAsync() {
	}
}
