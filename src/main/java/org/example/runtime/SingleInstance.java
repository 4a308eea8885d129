/*
 * Lets one process hand a text payload to another running copy over a loopback TCP socket;
 * forwardIfRunning returns false when nothing accepts the connection. Each message is framed as a
 * 4-byte big-endian length followed by that many UTF-8 bytes, written by forwardIfRunning and read
 * back by handle. startServer binds the listener on a daemon thread and starts one thread per
 * connection, so the callback may run on several threads at once.
 */
package org.example.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class SingleInstance {
    private static final int PORT = 51642; // localhost single-instance port

    private SingleInstance() {}

    // Try to forward payload to running instance; on failure, return false
    public static boolean forwardIfRunning(String payload) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            OutputStream out = s.getOutputStream();
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            // Length prefix of the encoded bytes, not of the characters; for example, the payload
            // "hello" is framed as 00 00 00 05 followed by five bytes.
            byte[] len = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(data.length).array();
            out.write(len);
            out.write(data);
            out.flush();
            // True only means the bytes were written, not that the receiver handled them.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Start a background server to listen for messages and invoke callback
    public static void startServer(Consumer<String> onMessage) {
        Thread t = new Thread(() -> {
            try (ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
                while (true) {
                    Socket s = ss.accept();
                    // A separate thread per client keeps a slow sender from blocking accept for
                    // the next one.
                    new Thread(() -> handle(s, onMessage), "DocSignApp-IPC-Client").start();
                }
            } catch (IOException e) {
                // exit server thread if binding or accepting fails
            }
        }, "DocSignApp-IPC");
        // Daemon, so the listener never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    private static void handle(Socket s, Consumer<String> onMessage) {
        try (Socket socket = s) {
            InputStream in = s.getInputStream();
            byte[] lenBuf = in.readNBytes(Integer.BYTES);
            // A connection that closes before four bytes arrive is dropped without calling the
            // callback.
            if (lenBuf.length != Integer.BYTES) return;
            int len = ByteBuffer.wrap(lenBuf).order(ByteOrder.BIG_ENDIAN).getInt();
            byte[] data = in.readNBytes(len);
            String json = new String(data, StandardCharsets.UTF_8);
            onMessage.accept(json);
        } catch (IOException ignored) {}
    }
}
