/*
 * Handles incoming MIME requests whose body is a line of space-separated words: a leading tag
 * followed by NAME=value attributes. On START, handleRequest records the WHODP, ALIAS, PGPKEY and
 * VCARDURL values, and when a WHODP value is present it queues an AddPeerAction on the
 * application's event loop. It answers 200 for every START, even when the body is empty or cannot
 * be parsed. Each instance is parented to the running application's Main, which is captured once
 * in a static field. Sending and stream handover do nothing here.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.Vizodex;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.util.ActionEvent;
import welrovik.ding.whodp.entities.VizCard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import jgl.Container;

import netscape.application.Application;
import netscape.application.Bitmap;

public class MIMEDinglet extends Dinglet {
    public static final String DINGLET_TYPE = "MIME";
    public static final String DINGLET_KIND = "MIME Handler";

    private String _stag;
    private String _att;
    private String _whodp;
    private String _alias;
    private String _vcardurl;
    private String _pgpkey;
    private Vizodex _vizodex;

    /**
     * Evaluated once, when the class is initialised; the cast requires the running application to
     * be a Main.
     */
    private static Main _mainInstance = (Main) Application.application();

    // Static PeerCPRegistry facilities
    // make a MIMEDinglet example instance, and ask PeerCPRegistry to set up this prototype as
    // holder of the type MIME.
    public static void install() {
        MIMEDinglet id = new MIMEDinglet();
        PeerCPRegistry.setHandler(DINGLET_TYPE, id.getClass());
    }

    public String dingletType() {
        return DINGLET_TYPE;
    }

    public String dingletKind() {
        return DINGLET_KIND;
    }

    public MIMEDinglet() {
        setParent(_mainInstance);
    }

    public void initiate(VizCard ent) {
    }   // unused method for MIMEDinglet

    public void initiate(Container parent) {
    }   // unused method for MIMEDinglet

    /**
     * Accepts every request regardless of its content.
     */
    public boolean wantsMessage(PeerCPRequest mesg) {
        boolean ret = true;
        return ret;
    }

    // think of handleRequest as a constructor... called by the messaging server to create the
    // inner dinglet and the message as a the same time... from an incoming request.

    public PeerCPResponse handleRequest(PeerCPRequest message) {
        takePropertiesFromMessage(message);

        String method = message.getMethod();
        if (method.equals("START")) {
            byte[] bred = message.getData();
            String verb;

            if (bred != null && bred.length > 0) {
                // This String constructor turns each byte into one char with a zero high byte.
                verb = new String(bred, 0);
                // For the body "TAG WHODP=w1 ALIAS=a1", _stag becomes "TAG", _whodp becomes "w1"
                // and _alias becomes "a1"; the last attribute read stays in _att.
                StringTokenizer stok = new StringTokenizer(verb);
                try {
                    _stag = stok.nextToken();
                    while (stok.hasMoreTokens()) {
                        _att = stok.nextToken();
                        StringTokenizer stok2 = new StringTokenizer(_att, "=");
                        // An attribute with no "=value" part makes nextToken throw, and the catch
                        // skips just that attribute; unknown names are ignored.
                        try {
                            _att = stok2.nextToken();
                            if (_att.equals("WHODP")) _whodp = stok2.nextToken();
                            else if (_att.equals("ALIAS")) _alias = stok2.nextToken();
                            else if (_att.equals("PGPKEY")) _pgpkey = stok2.nextToken();
                            else if (_att.equals("VCARDURL")) _vcardurl = stok2.nextToken();
                        } catch (Exception ex2) {
                        }
                    }
                    // Only WHODP triggers an action, and it is queued as an event so the peer is
                    // added on the application's event loop rather than on the request thread.
                    if (_whodp != null) {
                        ((Application) _mainInstance).eventLoop().
                                addEvent(new ActionEvent(new AddPeerAction(_mainInstance, _whodp, false)));
                    }

                } catch (Exception ex) {
                }
            }

            // Reached for a whitespace-only body too, whose failed first nextToken is swallowed by
            // the outer catch.
            PeerCPResponse pcpr = new PeerCPResponse(200);
            return pcpr;
        } else {
            return makeBadRequestResponse("MIME handler doesn't handle OPTION requests.");
        }
    }

    public void send() {
    }

    public void takeOverStreams(InputStream ids, OutputStream ods) {
    }

    /**
     * No icon is supplied for this kind.
     */
    public Bitmap getIcon() {
        Bitmap icon = null;
        return icon;
    }
}
