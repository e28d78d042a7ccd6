/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdContinue message.
 */
package com.fattahpour.uap.messages;

public class UssdContinue extends UssdSession {

	public UssdContinue() {
		super(0x70);
	}

	public UssdContinue(byte[] data) {
		super(data);
	}
}
