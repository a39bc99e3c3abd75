package com.beltelor;

/**
 * Wrapper class for a few resources required for the library project. If you
 * need more resources in the library, add them here.
 * 
 */
public final class R {
	public static final class raw {
		public final static int ulseemeibei = 0x7f060005;
	}

	public static final class string {
		public static final int app_name=0x7f070022;
	}
}
