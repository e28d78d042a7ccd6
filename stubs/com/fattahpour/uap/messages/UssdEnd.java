/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdEnd message.
 */
package com.fattahpour.uap.messages;

public class UssdEnd extends UssdSession {

	public UssdEnd() {
		super(0x71);
	}

	public UssdEnd(byte[] data) {
		super(data);
	}
}
