package utils;

import com.fattahpour.uap.messages.CodeSchemes;
import com.fattahpour.uap.messages.UssdBind;
import com.fattahpour.uap.messages.UssdBindResp;
import com.fattahpour.uap.messages.UssdContinue;
import com.fattahpour.uap.messages.UssdEnd;
import com.fattahpour.uap.messages.UssdUnBind;
import com.fattahpour.uap.messages.UssdVersions;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Static helpers for the binary session protocol over a socket and for the HTTP call that supplies
 * menu text.
 */
public class Utils {

	/**
	 * Bind to the USSD center
	 *
	 * @param socket
	 * @param username
	 * @param password
	 * @return
	 */
	public static boolean bind(Socket socket, String username, String password, MyLogger log) {
		try {
			UssdBind bind = new UssdBind();
			bind.setAccountName(username); // Assigning account name to
											// UssdBind object
			bind.setPassword(password); // Assigning password to UssdBind object

			OutputStream os = socket.getOutputStream(); // Creating output
														// stream to send data
														// into the socket
			InputStream stream = socket.getInputStream();
			// Sends the bind, then reads one whole response.
			os.write(bind.encode());// The encoded data for the UssdBind object
									// is written to the stream.
			os.flush(); // method ensures that any buffered data is actually
						// written out
			byte[] buffer = readMessage(stream);
			UssdBindResp bindResp = new UssdBindResp(buffer);
			// Success is judged only by the returned account name being "ussdc". Anything else is
			// logged and reported as false.
			if (bindResp.getAccountName().equals("ussdc") == false) {
				log.logThis("INFO", "Bind not successful::" + bindResp.getAccountName());
				return false;
			} else {
				log.logThis("INFO", "Bind successful");
				return true;
			}
		} catch (IOException ex) {
			log.logThis("ERROR", "Exception::" + ex.getMessage());
			return false;
		}
	}

	/**
	 * Reads one whole message, whose first 4 bytes give its length, and leaves any bytes after it
	 * in the stream. A stream that ends before the message is whole throws EOFException.
	 */
	public static byte[] readMessage(InputStream stream) throws IOException {
		DataInputStream data = new DataInputStream(stream);
		byte[] buffer = new byte[data.readInt()];
		ByteBuffer.wrap(buffer).putInt(buffer.length);
		data.readFully(buffer, 4, buffer.length - 4);
		return buffer;
	}

	/**
	 * @param log
	 * @param uri
	 * @param msisdn
	 * @param shortcode
	 * @param sessionID
	 * @param message
	 * @return
	 */
	public static JSONObject callUrl(MyLogger log, String uri, String msisdn, int shortcode, int sessionID,
			String message) {
		if (message == null) {
			message = "";
		}
		if (msisdn == null) {
			msisdn = "";
		}
		// "continue" starts at 0, so any failure below makes the caller end the session.
		JSONObject _response = new JSONObject();
		_response.put("continue", 0);

		String body = "";
		HttpURLConnection hsurl = null;
		try {
			uri = uri.replace("%p", msisdn);
			uri = uri.replace("%P", URLEncoder.encode("*544#", "UTF-8"));
			uri = uri.replace("%I", "" + sessionID);
			uri = uri.replace("%i", "ZAIN_SS");
			uri = uri.replace("%a", URLEncoder.encode(message, "UTF-8"));
			// Masks the message text, as it stands encoded in the URL, in the logged copy only. The
			// request itself uses uri.
			String loggedUri = message.isEmpty() ? uri : uri.replace(URLEncoder.encode(message, "UTF-8"), "####");
			log.logThis("DEBUG", "URL::" + loggedUri);
			URL url = new URL(uri);
			hsurl = (HttpURLConnection) url.openConnection();
			hsurl.setConnectTimeout(10000);// expect to connect within 10
											// seconds
			hsurl.setReadTimeout(30000);// expect to read within 30
										// seconds
			hsurl.setRequestProperty("Content-type", "application/text");
			hsurl.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(hsurl.getInputStream()));
			String inputLine;
			int httpResponse = hsurl.getResponseCode();
			// Only a 200 body is read, and each line gains a trailing newline.
			if (httpResponse == HttpURLConnection.HTTP_OK) {
				while ((inputLine = in.readLine()) != null) {
					body = body + inputLine.replace("/\n", "\n") + "\n";
				}
			} else {
				log.logThis("INFO", " : STATUS CODE: "
						+ httpResponse + " on url call " + uri);
			}
			in.close();
			log.logThis("INFO",
					" : Returned http response code  = " + httpResponse + "::String::" + body);
			// A leading "CON " marks a menu that expects input. Both "CON " and "END " are
			// stripped. For example, the body "CON Pick 1" gives continue 1 and message "Pick
			// 1\n".
			if (body.startsWith("CON ")) {
				_response.put("continue", 1);
				body = body.substring(4);
			} else if (body.startsWith("END ")) {
				body = body.substring(4);
			}
		} catch (IOException ex) {
			log.logThis("ERROR", "Exception::" + ex.getMessage());
			// Closes the connection, and with it the reader, that a failure left open.
			if (hsurl != null) {
				hsurl.disconnect();
			}
		}
		_response.put("message", body);
		return _response;
	}

	public static void UssdEnd(MyLogger log, Socket socket, String msisdn, int serviceCode, int SenderCB, String message) {
		try {
			UssdEnd ussdend = new UssdEnd();
			log.logThis("DEBUG", "got::msisdn:" + msisdn
					+ ":serviceCode:" + serviceCode + ":SenderCB:" + SenderCB + ":message:" + message);
			ussdend.setMsIsdn(msisdn);
			// Both CB fields carry the incoming SenderCB, the same value callUrl received as the
			// session id.
			ussdend.setSenderCB(SenderCB);
			ussdend.setReceiverCB(SenderCB);
			ussdend.setUssdString(message);
			ussdend.setServiceCode(serviceCode);
			ussdend.setUssdVersion(UssdVersions.PHASEII);
			ussdend.setCodeScheme(CodeSchemes.eightDigit);

			OutputStream os = socket.getOutputStream();
			byte[] payload = ussdend.encode();
			os.write(payload);
			os.flush();
			log.logThis("DEBUG", "Sent ussdEnd data of length : " + payload.length);
		} catch (IOException ex) {
			log.logThis("ERROR", "Exception " + ex.getMessage());
		}
	}

	public static void UssdContinue(MyLogger log, Socket socket, String msisdn, int serviceCode, int SenderCB, String message) {
		try {
			UssdContinue ussdcontinue = new UssdContinue();
			log.logThis("DEBUG", "got::msisdn:" + msisdn
					+ ":serviceCode:" + serviceCode + ":SenderCB:" + SenderCB + ":message:" + message);
			ussdcontinue.setMsIsdn(msisdn);
			ussdcontinue.setSenderCB(SenderCB);
			ussdcontinue.setReceiverCB(SenderCB);
			ussdcontinue.setUssdString(message);
			ussdcontinue.setServiceCode(serviceCode);
			ussdcontinue.setUssdVersion(UssdVersions.PHASEII);
			ussdcontinue.setCodeScheme(CodeSchemes.eightDigit);

			OutputStream os = socket.getOutputStream();
			byte[] payload = ussdcontinue.encode();
			os.write(payload);
			os.flush();
			log.logThis("DEBUG", "Sent ussdContinue data of length : " + payload.length);
		} catch (IOException ex) {
			log.logThis("ERROR", "Exception " + ex.getMessage());
		}

	}

	/**
	 * UnBind from the USSD center
	 *
	 * @param socket
	 * @param username
	 * @param password
	 * @return
	 */
	public static boolean unBind(Socket socket, String username, String password, MyLogger log) {
		try {
			UssdUnBind unbind = new UssdUnBind();
			byte buffer[] = null;
			OutputStream os = socket.getOutputStream();
			InputStream stream = socket.getInputStream();
			os.write(unbind.encode());
			os.flush();
			buffer = new byte[1000];
			stream.read(buffer);
		} catch (IOException ex) {
			log.logThis("ERROR", "Exception::" + ex.getMessage());
		}
		// Returns true whatever happened. Errors are only logged.
		return true;
	}

}
