package com.ks.pl_wristband;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
