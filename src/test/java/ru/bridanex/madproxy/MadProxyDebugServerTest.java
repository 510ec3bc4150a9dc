/*
 * Runs MadProxyDebugServer on loopback and checks its three outputs. The TCP log port greets each
 * client with a handshake line, replays lines logged before it connected, then streams new ones.
 * The UDP discovery port answers a discovery request with that same handshake. The log file in the
 * external files dir rotates once it passes 2 MiB and receives uncaught-exception lines through
 * the default handler. All lines are produced with MadProxyActivity.reportLog, the same path the
 * app uses.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MadProxyDebugServerTest {
    /**
     * Only the fixed prefix is compared, because the address list after it depends on the host
     * machine.
     */
    private static final String HANDSHAKE = "MADPROXY_DEBUG|1|57321|robolectric|sdk=35|ru.bridanex.madproxy|addresses=";

    /**
     * Skips lines until one contains text and returns null at end of stream; a silent server ends
     * the wait with the socket's 10 s read timeout.
     */
    private static String readUntil(BufferedReader reader, String text) throws Exception {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    /**
     * The server may not be listening yet right after start, so a refused connection is retried
     * every 50 ms, 101 attempts in all, before the last refusal is rethrown.
     */
    private static Socket connect() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), MadProxyDebugServer.LOG_PORT);
                socket.setSoTimeout(10_000);
                return socket;
            } catch (java.net.ConnectException refused) {
                if (attempt == 100) {
                    throw refused;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void lanCollectorHandshakesReplaysStreamsAndAnswersDiscovery() throws Exception {
        new AndroidHost();
        MadProxyDebugServer.start(AndroidHost.context());
        MadProxyActivity.reportLog("TEST", "before the client");
        try (Socket socket = connect()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertTrue(reader.readLine().startsWith(HANDSHAKE));
            // Replayed lines carry a yyyy-MM-dd HH:mm:ss.SSS timestamp prefix.
            assertTrue(readUntil(reader, "[TEST] before the client").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*"));
            // The newline inside the message must arrive as a space, keeping each entry on one
            // line.
            MadProxyActivity.reportLog("TEST", "live\nline");
            assertTrue(readUntil(reader, "[TEST] live line") != null);
        }
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(200);
            byte[] request = "MADPROXY_DISCOVER\n".getBytes(StandardCharsets.UTF_8);
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            // The buffer holds 512 bytes, and its length only drops when a shorter reply lands, so
            // the loop resends until one arrives; each timeout costs 200 ms, and more than 50 of
            // them fail the test.
            for (int attempt = 0; answer.getLength() == 512; attempt++) {
                udp.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), MadProxyDebugServer.DISCOVERY_PORT));
                try {
                    udp.receive(answer);
                } catch (SocketTimeoutException timeout) {
                    assertTrue(attempt < 50);
                }
            }
            assertTrue(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).startsWith(HANDSHAKE));
        }
    }

    @Test
    public void logFileRotatesOncePastTwoMebibytesAndTakesCrashLines() throws Exception {
        new AndroidHost();
        MadProxyDebugServer.start(AndroidHost.context());
        File log = new File(AndroidHost.context().getExternalFilesDir(null), "madproxy.log");
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            // Appending 2 MiB plus one byte pushes the file past the limit, so the next logged
            // line triggers rotation.
            out.write(new byte[2 * 1024 * 1024 + 1]);
        }
        MadProxyActivity.reportLog("TEST", "after rotation");
        // After rotation the live file holds only new lines, far below 1 MiB, and the old content
        // sits in madproxy.log.1, checked to within 1 KiB.
        assertTrue(AndroidHost.await(() -> log.length() > 0 && log.length() < 1024 * 1024));
        assertTrue(AndroidHost.await(() -> new String(readAll(log), StandardCharsets.UTF_8).contains("[TEST] after rotation")));
        assertEquals(2 * 1024 * 1024 + 1, new File(log.getPath() + ".1").length(), 1024);

        // Calling the default handler directly simulates a crash without killing the test thread;
        // no await follows, so the line must already be written when the handler returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(new String(readAll(log), StandardCharsets.UTF_8)
                .contains("[JAVA-CRASH] Uncaught exception on " + Thread.currentThread().getName() + ": java.lang.IllegalStateException: boom"));
    }

    /**
     * A missing file reads as empty, so await keeps polling instead of failing.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException missing) {
            return new byte[0];
        }
    }
}
