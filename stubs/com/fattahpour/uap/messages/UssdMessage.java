/*
 * Replacement, written for this project, for the message classes of the USSD center's binary
 * session protocol, whose library no registry here serves. This class is the 20-byte header that
 * every message starts with: CommandLength, CommandID, CommandStatus, SenderCB, ReceiverCB, each a
 * 4-byte big-endian integer. Alone it is a message of the header only, such as an Abort.
 */
package com.fattahpour.uap.messages;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UssdMessage {

	protected final int commandID;
	private int commandStatus;
	private int senderCB;
	private int receiverCB;
	/** On a decoded message, the bytes after the header, up to CommandLength. */
	protected final ByteBuffer body;

	public UssdMessage(int commandID) {
		this.commandID = commandID;
		body = null;
	}

	/** Decodes the message at the start of data, which may be longer than the message. */
	public UssdMessage(byte[] data) {
		body = ByteBuffer.wrap(data, 0, ByteBuffer.wrap(data).getInt());
		body.position(4);
		commandID = body.getInt();
		commandStatus = body.getInt();
		senderCB = body.getInt();
		receiverCB = body.getInt();
	}

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putInt(out, 0);
		putInt(out, commandID);
		putInt(out, commandStatus);
		putInt(out, senderCB);
		putInt(out, receiverCB);
		encodeBody(out);
		byte[] data = out.toByteArray();
		ByteBuffer.wrap(data).putInt(data.length);
		return data;
	}

	protected void encodeBody(ByteArrayOutputStream out) {
	}

	protected static void putInt(ByteArrayOutputStream out, int value) {
		out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
	}

	/** Writes value as ASCII, padded with zero bytes (or cut) to size. */
	protected static void putString(ByteArrayOutputStream out, String value, int size) {
		out.writeBytes(Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), size));
	}

	/** Reads a field of size bytes from the body, without its zero padding. */
	protected String getString(int size) {
		byte[] field = new byte[size];
		body.get(field);
		String value = new String(field, StandardCharsets.US_ASCII);
		return value.indexOf('\0') < 0 ? value : value.substring(0, value.indexOf('\0'));
	}

	public int getCommandStatus() {
		return commandStatus;
	}

	public void setCommandStatus(int commandStatus) {
		this.commandStatus = commandStatus;
	}

	public int getSenderCB() {
		return senderCB;
	}

	public void setSenderCB(int senderCB) {
		this.senderCB = senderCB;
	}

	public void setReceiverCB(int receiverCB) {
		this.receiverCB = receiverCB;
	}
}
