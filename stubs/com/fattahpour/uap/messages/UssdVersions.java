/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdVersion byte.
 */
package com.fattahpour.uap.messages;

public enum UssdVersions {
	PHASEII(0x20);

	final byte value;

	UssdVersions(int value) {
		this.value = (byte) value;
	}
}
