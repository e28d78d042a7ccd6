/*
 * Replacement for the USSD center protocol library (see UssdMessage): the body that Begin,
 * Continue and End share. UssdVersion 1 byte, UssdOpType 1, MsIsdn 21, ServiceCode 4,
 * CodeScheme 1, then the UssdString, in UTF-8, up to CommandLength.
 */
package com.fattahpour.uap.messages;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class UssdSession extends UssdMessage {

	private byte ussdVersion;
	private byte ussdOpType;
	private String msIsdn = "";
	private int serviceCode;
	private byte codeScheme;
	private String ussdString = "";

	protected UssdSession(int commandID) {
		super(commandID);
	}

	protected UssdSession(byte[] data) {
		super(data);
		ussdVersion = body.get();
		ussdOpType = body.get();
		msIsdn = getString(21);
		serviceCode = body.getInt();
		codeScheme = body.get();
		byte[] text = new byte[body.remaining()];
		body.get(text);
		ussdString = new String(text, StandardCharsets.UTF_8);
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		out.write(ussdVersion);
		out.write(ussdOpType);
		putString(out, msIsdn, 21);
		putInt(out, serviceCode);
		out.write(codeScheme);
		out.writeBytes(ussdString.getBytes(StandardCharsets.UTF_8));
	}

	public String getMsIsdn() {
		return msIsdn;
	}

	public void setMsIsdn(String msIsdn) {
		this.msIsdn = msIsdn;
	}

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getUssdString() {
		return ussdString;
	}

	public void setUssdString(String ussdString) {
		this.ussdString = ussdString;
	}

	public void setUssdVersion(UssdVersions ussdVersion) {
		this.ussdVersion = ussdVersion.value;
	}

	public void setCodeScheme(CodeSchemes codeScheme) {
		this.codeScheme = codeScheme.value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[msIsdn=" + msIsdn + ", serviceCode=" + serviceCode + ", senderCB="
				+ getSenderCB() + ", ussdString=" + ussdString + "]";
	}
}
