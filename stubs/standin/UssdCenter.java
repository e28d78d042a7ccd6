/*
 * Stand-in for the mobile operator's USSD center, which can't be had here. It listens on localhost,
 * answers Bind, Shake and Unbind, and plays the subscribers from its standard input, a line each:
 * "MSISDN TEXT" dials the code TEXT when MSISDN has no open session, and replies TEXT in it
 * otherwise. It prints each Continue and End that comes back: MSISDN, CON or END, and the text.
 *
 * java -cp target/obtano.jar standin.UssdCenter PORT ACCOUNT PASSWORD
 */
package standin;

import com.fattahpour.uap.messages.HeaderDecode;
import com.fattahpour.uap.messages.UssdBegin;
import com.fattahpour.uap.messages.UssdBind;
import com.fattahpour.uap.messages.UssdBindResp;
import com.fattahpour.uap.messages.UssdContinue;
import com.fattahpour.uap.messages.UssdEnd;
import com.fattahpour.uap.messages.UssdMessage;
import com.fattahpour.uap.messages.UssdSession;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UssdCenter implements Closeable {

	private final ServerSocket server;
	private final String account;
	private final String password;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	// MSISDN to the SenderCB of its open session
	private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
	private int lastSession;
	private volatile OutputStream bound;
	private final Thread acceptor = new Thread(this::accept);
	/** Every line printed, in order. */
	public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

	public UssdCenter(int port, String account, String password) throws IOException {
		server = new ServerSocket();
		// The connector may still hold a link to the center that stopped on this port.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.account = account;
		this.password = password;
		acceptor.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				connections.add(socket);
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException ex) {
			// closed
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] frame = new byte[in.readInt()];
				ByteBuffer.wrap(frame).putInt(frame.length);
				in.readFully(frame, 4, frame.length - 4);
				switch (new HeaderDecode(frame).getCommandID().toInt()) {
					case 0x65:
						UssdBind bind = new UssdBind(frame);
						UssdBindResp bindResp = new UssdBindResp();
						boolean accepted = bind.getAccountName().equals(account) && bind.getPassword().equals(password);
						bindResp.setAccountName(accepted ? "ussdc" : bind.getAccountName());
						bindResp.setCommandStatus(accepted ? 0 : 1);
						write(out, bindResp);
						if (accepted) {
							bound = out;
						}
						break;
					case 0x66:
						write(out, new UssdMessage(0x68));
						break;
					case 0x83:
						write(out, new UssdMessage(0x84));
						break;
					case 0x70:
						print(new UssdContinue(frame), "CON");
						break;
					case 0x71:
						UssdEnd end = new UssdEnd(frame);
						sessions.remove(end.getMsIsdn());
						print(end, "END");
						break;
					default:
				}
			}
		} catch (IOException ex) {
			// the connection ended
		}
	}

	private void print(UssdSession message, String kind) {
		String line = (message.getMsIsdn() + " " + kind + " " + message.getUssdString()).strip();
		System.out.println(line);
		printed.add(line);
	}

	/** A subscriber's line: dials TEXT, or replies TEXT in MSISDN's open session. */
	public synchronized void dial(String msisdn, String text) throws IOException {
		Integer session = sessions.get(msisdn);
		UssdSession message = session == null ? new UssdBegin() : new UssdContinue();
		if (session == null) {
			session = ++lastSession;
			sessions.put(msisdn, session);
			message.setServiceCode(Integer.parseInt(text.replaceAll("\\D", "")));
		}
		message.setMsIsdn(msisdn);
		message.setSenderCB(session);
		message.setUssdString(text);
		send(message);
	}

	/** Sends message on the newest bound connection. */
	public void send(UssdMessage message) throws IOException {
		if (bound == null) {
			throw new IOException("No connector is bound");
		}
		write(bound, message);
	}

	private static void write(OutputStream out, UssdMessage message) throws IOException {
		synchronized (out) {
			out.write(message.encode());
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket socket : connections) {
			socket.close();
		}
		try {
			// The port is free once the accepting thread has left accept().
			acceptor.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException {
		UssdCenter center = new UssdCenter(Integer.parseInt(args[0]), args[1], args[2]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.strip().split("\\s+", 2);
			try {
				if (words.length < 2) {
					throw new IOException("Type: MSISDN TEXT");
				}
				center.dial(words[0], words[1]);
			} catch (IOException | NumberFormatException ex) {
				System.out.println(ex.getMessage());
			}
		}
	}
}
