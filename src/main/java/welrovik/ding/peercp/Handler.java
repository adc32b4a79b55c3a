package welrovik.ding.peercp;

/**
 * URLStreamHandler for peercp URLs, so that "peercp://host[:port]" parses. The JDK finds it as
 * <prefix>.peercp.Handler under the same "welrovik.ding" prefix that the whodp handler installs;
 * nothing is opened through it: PeerCPClientConnection makes its own socket.
 */
public class Handler extends welrovik.ding.whodp.Handler {
}
