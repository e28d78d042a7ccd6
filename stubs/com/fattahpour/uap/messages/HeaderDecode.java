/*
 * Replacement for the USSD center protocol library (see UssdMessage): reads the header of any
 * message, known to the protocol or not.
 */
package com.fattahpour.uap.messages;

public class HeaderDecode extends UssdMessage {

	public HeaderDecode(byte[] data) {
		super(data);
	}

	public CommandID getCommandID() {
		return new CommandID(commandID);
	}

	public static class CommandID {

		private final int id;

		CommandID(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}
	}
}
