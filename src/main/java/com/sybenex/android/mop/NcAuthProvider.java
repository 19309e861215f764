/*
 * Maps each login provider to the string code that identifies it. get does the reverse by exact,
 * case-sensitive comparison and returns null for null or unknown codes.
 */
package com.sybenex.android.mop;

public enum NcAuthProvider {
	Np(""),
	Plaync("plaync"),
	Facebook("facebook"),
	Google("google"),
	Twitter("twitter"),
	Beanfun("gamania"),
	Line("line"),
	Guest("guest"),

	/**
	 * @hide
	 */
	NpAccount("np:account"),

	Default("default"),

	_All("_all");

	String code;

	private NcAuthProvider(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static NcAuthProvider get(String authProvider) {
		if(authProvider == null) {
			return null;
		}

		// Codes are compared in declaration order and the first match is returned.
		for (NcAuthProvider provider : values()) {
			if (provider.getCode().equals(authProvider)) {
				return provider;
			}
		}

		return null;
	}
}
