/*
 * Stand-in for the remote file hosts that MyNotification and Updater fetch from: a small HTTP
 * server on this machine's loopback that serves the files it is given. A request whose path ends
 * with one of the files' names gets that file; any other path gets the first file. route()
 * installs a URL stream handler that sends every https request to this server; only tests and
 * start commands call it, product code keeps its own addresses.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalFileServer implements AutoCloseable {

    /** The system property that the installed handler reads the server's port from. */
    private static final String PORT_PROPERTY = "stubs.fileServer.port";

    private final HttpServer server;
    private final AtomicInteger served = new AtomicInteger();

    public LocalFileServer(File... files) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = files[0];
            for (File candidate : files) {
                if (exchange.getRequestURI().getPath().endsWith("/" + candidate.getName())) {
                    file = candidate;
                }
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.incrementAndGet();
        });
        server.start();
    }

    /** Sends the https requests of this JVM to this server from now on. */
    public LocalFileServer route() {
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LoopbackHandler() : null);
        } catch (Error alreadySet) {
            // An earlier server installed the same handler; it reads the port property anew.
        }
        return this;
    }

    /** How many requests have been answered in full. */
    public int served() {
        return served.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            return new URL("http", host, port, url.getFile()).openConnection();
        }
    }
}
