/*
 * Replacement for the USSD center protocol library (see UssdMessage): the BindResp message.
 * AccountName 11 bytes.
 */
package com.fattahpour.uap.messages;

import java.io.ByteArrayOutputStream;

public class UssdBindResp extends UssdMessage {

	private String accountName = "";

	public UssdBindResp() {
		super(0x67);
	}

	public UssdBindResp(byte[] data) {
		super(data);
		accountName = getString(11);
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		putString(out, accountName, 11);
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
