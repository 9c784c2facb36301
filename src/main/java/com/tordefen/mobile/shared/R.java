package com.tordefen.mobile.shared;

public final class R {

	private R(){}; // Private constructor

	public static final class string {
		private string() {}

			public static final int app_name = 2131755142; 
	}
}
