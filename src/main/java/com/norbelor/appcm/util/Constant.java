/*
 * Holds one version string constant; the private constructor blocks instantiation.
 */
package com.norbelor.appcm.util;

public class Constant {
	public final static String SMPCM_VERSION = "1";

	private Constant() {
	}
}
