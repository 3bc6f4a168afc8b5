/*
 * Runs a loopback-only HTTP CONNECT proxy that tunnels to a fixed set of three hosts on port 443,
 * and exports the platform's trusted root certificates as a PEM file. The constructor writes the
 * PEM, binds an ephemeral port and starts one accept thread. configure then puts into an
 * environment map the proxy URL, carrying a per-instance random password, and the PEM path. Each
 * accepted connection takes one of eight permits, is checked by destination, and is relayed in
 * both directions by pool threads. close stops accepting and closes every tracked socket.
 */
package jp.pelveno.craftica.ai;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AndroidGptTransport implements AutoCloseable {
    /**
     * Bounds concurrent tunnels through the semaphore and sets the listen backlog. The pool gets
     * twice this because each tunnel occupies two threads, one per direction.
     */
    private static final int MAX_CONNECTIONS = 8;
    private static final Set<String> DESTINATIONS = Set.of("auth.openai.com", "chatgpt.com", "api.openai.com");
    private static final byte[] ESTABLISHED =
            "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    private final String password = UUID.randomUUID().toString();
    /**
     * Precomputed header value, compared byte for byte in destination with the value the client
     * sends in Proxy-Authorization.
     */
    private final byte[] authorization = ("Basic "
            + Base64.getEncoder().encodeToString(("craftica:" + password).getBytes(StandardCharsets.US_ASCII)))
            .getBytes(StandardCharsets.US_ASCII);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);
    /**
     * Open client and upstream sockets, kept so close can shut them and end blocked reads.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final File roots;
    private final ServerSocket listener;
    private final ExecutorService workers;

    AndroidGptTransport(File directory) throws Exception {
        roots = new File(directory, "android-roots.pem");
        writeRoots(roots);
        listener = new ServerSocket(0, MAX_CONNECTIONS, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newFixedThreadPool(MAX_CONNECTIONS * 2, runnable ->
                worker(runnable, "craftica-gpt-tls"));
        worker(this::accept, "craftica-gpt-connect").start();
    }

    void configure(Map<String, String> env) {
        // A UUID holds only hex digits and hyphens, so the password needs no percent-encoding
        // inside the URL.
        String proxy = "http://craftica:" + password + "@127.0.0.1:" + listener.getLocalPort();
        env.put("HTTPS_PROXY", proxy);
        env.put("HTTP_PROXY", proxy);
        env.put("NO_PROXY", "localhost,127.0.0.1,::1");
        env.put("CODEX_CA_CERTIFICATE", roots.getAbsolutePath());
        env.put("SSL_CERT_FILE", roots.getAbsolutePath());
    }

    private static Thread worker(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void writeRoots(File file) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore initialises the factory from the platform's default trust store.
        factory.init((KeyStore) null);
        // The set drops certificates repeated across trust managers while keeping their order.
        Set<X509Certificate> certificates = new LinkedHashSet<>();
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager trustManager) {
                for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                    certificates.add(certificate);
                }
            }
        }
        if (certificates.isEmpty()) throw new IOException("Android trust store is empty");
        // Wraps base64 at 64 characters with LF, the line layout PEM uses.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.US_ASCII)) {
            for (X509Certificate certificate : certificates) {
                writer.write("-----BEGIN CERTIFICATE-----\n");
                writer.write(encoder.encodeToString(certificate.getEncoded()));
                writer.write("\n-----END CERTIFICATE-----\n");
            }
        }
    }

    /**
     * The socket is added before closed is checked. If close's forEach has already run and missed
     * it, this re-check closes it here, so no socket escapes both paths.
     */
    private boolean track(Socket socket) {
        sockets.add(socket);
        if (!closed.get()) return true;
        sockets.remove(socket);
        closeSocket(socket);
        return false;
    }

    private void accept() {
        while (!closed.get()) {
            try {
                Socket client = listener.accept();
                // Over the limit, the connection is dropped at once rather than queued.
                if (!slots.tryAcquire()) {
                    closeSocket(client);
                    continue;
                }
                if (!track(client)) {
                    slots.release();
                    return;
                }
                try {
                    workers.execute(() -> tunnel(client));
                } catch (RejectedExecutionException exception) {
                    closeSocket(client);
                    sockets.remove(client);
                    slots.release();
                    return;
                }
            } catch (IOException exception) {
                close();
                return;
            }
        }
    }

    private String destination(InputStream input) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Holds the last four bytes read, packed into an int, so "\r\n\r\n" shows as 0x0D0A0D0A.
        // Headers over 8192 bytes, or EOF before the blank line, yield null.
        int window = 0;
        for (int i = 0; i < 8192; i += 1) {
            int value = input.read();
            if (value < 0) return null;
            header.write(value);
            window = (window << 8) | value;
            // Keep reading until the blank line (CRLF CRLF) that ends the request headers.
            if (window != 0x0D0A0D0A) continue;
            String[] lines = header.toString(StandardCharsets.US_ASCII).split("\r\n");
            // Example: "CONNECT chatgpt.com:443 HTTP/1.1" splits into three parts, and stripping
            // the four-character ":443" leaves host "chatgpt.com".
            String[] request = lines[0].split(" ");
            if (request.length != 3 || !request[0].equals("CONNECT") || !request[1].endsWith(":443") ||
                    (!request[2].equals("HTTP/1.1") && !request[2].equals("HTTP/1.0"))) {
                return null;
            }
            String host = request[1].substring(0, request[1].length() - 4).toLowerCase(Locale.ROOT);
            if (!DESTINATIONS.contains(host)) return null;
            String authorization = null;
            for (int line = 1; line < lines.length; line += 1) {
                if (lines[line].regionMatches(true, 0, "Proxy-Authorization:", 0, "Proxy-Authorization:".length())) {
                    // A second Proxy-Authorization header rejects the request.
                    if (authorization != null) return null;
                    authorization = lines[line].substring("Proxy-Authorization:".length()).trim();
                }
            }
            // MessageDigest.isEqual does not stop at the first differing byte. A null result makes
            // tunnel close the client without sending any response.
            return authorization == null || !MessageDigest.isEqual(this.authorization,
                    authorization.getBytes(StandardCharsets.US_ASCII)) ? null : host;
        }
        return null;
    }

    private void tunnel(Socket client) {
        // Created before the try so try-with-resources closes it and the finally can untrack it
        // even when the header is rejected.
        Socket upstream = new Socket();
        try (client; upstream) {
            // Five seconds bounds how long a client may take to send its headers. It is raised to
            // 300 seconds once tunnelling starts.
            client.setSoTimeout(5_000);
            InputStream input = new BufferedInputStream(client.getInputStream());
            String host = destination(input);
            // Upstream is tracked before connecting so close can abort a pending connect.
            if (host == null || !track(upstream)) return;
            upstream.connect(new InetSocketAddress(host, 443), 10_000);
            upstream.setSoTimeout(300_000);
            client.setSoTimeout(300_000);
            // The 200 reply is sent only after the upstream connect succeeds; if the connect
            // fails, the client socket is simply closed.
            client.getOutputStream().write(ESTABLISHED);
            // Client-to-upstream copying reuses the buffered stream, so bytes already read past
            // the headers are not lost. When upstream-to-client copying returns here, both sockets
            // close and the other direction ends.
            workers.execute(() -> forward(input, upstream));
            forward(upstream.getInputStream(), client);
        } catch (IOException | RejectedExecutionException ignored) {
        } finally {
            sockets.remove(client);
            sockets.remove(upstream);
            // Releases the permit that accept acquired for this client.
            slots.release();
        }
    }

    private static void forward(InputStream input, Socket output) {
        try {
            input.transferTo(output.getOutputStream());
            // Half-close passes EOF to the peer while the opposite direction keeps flowing.
            output.shutdownOutput();
        } catch (IOException ignored) {
            closeSocket(output);
        }
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override public void close() {
        // compareAndSet lets only the first caller proceed, whether that is the accept thread or
        // an outside caller.
        if (!closed.compareAndSet(false, true)) return;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        sockets.forEach(AndroidGptTransport::closeSocket);
        // Interrupts pool threads. It is closing their sockets above that unblocks any reads still
        // in progress.
        workers.shutdownNow();
    }
}
