/*
 * Each test runs obtano.ObtaNo as a separate JVM in a temporary folder, with the shipped
 * conf/settings.conf rewritten so that ussd_port and the menu URL point at free local ports and
 * ThreadSleep drops from 5000 to 500. UssdCenter listens on centerPort and MenuApp serves HTTP on
 * menuPort. Tests play subscribers through UssdCenter.dial and read the replies from its printed
 * queue. Since the program runs on its own, checks poll obtano-info.log until a text appears often
 * enough. After each test, stop() kills the process and closes both servers.
 */
package obtano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fattahpour.uap.messages.UssdBegin;
import com.fattahpour.uap.messages.UssdBindResp;
import com.fattahpour.uap.messages.UssdContinue;
import com.fattahpour.uap.messages.UssdMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MenuApp;
import standin.UssdCenter;
import utils.Utils;

/**
 * Runs the program as its own process, in a temporary folder with its own settings, against the
 * stand-ins of stubs/standin.
 */
class ObtaNoTest {

    @TempDir
    Path dir;
    /**
     * JUnit makes a new instance for each test, so each test gets its own pair of ports; freePort
     * closes its probe socket, which leaves the port free for UssdCenter or the program to bind.
     */
    int centerPort = freePort();
    int menuPort = freePort();
    /**
     * The logged start of a ShakeResp: CommandLength 20 for a header with no body, then CommandID
     * 0x84, whose low byte is -124 as a signed byte.
     */
    static final String SHAKE_RESP = "Data::[0, 0, 0, 20, 0, 0, 0, -124";
    UssdCenter center;
    HttpServer menu;
    Process program;

    /**
     * Each check is needed because some tests never start the program, the center or the menu.
     */
    @AfterEach
    void stop() throws IOException {
        if (program != null) {
            program.destroyForcibly();
        }
        if (center != null) {
            center.close();
        }
        if (menu != null) {
            menu.stop(0);
        }
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Starts the program on the shipped settings; each change is a regex on a line and its replacement. */
    Process start(String... changes) throws IOException {
        // Each replace needs its exact text in the shipped file; if the text is absent, the
        // setting stays unchanged and nothing reports it.
        String settings = Files.readString(Path.of("conf/settings.conf"))
                .replace("ussd_port=9000", "ussd_port=" + centerPort)
                .replace("localhost:8080", "localhost:" + menuPort)
                .replace("ThreadSleep=5000", "ThreadSleep=500");
        // Changes come in pairs, so an odd count throws ArrayIndexOutOfBoundsException. (?m)
        // anchors each pattern to one whole line, an empty replacement removes the key, and $1 and
        // $2 in a replacement reuse the pattern's groups.
        for (int i = 0; i < changes.length; i += 2) {
            settings = settings.replaceAll("(?m)^" + changes[i] + "$", changes[i + 1]);
        }
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/settings.conf"), settings);
        // The program runs on this JVM's java with the test class path, inside dir, so its
        // relative settings path and log files resolve there; stdout and stderr are merged into
        // out.txt.
        program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "obtano.ObtaNo")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        return program;
    }

    String log(String file) throws IOException {
        Path path = dir.resolve(file);
        // A log that doesn't exist yet counts as empty, so polling can start before the program
        // writes anything.
        return Files.exists(path) ? Files.readString(path) : "";
    }

    int count(String text) throws IOException {
        // Pattern.quote keeps the "[" in SHAKE_RESP literal, and limit -1 keeps trailing empty
        // pieces: "aXbX" split on X gives a, b and "", so the count is 2.
        return log("obtano-info.log").split(Pattern.quote(text), -1).length - 1;
    }

    /** Waits until the info log holds text count times. */
    void awaitLog(String text, int count) throws Exception {
        // Polls for at most 400 × 50 ms, about 20 seconds.
        for (int i = 0; i < 400 && count(text) < count; i++) {
            Thread.sleep(50);
        }
        assertTrue(count(text) >= count, "log lacks " + text);
    }

    void awaitBound(int count) throws Exception {
        awaitLog("I am bound successfully to Zain", count);
    }

    /** Starts both stand-ins, then the program, and waits until it is bound. */
    void startBound(String... changes) throws Exception {
        center = new UssdCenter(centerPort, "obtano", "secret");
        menu = MenuApp.start(menuPort);
        start(changes);
        // Dialing needs a bound connector, because UssdCenter.send throws when none is bound.
        awaitBound(1);
    }

    /** The subscriber sends text, and the center prints what comes back. */
    void assertAnswer(String msisdn, String text, String expected) throws Exception {
        center.dial(msisdn, text);
        // poll returns null after 10 seconds, so a missing reply fails as null against expected.
        assertEquals(expected, center.printed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void missingOrEmptySettingStopsNamingTheKey() throws Exception {
        // The first pair deletes the ussd_port line entirely, and the second keeps ussd_username
        // with an empty value. Each key is the pattern's text before '=', so "ussd_port=.*" gives
        // ussd_port.
        for (String[] change : new String[][]{{"ussd_port=.*", ""}, {"ussd_username=.*", "ussd_username="}}) {
            // waitFor returns false if the program is still running after 20 seconds.
            assertTrue(start(change).waitFor(20, TimeUnit.SECONDS));
            assertEquals(1, program.exitValue());
            String key = change[0].substring(0, change[0].indexOf('='));
            assertTrue(log("out.txt").contains("Please define " + key + " in conf/settings.conf"), log("out.txt"));
        }
    }

    @Test
    void retriesWithoutCenterAndLogsEachLevelToItsFiles() throws Exception {
        // Nothing listens on centerPort, so every connect is refused; waiting for two refusals
        // shows that the program retries.
        start();
        awaitLog("Unable to open socket::Connection refused", 2);
        assertTrue(log("obtano-info.log").contains("DEBUG ZainConnect.SocketConnect():"));
        String errors = log("obtano-error.log");
        assertTrue(errors.contains("ERROR ZainConnect.SocketConnect():"));
        assertFalse(errors.contains("DEBUG"));
        assertFalse(Files.exists(dir.resolve("obtano-fatal.log")));
    }

    @Test
    void wrongPasswordIsRefusedAndRetried() throws Exception {
        // The password "other" makes UssdCenter answer the Bind with status 1.
        center = new UssdCenter(centerPort, "obtano", "other");
        start();
        awaitLog("Bind not successful::obtano", 2);
        assertFalse(log("obtano-info.log").contains("I am bound"));
    }

    @Test
    void dialsRepliesAndOtherCommandsAcrossShakes() throws Exception {
        startBound();
        // Session 1, because the counter of a new UssdCenter starts at 0.
        assertAnswer("2547001", "*544#", "2547001 CON Welcome 2547001, session 1. Send any text, or 0 to leave");
        assertAnswer("2547001", "hello", "2547001 CON You sent: hello");
        // two shakes answered, then the session goes on
        awaitLog(SHAKE_RESP, 2);
        // The session is still open after the shakes, so "0" reaches the menu, which ends it.
        assertAnswer("2547001", "0", "2547001 END Goodbye 2547001");
        // messages that arrive together are each answered
        for (String msisdn : new String[]{"2547002", "2547003", "2547004"}) {
            center.dial(msisdn, "*544#");
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(center.printed.poll(10, TimeUnit.SECONDS).contains(" CON Welcome "));
        }
        // 0x72 goes out as a bare header and is expected to be logged as an abort; 0x99 is 153,
        // matching "Command ID::153".
        center.send(new UssdMessage(0x72));
        center.send(new UssdMessage(0x99));
        awaitLog("Received abort command", 1);
        awaitLog("Command ID::153 not handled", 1);
        assertFalse(log("obtano-error.log").contains("abort"));
        assertTrue(log("obtano-error.log").contains("Command ID::153"));
        assertFalse(log("obtano-error.log").contains("Exception"));
    }

    @Test
    void messageSplitAcrossWritesIsReadWhole() throws Exception {
        menu = MenuApp.start(menuPort);
        // This test plays the center on a raw socket, so it can control how the bytes arrive.
        try (ServerSocket server = new ServerSocket(centerPort)) {
            start();
            Socket socket = server.accept();
            Utils.readMessage(socket.getInputStream());
            // The reply keeps command status 0, so the bind is accepted without the account being
            // checked.
            UssdBindResp bindResp = new UssdBindResp();
            bindResp.setAccountName("ussdc");
            socket.getOutputStream().write(bindResp.encode());
            UssdBegin begin = new UssdBegin();
            begin.setMsIsdn("2547001");
            byte[] bytes = begin.encode();
            // The first write holds only half of CommandLength, so the program has to wait for the
            // rest of the frame before it can decode it.
            socket.getOutputStream().write(bytes, 0, 2);
            Thread.sleep(300);
            socket.getOutputStream().write(bytes, 2, bytes.length - 2);
            assertTrue(new UssdContinue(Utils.readMessage(socket.getInputStream())).getUssdString().startsWith("Welcome 2547001"));
        }
    }

    @Test
    void failedMenuEndsTheSession() throws Exception {
        // Only "/ussd" becomes "/missing", so MenuApp answers 404 and the End that comes back
        // carries no text.
        startBound("ussd_interface_url=(.*)/ussd(.*)", "ussd_interface_url=$1/missing$2");
        assertAnswer("2547001", "*544#", "2547001 END");
        assertTrue(log("obtano-error.log").contains("ERROR Utils.callUrl():"));
    }

    @Test
    void bindsAgainWhenTheCenterRestarts() throws Exception {
        startBound();
        center.close();
        // a shake fails on the lost link, and another while the connector retries
        awaitLog("ZainConnect.sendShake():", 2);
        // UssdCenter sets reuseAddress, so it can bind to the port again while the old link is
        // closing.
        center = new UssdCenter(centerPort, "obtano", "secret");
        awaitBound(2);
        // The shakes already counted set the baseline, so one more ShakeResp shows that shakes go
        // on over the new link.
        int shakes = count(SHAKE_RESP);
        assertAnswer("2547001", "*544#", "2547001 CON Welcome 2547001, session 1. Send any text, or 0 to leave");
        awaitLog(SHAKE_RESP, shakes + 1);
    }

    @Test
    void unBindIsAnswered() throws Exception {
        center = new UssdCenter(centerPort, "obtano", "secret");
        try (Socket socket = new Socket("localhost", centerPort)) {
            // This fails if unBind blocks for more than 5 seconds. UssdCenter answers an UnBind
            // (0x66) with 0x68.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Utils.unBind(socket, "obtano", "secret", null)));
        }
    }
}
