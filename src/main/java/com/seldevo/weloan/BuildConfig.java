package com.seldevo.weloan;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
