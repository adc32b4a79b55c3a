/*
 * URL stream handler for the whodp protocol, made reachable through the standard
 * java.protocol.handler.pkgs lookup that install sets up.
 */
package welrovik.ding.whodp;

import welrovik.util.Debug;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

public class Handler extends URLStreamHandler {

    public static void install () {
            // register our package as a protocol handler prefix
        Properties sysProps = System.getProperties();
        // Prepends this prefix with the '|' separator so it is tried before any prefix already
        // registered; the JVM then resolves whodp URLs to welrovik.ding.whodp.Handler.
        String pkgsProp =
                sysProps.getProperty("java.protocol.handler.pkgs");
        if (pkgsProp == null)
            pkgsProp = "welrovik.ding";
        else
            pkgsProp =  new StringBuffer("welrovik.ding|").
                    append(pkgsProp).toString();
        sysProps.put("java.protocol.handler.pkgs", pkgsProp);
        System.setProperties(sysProps);
    }

    public Handler() {
        Debug.debugln("Made a WhoDP URLStreamHandler");
    }

    /**
     * Opening a whodp URL through this handler yields no connection object.
     */
    protected URLConnection openConnection (URL url) throws IOException {
        return  null;
    }

}
