/*
 * Replacement for the USSD center protocol library (see UssdMessage): the CodeScheme byte.
 */
package com.fattahpour.uap.messages;

public enum CodeSchemes {
	eightDigit(0x44);

	final byte value;

	CodeSchemes(int value) {
		this.value = (byte) value;
	}
}
