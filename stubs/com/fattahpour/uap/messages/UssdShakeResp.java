/*
 * Replacement for the USSD center protocol library (see UssdMessage): the ShakeResp message, a
 * header alone.
 */
package com.fattahpour.uap.messages;

public class UssdShakeResp extends UssdMessage {

	public UssdShakeResp(byte[] data) {
		super(data);
	}
}
