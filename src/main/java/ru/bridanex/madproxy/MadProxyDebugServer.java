/*
 * Collects app log messages and Java crash reports and fans them out to an in-memory history, a
 * rotating file in app storage and any TCP clients on the local network. Callers hand events to
 * publish, which queues them without waiting, and one writer thread drains the queue, formats each
 * event as a single line and passes it to emitLine. start must run first, because publish discards
 * everything until it has. In debuggable builds a TCP thread replays the history to each new
 * client before live lines reach it, and a UDP thread answers discovery requests with a handshake
 * describing the device. RING, ringChars and the client snapshot are kept consistent under
 * RING_LOCK between the writer and TCP threads.
 */
package ru.bridanex.madproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class MadProxyDebugServer {
    /**
     * TCP port that clients connect to for the stream; also advertised in the handshake.
     */
    static final int LOG_PORT = 57321;
    /**
     * UDP port on which discovery requests are answered.
     */
    static final int DISCOVERY_PORT = 57320;

    private static final String TAG = "madProxy/DEBUG-LAN";
    private static final String DISCOVERY_REQUEST = "MADPROXY_DISCOVER";
    /**
     * Works together with RING_CHARS: the oldest history line is evicted while either bound is
     * exceeded.
     */
    private static final int RING_LINES = 2000;
    private static final int RING_CHARS = 512 * 1024;
    private static final int QUEUE_CAPACITY = 4096;
    /**
     * That is 2 MiB, compared with the file's length on disk, which does not include writer output
     * that has not yet been flushed.
     */
    private static final long LOG_FILE_LIMIT = 2L * 1024L * 1024L;
    /**
     * Set once by start; it keeps threads from starting twice and gates publish.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    private static final ArrayBlockingQueue<Event> QUEUE = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Events discarded since the writer last reported; writerLoop clears it with getAndSet.
     */
    private static final AtomicInteger DROPPED = new AtomicInteger();
    private static final Object RING_LOCK = new Object();
    private static final ArrayDeque<String> RING = new ArrayDeque<>();
    private static final CopyOnWriteArrayList<Client> CLIENTS = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the background threads read it; logFile and handshake depend on it being
     * set.
     */
    private static volatile Context appContext;
    /**
     * Sum of the lengths of the strings in RING; only read or changed under RING_LOCK.
     */
    private static int ringChars;

    private MadProxyDebugServer() {
    }

    static void start(Context context) {
        if (context == null) {
            return;
        }
        // Stored before the started check, so repeated calls refresh the context without starting
        // anything again.
        Context application = appContext = context.getApplicationContext();
        // Only the first non-null call gets past here, so the handler and threads are installed
        // once.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        installCrashLogger();
        startThread("madproxy-log-writer", MadProxyDebugServer::writerLoop);
        // The LAN collectors are only exposed in debuggable builds.
        ApplicationInfo info = application.getApplicationInfo();
        boolean debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            return;
        }
        startThread("madproxy-log-tcp", MadProxyDebugServer::tcpLoop);
        startThread("madproxy-log-discovery", MadProxyDebugServer::discoveryLoop);
        publish("DEBUG-LAN", "Debug collector started at " + localAddresses() + ":" + LOG_PORT);
    }

    /**
     * Returns without blocking, since offer and poll never wait. Events published before start are
     * dropped, not buffered. A null source becomes "ANDROID" and a null message an empty string.
     */
    static void publish(String source, String message) {
        if (!STARTED.get()) {
            return;
        }
        Event event = new Event(
                System.currentTimeMillis(),
                source == null ? "ANDROID" : source,
                message == null ? "" : message);
        // When full, drop the oldest event and count it.
        if (!QUEUE.offer(event)) {
            QUEUE.poll();
            DROPPED.incrementAndGet();
            // Retries after freeing one slot; the result of this offer is not checked.
            QUEUE.offer(event);
        }
    }

    /**
     * Joins the IPv4 addresses of interfaces that are up and not loopback with commas. An
     * exception keeps whatever was collected so far, and an empty result gives "unknown".
     */
    static String localAddresses() {
        ArrayList<String> values = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface network : Collections.list(interfaces)) {
                    if (!network.isUp() || network.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            values.add(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return values.isEmpty() ? "unknown" : String.join(",", values);
    }

    /**
     * Sole consumer of QUEUE. It waits up to one second for an event and flushes on timeout, so
     * buffered lines reach disk during quiet periods. It then drains the whole backlog without
     * waiting and flushes once per batch. An interrupt restores the flag and exits, any other
     * throwable is logged and ends the thread, and the file is closed in both cases.
     */
    private static void writerLoop() {
        BufferedWriter file = null;
        try {
            file = openLogWriter();
            while (true) {
                Event event = QUEUE.poll(1, TimeUnit.SECONDS);
                if (event == null) {
                    if (file != null) {
                        file.flush();
                    }
                    continue;
                }
                // Reads and clears in one step, so drops counted while this batch is written are
                // reported before the next batch. For example, three drops produce one "Dropped 3
                // log lines" line ahead of the event.
                int dropped = DROPPED.getAndSet(0);
                if (dropped > 0) {
                    // Reassigned because emitLine may reopen, rotate or null the writer.
                    file = emitLine(formatLine(System.currentTimeMillis(), "DEBUG-LAN",
                            "Dropped " + dropped + " log lines because the queue was full."), file);
                }
                file = emitLine(formatLine(event.time, event.source, event.message), file);
                for (Event next = QUEUE.poll(); next != null; next = QUEUE.poll()) {
                    file = emitLine(formatLine(next.time, next.source, next.message), file);
                }
                if (file != null) {
                    file.flush();
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Throwable error) {
            Log.e(TAG, "Log writer stopped", error);
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * Returns the writer the caller must use next, which may be a new one or null after a failure.
     */
    private static BufferedWriter emitLine(String line, BufferedWriter file) {
        ArrayList<Client> targets;
        synchronized (RING_LOCK) {
            RING.addLast(line);
            ringChars += line.length();
            // A line longer than RING_CHARS empties the ring, including itself, because the loop
            // runs until ringChars drops back to zero.
            while (RING.size() > RING_LINES || ringChars > RING_CHARS) {
                String removed = RING.removeFirst();
                ringChars -= removed.length();
            }
            // The clients are taken with the line, so one that tcpLoop registers under RING_LOCK
            // gets each line once, by replay or live.
            targets = new ArrayList<>(CLIENTS);
        }
        // Sends happen outside RING_LOCK.
        for (Client client : targets) {
            // A failed send has already marked the client closed, so it is removed and its socket
            // closed.
            if (!client.send(line)) {
                CLIENTS.remove(client);
                client.close();
            }
        }
        try {
            // A null writer left by an earlier failure is reopened on every line, and reopening
            // also rotates the file once it is over the limit.
            if (file == null || logFile().length() > LOG_FILE_LIMIT) {
                closeQuietly(file);
                file = openLogWriter();
            }
            if (file != null) {
                file.write(line);
                file.newLine();
            }
        } catch (IOException error) {
            Log.e(TAG, "Cannot persist debug log", error);
            closeQuietly(file);
            file = null;
        }
        return file;
    }

    /**
     * Accepts one client at a time on this thread. Each client gets the handshake, then the
     * history, then live lines. Replay holds RING_LOCK, so emitLine waits while a slow client is
     * replayed. Any throwable ends the loop and closes the server socket, and nothing restarts it.
     */
    private static void tcpLoop() {
        try (ServerSocket server = new ServerSocket(LOG_PORT)) {
            server.setReuseAddress(true);
            Log.i(TAG, "TCP collector listening on " + LOG_PORT);
            while (true) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Client client = new Client(socket);
                // The result is ignored; if the send fails the client is marked closed, and the
                // isOpen check below discards it.
                client.send(handshake());
                // Replay the buffered history to the new client and register it under the same lock.
                synchronized (RING_LOCK) {
                    for (String line : RING) {
                        // Replay stops at the first failed write.
                        if (!client.send(line)) {
                            break;
                        }
                    }
                    if (client.isOpen()) {
                        CLIENTS.add(client);
                    } else {
                        client.close();
                    }
                }
            }
        } catch (Throwable error) {
            Log.e(TAG, "TCP collector stopped", error);
        }
    }

    /**
     * Payloads longer than the 512-byte buffer are truncated. The trimmed text must equal
     * DISCOVERY_REQUEST exactly, and the handshake goes back to the sender's address and port.
     * Anything else is ignored without a reply.
     */
    private static void discoveryLoop() {
        byte[] buffer = new byte[512];
        try (DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT)) {
            socket.setBroadcast(true);
            Log.i(TAG, "UDP discovery listening on " + DISCOVERY_PORT);
            while (true) {
                // A new packet is made on each pass because receive shrinks the packet's length to
                // the size of the last datagram.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8).trim();
                if (!DISCOVERY_REQUEST.equals(message)) {
                    continue;
                }
                byte[] answer = handshake().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
            }
        } catch (Throwable error) {
            Log.e(TAG, "UDP discovery stopped", error);
        }
    }

    /**
     * Pipe-separated fields: tag, protocol number 1, TCP port, device model, "sdk=" level, package
     * name and "addresses=" list.
     */
    private static String handshake() {
        String application = appContext == null ? "unknown" : appContext.getPackageName();
        return "MADPROXY_DEBUG|1|" + LOG_PORT + "|"
                + sanitize(Build.MODEL) + "|sdk=" + Build.VERSION.SDK_INT
                + "|" + application + "|addresses=" + localAddresses();
    }

    /**
     * Keeps a value from splitting a handshake field or line; null becomes "unknown".
     */
    private static String sanitize(String value) {
        return value == null ? "unknown" : value.replace('|', '_').replace('\n', ' ');
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe, and this
     * runs on both the writer and crashing threads. Replacing CR and LF keeps each event to
     * exactly one line for the ring, the clients and the file.
     */
    private static String formatLine(long time, String source, String message) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        String clean = message.replace('\r', ' ').replace('\n', ' ');
        return format.format(new Date(time)) + " [" + source + "] " + clean;
    }

    /**
     * Deletes any existing ".1" before renaming. Failures are only logged, so a failed rename
     * keeps appending to the oversized file. Any error returns null, and emitLine retries on the
     * next line.
     */
    private static BufferedWriter openLogWriter() {
        try {
            File file = logFile();
            // Rotate to a single ".1" backup once the limit is exceeded.
            if (file.length() > LOG_FILE_LIMIT) {
                File old = new File(file.getParentFile(), file.getName() + ".1");
                if (old.exists() && !old.delete()) {
                    Log.w(TAG, "Cannot remove old rotated log");
                }
                if (!file.renameTo(old)) {
                    Log.w(TAG, "Cannot rotate debug log");
                }
            }
            return new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8));
        } catch (Throwable error) {
            Log.e(TAG, "Cannot open debug log", error);
            return null;
        }
    }

    /**
     * Prefers the external app files directory and falls back to internal storage, or to the
     * current directory when there is no context. The result of mkdirs is not checked.
     */
    private static File logFile() {
        Context context = appContext;
        File directory = null;
        if (context != null) {
            directory = context.getExternalFilesDir(null);
            if (directory == null) {
                directory = context.getFilesDir();
            }
        }
        if (directory != null) {
            directory.mkdirs();
        }
        return new File(directory == null ? new File(".") : directory, "madproxy.log");
    }

    /**
     * Runs the previously installed handler after logging, even if logging throws, so earlier
     * crash handling still happens.
     */
    private static void installCrashLogger() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringWriter writer = new StringWriter();
                error.printStackTrace(new PrintWriter(writer));
                String message = "Uncaught exception on " + thread.getName() + ": " + writer;
                Log.e(TAG, message);
                // publish only queues, so the line is written here directly to reach disk before
                // the previous handler runs.
                appendCrashSynchronously(formatLine(System.currentTimeMillis(), "JAVA-CRASH", message));
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    /**
     * Class-level synchronization keeps lines from concurrently crashing threads from
     * interleaving. It uses its own append stream, apart from the writer thread's buffered one.
     */
    private static synchronized void appendCrashSynchronously(String line) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile(), true), StandardCharsets.UTF_8))) {
            writer.write(line);
            writer.newLine();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Daemon threads do not keep the JVM alive.
     */
    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Queued entry whose time comes from publish and is formatted later by the writer.
     */
    private static final class Event {
        final long time;
        final String source;
        final String message;

        Event(long time, String source, String message) {
            this.time = time;
            this.source = source;
            this.message = message;
        }
    }

    /**
     * send is synchronized, so the writer and tcpLoop cannot interleave lines on one socket. Every
     * send flushes, and after the first failed write every later send returns false without
     * writing.
     */
    private static final class Client {
        private final Socket socket;
        private final BufferedWriter writer;
        private volatile boolean open = true;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        synchronized boolean send(String line) {
            if (!open) {
                return false;
            }
            try {
                writer.write(line);
                writer.newLine();
                writer.flush();
                return true;
            } catch (IOException error) {
                open = false;
                return false;
            }
        }

        boolean isOpen() {
            return open;
        }

        /**
         * Marks the client closed before closing the socket, so later sends return false.
         */
        void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
