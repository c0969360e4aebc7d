// Stand-in setting for the host only: points https requests for Google's API host names at a server on this machine's
// loopback (the local Google Tasks server, GoogleTasksServer). The JVM takes one URLStreamHandlerFactory only, so this
// one is installed once and reads a host -> port map kept in system properties ("local.https.<host>"), which other
// code can add to; hosts not in the map go to the JDK's own https handler.
package local;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class GoogleHosts {

    static final String PREFIX = "local.https.";

    private GoogleHosts() {
    }

    /** Sends https requests for host to http://127.0.0.1:port from now on. */
    public static synchronized void redirect(String host, int port) {
        System.setProperty(PREFIX + host, String.valueOf(port));
        if (System.getProperty(PREFIX + "installed") != null) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(new Factory(new URL("https://localhost/")));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // Another factory is already set: it has to read the same map.
        }
        System.setProperty(PREFIX + "installed", "true");
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final URL jdkHttps;

        Factory(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"https".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    String port = System.getProperty(PREFIX + u.getHost());
                    if (port != null) {
                        return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
                    }
                    // a URL made in the context of one that has the JDK's https handler keeps that handler
                    URL real = new URL(jdkHttps, u.toExternalForm());
                    return proxy == null ? real.openConnection() : real.openConnection(proxy);
                }
            };
        }
    }
}
