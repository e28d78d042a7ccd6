/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdBegin message.
 */
package com.fattahpour.uap.messages;

public class UssdBegin extends UssdSession {

	public UssdBegin() {
		super(0x6F);
	}

	public UssdBegin(byte[] data) {
		super(data);
	}
}
