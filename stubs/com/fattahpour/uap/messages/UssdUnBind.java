/*
 * Replacement for the USSD center protocol library (see UssdMessage): the UssdUnBind message, a
 * header alone.
 */
package com.fattahpour.uap.messages;

public class UssdUnBind extends UssdMessage {

	public UssdUnBind() {
		super(0x66);
	}
}
