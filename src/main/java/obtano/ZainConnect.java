package obtano;

import com.fattahpour.uap.messages.HeaderDecode;
import com.fattahpour.uap.messages.UssdBegin;
import com.fattahpour.uap.messages.UssdContinue;
import com.fattahpour.uap.messages.UssdShake;
import com.fattahpour.uap.messages.UssdShakeResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import utils.MyLogger;
import utils.Props;
import utils.Utils;

/**
 * This class establishes a connection to Zain, manages sessions, and processes messages and shakes.
 * @see Props
 * @see Utils
 */
class ZainConnect {

	private MyLogger log;
	Props props;
	private volatile Socket socket;
	// 1 second
	int socketReachableTestTimeout = 1000;

	/**
	 * Replaces the socket that both the receive loop and the shake task use.
	 */
	public void updateSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Creates a connection to server
	 * @return a socket connection
	 */
	private Socket SocketConnect() {
		// Host and port are read again on every reconnect, so edits apply on the next attempt.
		String host = props.getAppConfiguration("ussd_host");
		int port = Integer.parseInt(props.getAppConfiguration("ussd_port"));
		boolean isSocketConnected = false;
		try {
			// Closes any previous socket first. Errors, including there being no socket yet, are
			// ignored.
			socket.close();
			socket = null;
		} catch (Exception ex) {

		}

		// Retries without limit, pausing ThreadSleep milliseconds between attempts. It leaves only
		// by returning a connected socket.
		while (!isSocketConnected) {
			try {
				socket = new Socket(host, port);
				socket.setKeepAlive(true);
				log.logThis("DEBUG", "I have obtained a socket connection");
				return socket;
			} catch (IOException ex) {
				log.logThis("ERROR", "Unable to open socket::" + ex.getMessage());
				log.logThis("DEBUG",
						"Unable to get a socket connection so sleep for " + props.getAppConfiguration("ThreadSleep")
								+ " Milliseconds before retrying");
				ThreadSleep();
			}
		}
		return socket;
	}

	private void ThreadSleep() {
		try {
			Thread.sleep(Long.parseLong(props.getAppConfiguration("ThreadSleep")));
		} catch (Exception ex) {
			log.logThis("ERROR", "Unable to sleep::" + ex.getMessage());
		}

	}
	/**
	 * A single background thread sends a shake every 5 seconds, first after 5 seconds. It uses the
	 * same socket the receive loop reads.
	 */
	private synchronized void StartShakeScheduledService() {
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		service.scheduleAtFixedRate(this::sendShake, 5, 5, TimeUnit.SECONDS);
	}


	/**
	 * Connects and binds to the Zain server, retrying until the bind succeeds.
	 *
	 * @return the bound socket
	 */
	private Socket bindToZain() {
		boolean bound = false;
		String name =props.getAppConfiguration("ussd_username");
		String password =props.getAppConfiguration("ussd_password");

		// Loops until a bind succeeds. Each attempt opens a fresh socket, and any failure waits
		// ThreadSleep milliseconds before retrying.
		while (!bound) {
			try {
				socket = SocketConnect();
				log.logThis("DEBUG", "Attempting to bind using creds:username:" + name + ":pass:####");
				try {
					bound = Utils.bind(socket, name, password, log);
				} catch (Exception ex) {
					log.logThis("ERROR", "Unable to bind::" + ex.getMessage());

				}
				if (bound) {
					log.logThis("INFO", "I am bound successfully to Zain");
					return socket;
				}

			} catch (Exception ex) {
				log.logThis("ERROR", "Unable to bind::" + ex.getMessage());
			}
			log.logThis("DEBUG",
					"Unable to bind successfully to Zain so sleep for " + props.getAppConfiguration("ThreadSleep")
							+ " Milliseconds before retrying");
			ThreadSleep();
		}
		return socket;
	}

	/**
	 * Constructs a ZainConnect instance and connects to Zain's server.
	 */
	public ZainConnect() {
		// Never returns. After binding and starting the shake task it polls the socket forever.
		int available;
		InputStream stream;
		byte buffer[] = null;
		int commandID = 0;
		// Props must exist before the logger and the bind, because both read settings.
		props = new Props();
		log = new MyLogger(props);
		socket = bindToZain();
		StartShakeScheduledService();
		while (true) {
			available = 0;
			try {
				stream = socket.getInputStream();
				// available() does not block, so with no data the loop goes straight round again.
				available = stream.available();
			} catch (IOException ex) {
				log.logThis("ERROR", "Exception " + ex.getMessage());
				try {
					// Any stream failure rebinds on a new socket and restarts the loop.
					socket = bindToZain();
				} catch (Exception e) {
				}
				continue;
			}
			if (available > 0) {
				try {
					// Reads one whole message. Any bytes after it stay for the next round of the loop.
					buffer = Utils.readMessage(stream);
					log.logThis("DEBUG",
							"USSDC Data length::" + buffer.length + "::Data::" + Arrays.toString(buffer));
					HeaderDecode headerdecode = new HeaderDecode(buffer);
					commandID = headerdecode.getCommandID().toInt();// The received buffer
								// is decoded to determine the command ID.
				} catch (IOException ex) {
					log.logThis("ERROR", "Exception " + ex.getMessage());
					socket = bindToZain();
					continue;
				}
				switch (commandID) {
					case 0x65:
						/**
						 * UssdBind Event
						 */
						log.logThis("DEBUG", "Recieved ussdBindCommand -- not implemented");
						break;
					case 0x66:
						/**
						 * UssdUnbind Event
						 */
						log.logThis("DEBUG", "Recieved ussdUnbindCommand -- not implemented");
						break;
					case 0x67:
						/**
						 * UssdBindResp Event
						 */
						log.logThis("DEBUG", "Recieved UssdBindResp -- not implemented");
						break;
					case 0x68:
						/**
						 * UssdUnBindResp Event
						 */
						log.logThis("DEBUG", "Recieved UssdUnBindResp -- not implemented");
						break;
					case 0x6F:

						/**
						 * UssdBegin Event
						 */
						UssdBegin ussdbegin = new UssdBegin(buffer);
						// A begin carries no user input, so the URL is called with an empty
						// message to fetch the first menu.
						log.logThis("DEBUG", "received ussd begin::" + ussdbegin.toString());
						/**
						 * Start menu doesn't require a reply so start process
						 */
						JSONObject ussdInterfaceResponse = Utils.callUrl(log,
								props.getAppConfiguration("ussd_interface_url"), ussdbegin.getMsIsdn(),
								ussdbegin.getServiceCode(), ussdbegin.getSenderCB(), "");
						log.logThis("INFO", "Call URL response::" + ussdInterfaceResponse.toString());
						// continue is stored as integer 0 or 1, so equals(0) chooses between
						// ending and continuing the session.
						if (ussdInterfaceResponse.get("continue").equals(0)) {
							Utils.UssdEnd(log, socket, ussdbegin.getMsIsdn(),
									ussdbegin.getServiceCode(),
									ussdbegin.getSenderCB(),
									ussdInterfaceResponse.get("message").toString());
						} else {
							Utils.UssdContinue(log, socket, ussdbegin.getMsIsdn(),
									ussdbegin.getServiceCode(),
									ussdbegin.getSenderCB(),
									ussdInterfaceResponse.get("message").toString());
						}
						break;

					case 0x70:
						/**
						 * UssdContinue Event
						 */
						UssdContinue ussdcontinue = new UssdContinue(buffer);
						// The user's input in this message is forwarded to the URL as %a.
						log.logThis("DEBUG", "received ussd continue::msisdn::"
								+ ussdcontinue.getMsIsdn() + ":senderCB:"
								+ ussdcontinue.getSenderCB() + ":serviceCode:"
								+ ussdcontinue.getServiceCode());
						/**
						 * UssdContinue response
						 */
						JSONObject ussdContinueResponse = Utils.callUrl(log,
								props.getAppConfiguration("ussd_interface_url"), ussdcontinue.getMsIsdn(),
								ussdcontinue.getServiceCode(), ussdcontinue.getSenderCB(),
								ussdcontinue.getUssdString());
						log.logThis("INFO", "Call URL response::" + ussdContinueResponse.toString());
						if (ussdContinueResponse.get("continue").equals(0)) {
							Utils.UssdEnd(log, socket, ussdcontinue.getMsIsdn(),
									ussdcontinue.getServiceCode(),
									ussdcontinue.getSenderCB(),
									ussdContinueResponse.get("message").toString());
						} else {
							Utils.UssdContinue(log, socket, ussdcontinue.getMsIsdn(),
									ussdcontinue.getServiceCode(),
									ussdcontinue.getSenderCB(),
									ussdContinueResponse.get("message").toString());
						}
						break;
					case 0x71:
						/**
						 * UssdEnd Event
						 */
						log.logThis("DEBUG", "Recieved UssdEnd -- not implemented");
						break;
					case 0x72:
						/**
						 * UssdAbort Event
						 */
						log.logThis("INFO", "Received abort command");
						break;
					case 0x74:
						/**
						 * UssdSwitch Event
						 */
						log.logThis("DEBUG", "Recieved ussd Switch -- not implemented");
						break;
					case 0x75:
						/**
						 * UssdChargeInd Event
						 */
						log.logThis("DEBUG", "Recieved UssdChargeInd -- not implemented");
						break;
					case 0x76:
						/**
						 * UssdChargeIndResp Event
						 */
						log.logThis("DEBUG", "Recieved UssdChargeIndResp -- not implemented");
						break;
					case 0x83:
						/**
						 * Shake Event -- Nothing to do here
						 */
						log.logThis("DEBUG", "Recieved UssdShake -- not implemented");
						break;
					case 0x84:
						/**
						 * ShakeResp Event -- a nonzero status is a failed shake, which is only logged
						 */
						UssdShakeResp shakeResp = new UssdShakeResp(buffer);
						int CommandStatus = shakeResp.getCommandStatus();
						if (CommandStatus != 0) {
							log.logThis("ERROR", "USSD Shake not successful::" + CommandStatus);
						}
						break;
					// Unknown commands are logged and otherwise ignored.
					default:
						log.logThis("ERROR", "Command ID::" + commandID + " not handled");
				}
			}

		}
	}

	/**
	 * Establishes a shake with the Zain server to maintain the connection.
	 */
	public void sendShake() {
		// A failure closes the socket this shake used, never a newer one from a rebind.
		Socket shakeSocket = socket;
		try {
			UssdShake shake = new UssdShake();
			OutputStream os = shakeSocket.getOutputStream();
			os.write(shake.encode());
			os.flush();
			// The receive loop reads the response, as the only reader of the socket.
		} catch (Exception ex) {
			// Any failure, also the null socket while the receive loop reconnects, is caught, so
			// that the schedule keeps running. Closing the socket makes the receive loop, its only
			// reader, rebind.
			log.logThis("ERROR", "Exception::" + ex.getMessage());
			try {
				shakeSocket.close();
			} catch (Exception e) {
			}
		}

	}
}
