/*
 * Replacement for the USSD center protocol library (see UssdMessage): the Bind message.
 * AccountName 11 bytes, Password 9, SystemType 13, InterfaceVersion 4.
 */
package com.fattahpour.uap.messages;

import java.io.ByteArrayOutputStream;

public class UssdBind extends UssdMessage {

	private String accountName = "";
	private String password = "";
	private String systemType = "";
	private int interfaceVersion;

	public UssdBind() {
		super(0x65);
	}

	public UssdBind(byte[] data) {
		super(data);
		accountName = getString(11);
		password = getString(9);
		systemType = getString(13);
		interfaceVersion = body.getInt();
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		putString(out, accountName, 11);
		putString(out, password, 9);
		putString(out, systemType, 13);
		putInt(out, interfaceVersion);
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
