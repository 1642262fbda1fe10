/*
 * Defines two int constants for auto-threshold status: FALSE is 0, TRUE is 3.
 */
package jp.co.belrifen;

public class AutoThresholdStatus {
	public static final int FALSE = 0;
	public static final int TRUE = 3;
}
