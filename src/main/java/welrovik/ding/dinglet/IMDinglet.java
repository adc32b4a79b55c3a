/*
 * Sends and receives free-form text messages between peers. An incoming START request carries the
 * text as its body; the text is stored on the dinglet and added to the parent's pending list
 * before a 200 response, and any other method gets a bad-request response. send runs _dosend on a
 * new thread. _dosend checks the peer's "on" flag, posts a START request with the message text,
 * and reports offline, connection, protocol and 403/404 failures through sendFailedError. compose
 * and openFrom show the composer and displayer dialogs.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.IMComposer;
import welrovik.ding.ui2.IMDisplayer;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

import jgl.Container;

import netscape.application.Bitmap;

/**
 * IMDinglet just allows free-form text messages.
 */

public class IMDinglet extends Dinglet
        implements Runnable {
    public static final String DINGLET_TYPE = "IM";
    public static final String DINGLET_KIND = "Instant Message";
		int recWidth;
		int recHeight;
		public void setRecWidth(int w){recWidth = w;}
		public int getRecWidth(){return recWidth;}
		public void setRecHeight(int h){recHeight = h;}
		public int getRecHeight(){return recHeight;}
    // Static PeerCPRegistry facilities
    // make an IMDinglet example instance, and ask PeerCPRegistry to set up this prototype as
    // holder of the type IM


    public static void install() {
        // The throwaway instance is only used for its class, which PeerCPRegistry stores as the
        // handler for the IM type.
        IMDinglet id = new IMDinglet();
        PeerCPRegistry.setHandler(DINGLET_TYPE, id.getClass());
    }

    public String dingletType() {
        return DINGLET_TYPE;
    }

    public String dingletKind() {
        return DINGLET_KIND;
    }

    public Bitmap getIcon() {
        return Bitmap.bitmapNamed(DingPrefs.imImage());
    }

    public void initiate(VizCard ent) {
    }   // unused method for IMDinglet

    public void initiate(Container pn) {
    }   // unused method for IMDinglet

    // think of handleRequest as a constructor... called by the messaging server to create the
    // inner dinglet and the message as a the same time... from an incoming request.

    public PeerCPResponse handleRequest(PeerCPRequest message) {

        // Properties are copied before the method is checked, so even a rejected request leaves
        // them on this dinglet.
        takePropertiesFromMessage(message);
        String method = message.getMethod();
        if (method.equals("START")) {
            String imtext = message.getDataAsString();
            // A START with no body still gets 200, but nothing is added to the pending list.
            if (imtext != null) {
                setMessageText(imtext);
                addPendingTo(parent);    // on this client
            }

            PeerCPResponse pcpr = new PeerCPResponse(200);
            return pcpr;
        } else {
            return makeBadRequestResponse("IM doesn't handle OPTION requests.");
        }
    }

    public void takeOverStreams(InputStream ids, OutputStream ods) {
    }

    public void send() {
        // The send and its error alerts happen on this new thread, so send returns to the caller
        // at once.
        Thread client = new Thread(this);
        client.start();
    }

    public void run() {
        _dosend();
    }

    /**
     * Besides logging the stack and alerting the user, it marks errorPhrame with the sendError and
     * in keys.
     */
    public void sendFailedError() {
        Debug.debugln("/////////////IMDinglet.sendFailedError()");
        Debug.printStack();
        Debug.debugln("\\\\\\\\\\\\\\\\\\\\\\\\\\IMDinglet.sendFailedError()");
        Alert.error("Unable to send message to " + primaryPeer.getLocalName() +". Perhaps there has been a network error or the user has gone offline.");
        errorPhrame.set("sendError", "e");
        errorPhrame.set("in", "e");
    }

    //
    // contains configuration-stuff via the DingPrefs singleton
    //

    public boolean isToBeKeptOnReceipt() {
        return DingPrefs.inboxKeepIMs();
    }

    private void _dosend() {
        PeerCPResponse rsp;

        try {
            boolean roleBool;

            // The peer's "on" flag is checked before any connection is opened; an offline peer is
            // thrown as PeerOfflineException so it shares the catch below.
            if (!((roleBool = primaryPeer.boolFor("on"))))
                throw new PeerOfflineException(primaryPeer.getLocalName() + " has gone offline.");

            PeerCPClientConnection cc = new PeerCPClientConnection(primaryPeer);
            PeerCPRequest reqSend = makeRequest("START", getRequestURL(), messageText());
            rsp = cc.makeRequest(reqSend);
            // check the response for obvious errors
            switch (rsp.getCode()) {
                case 200:
                    break;
                case 403:
                case 404:
                    sendFailedError();
            }
        } catch (PeerOfflineException e) {
            sendFailedError();
        } catch (MalformedURLException e) {
            // A malformed peer address gets its own message instead of the generic send failure.
            Alert.error("This peer's address is corrupted.");
        } catch (IOException e) {
            sendFailedError();
        } catch (PeerCPProtocolException pcpe) {
            sendFailedError();
        }
    }

    /**
     * popup a dialog for the composition of an instant
     * message.
     */

    public void compose(DingletHarness dh, Vector nodeAddrs) {
        IMComposer imc = new IMComposer(this);
        ((Dialog) imc).show();
    }

    public void openFrom(Dinglet prevDing) {
        IMDisplayer ima = new IMDisplayer(this);
        ((EventDisplayer) ima).show();
        // The displayer is shown before the superclass's openFrom runs.
        super.openFrom(prevDing);
    }
}
