package com.lorririo.retro;

/** Build constants. WRAP and INTERNAL select build flavours (system properties argon.wrap / argon.internal). */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.lorririo.retro";
	public static final String VERSION_NAME = "1.0";
	public static boolean WRAP = Boolean.getBoolean("argon.wrap");
	public static boolean INTERNAL = Boolean.getBoolean("argon.internal");
}
