/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdShake message, a
 * header alone.
 */
package com.fattahpour.uap.messages;

public class UssdShake extends UssdMessage {

	public UssdShake() {
		super(0x83);
	}
}
