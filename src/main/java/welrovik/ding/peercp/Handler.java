package welrovik.ding.peercp;

import welrovik.util.Debug;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

/**
 * URLStreamHandler for peercp URLs, so that "peercp://host[:port]" parses. Nothing is opened
 * through it: PeerCPClientConnection makes its own socket.
 */
public class Handler extends URLStreamHandler {

    /**
     * The JDK looks for <prefix>.<protocol>.Handler, so the prefix "welrovik.ding" makes this class
     * the handler for peercp URLs. The prefix is added only once; the whodp handler uses the same
     * one.
     */
    public static void install () {
            // register our package as a protocol handler prefix
        Properties sysProps = System.getProperties();
        String pkgsProp =
                sysProps.getProperty("java.protocol.handler.pkgs");
        if (pkgsProp == null)
            pkgsProp = "welrovik.ding";
        else if (("|" + pkgsProp + "|").indexOf("|welrovik.ding|") >= 0)
            return;
        else
            pkgsProp =  new StringBuffer("welrovik.ding|").
                    append(pkgsProp).toString();
        sysProps.put("java.protocol.handler.pkgs", pkgsProp);
        System.setProperties(sysProps);
    }

    public Handler() {
        Debug.debugln("Made a PeerCP URLStreamHandler");
    }

    protected URLConnection openConnection (URL url) throws IOException {
        return  null;
    }

}
