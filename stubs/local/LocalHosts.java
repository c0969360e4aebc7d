// Stand-in for the name lookup of outside servers that cannot be had here: an https URL whose host
// is registered with map(host, port) is opened as plain http on this machine's loopback at that
// port; every other https URL goes to the JDK's own https handler. Any local stand-in server
// (Dropbox, Google, ...) registers its host names here; the JVM allows one URL handler factory,
// so all of them share one table: system properties "local.https.<host>" = port, which copies of
// this class loaded by different class loaders (Robolectric sandboxes), and any other redirect
// factory reading the same properties, all see.
package local;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Registrations live in system properties, and the installed flag keeps factory setup to one run
 * per JVM even across class loaders.
 */
public final class LocalHosts {
    private static final String PREFIX = "local.https.";
    private static final String INSTALLED = "local.https.installed";

    private LocalHosts() {
    }

    /** Sends https requests for host to http://127.0.0.1:port from now on. */
    public static synchronized void map(String host, int port) {
        install();
        System.setProperty(PREFIX + host, Integer.toString(port));
    }

    /** Lets https requests for host go out as usual again. */
    public static synchronized void unmap(String host) {
        System.clearProperty(PREFIX + host);
    }

    private static void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        final URL plain;
        try {
            // made before the factory is set, so it keeps the JDK's own https handler
            plain = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(plain) : null);
        } catch (Error e) {
            // another factory is set already: it reads the same table
        }
        System.setProperty(INSTALLED, "true");
    }

    private static final class Handler extends URLStreamHandler {
        private final URL plain;

        Handler(URL plain) {
            this.plain = plain;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty(PREFIX + url.getHost());
            if (port == null) {
                // same protocol as plain, so the new URL takes plain's (the JDK's) handler
                return new URL(plain, url.toExternalForm()).openConnection(proxy);
            }
            // For mapped hosts, only path and query (getFile) are kept; the fragment and the given
            // proxy are dropped.
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
