/*
 * Dinglet is the abstract base for one PeerCP message: it holds the message text, a timestamp,
 * queued and incoming flags, a send error, a primary peer and a map of string properties, and
 * leaves sending and request handling to subclasses. Properties travel out as prefixed request
 * headers and come back in through takePropertiesFromMessage. toPhrame writes the state into a
 * Phrame for the history store. newDingletFromPhrame rebuilds a dinglet by asking the registry for
 * a handler of the stored type and direction, then calling fromPhrame, which ties it to the
 * application-wide harness. The remaining helpers build status-coded responses and the request
 * path that is derived from the peer's WhoDP URL.
 */
package welrovik.ding.client;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPMessage;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import jgl.Container;
import jgl.HashMap;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * A unit of PeerCP communication.  Subclasses of Dinglet
 * implement the individual kinds of messages.
 */

public abstract class Dinglet implements PeerCPHandler
{
    /**
     * Harness that supplies the hosted card for wantsMessage and receives handled dinglets in
     * openFrom; fromPhrame replaces it with the application-wide harness.
     */
    protected DingletHarness parent;
    protected String messageText;
    /**
     * Defaults to the moment of construction; fromPhrame overwrites it only when the Phrame
     * carries a timestamp.
     */
    protected Date timeStamp = new Date();
    protected boolean isQueued = false;
    /**
     * Empty until sendFailedError stores ERROR_VALUE; toPhrame persists whatever it holds.
     */
    protected String sendError = "";
    /**
     * toPhrame stores each Phrame it builds here.
     */
    protected Phrame errorPhrame = new Phrame();
    /**
     * toPhrame dereferences this card, so it must be set before serializing; while it is null,
     * wantsMessage refuses every request.
     */
    protected PeerVizCard primaryPeer;
    /**
     * Holds string values only: they are cast to String when read and when copied into headers.
     */
    private HashMap _properties = new HashMap();
    /**
     * Set to true only by newDingletFromPhrame, before fromPhrame runs.
     */
    private boolean _reconstituted = false;
    /**
     * Serialized as INCOMING_VALUE or OUTGOING_VALUE; newDingletFromPhrame uses it to choose
     * between the receiving and sending registries.
     */
    private boolean _incoming = false;
    protected PeerCPClientConnection _conn;

    public Dinglet () {}

    public Dinglet(DingletHarness noddyPane)
    {
        this.parent = noddyPane;
    }

    public void setParent(DingletHarness parent)
    {
        this.parent = parent;
    }

    public DingletHarness parent()
    {
        return parent;
    }

    public abstract void initiate(VizCard vizCard);

    public abstract void initiate(Container selection);

    public abstract void send();

    public abstract PeerCPResponse handleRequest(PeerCPRequest msg);

    /**
     * Both checks must pass: the target header must be absent or match, and the sender's address
     * must be valid for the primary peer.
     */
    public boolean wantsMessage(PeerCPRequest msg)
    {
        // Can only service requests to the same WhoDP provider
        String targWhoDPURL = msg.getHeader("Target-WhoDP-URL");
        // The header is compared as an exact string against the hosted card's WhoDP URL, so any
        // difference in the URL text rejects the request.
        if (targWhoDPURL != null &&
            !targWhoDPURL.equals(parent.hostedVizCard().getWhodpURL().toString()))
            return false;
        if (primaryPeer != null && primaryPeer.ipIsValid(msg.getInetAddress()))
            return true;
        else
            return false;
    }

    public PeerVizCard primaryPeerCard()
    {
        return primaryPeer;
    }

    public void setPrimaryPeer(PeerVizCard primaryPeer)
    {
        this.primaryPeer = primaryPeer;
    }

    public void compose(DingletHarness harness, Vector contacts) {
    }

    public String dingletKind()
    {
        return "[anon dinglet]";
    }

    public String messageLabel()
    {
        return "Message:";
    }

    public String okButtonLabel()
    {
        return "Send";
    }

    public String messageText()
    {
        return messageText;
    }

    public void setMessageText(String newText)
    {
        messageText = newText;
    }

    public String sendError()
    {
        return sendError;
    }

    public void setSendError(String newError)
    {
        sendError = newError;
    }

    public Phrame errorPhrame()
    {
        return errorPhrame;
    }

    public void setErrorPhrame(Phrame errorPhrame)
    {
        this.errorPhrame = errorPhrame;
    }

    public Date getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getProperty(String propName)
    {
        return (String)_properties.get(propName);
    }

    public void setProperty(String propName, String propValue)
    {
        _properties.put(propName, propValue);
    }

    public boolean isQueued()
    {
        return isQueued;
    }

    public void setIsQueued(boolean isQueued)
    {
        this.isQueued = isQueued;
    }

    public abstract Bitmap getIcon();

    /**
     * Hands the argument, not this dinglet, to the parent harness, so the parent must be set
     * first.
     */
    public void openFrom(Dinglet openDialog)
    {
        parent.handledDinglet(openDialog);
    }

    /**
     * Gives a one-line form by turning each newline into a space; the message text must be
     * non-null.
     */
    public String displayText()
    {
        return messageText().replace('\n', ' ');
    }

    public void addPendingTo(DingletHarness harness)
    {
        harness.addPending(this);
    }

    public boolean isReconstituted()
    {
        return _reconstituted;
    }

    public void setIncoming(boolean incoming)
    {
        _incoming = incoming;
    }

    public boolean isIncoming()
    {
        return _incoming;
    }

    public abstract String dingletType();

    /**
     * Builds the history record, also kept as the error Phrame; the primary peer must be non-null
     * because its URL and local name are written.
     */
    public Phrame toPhrame()
    {
        Phrame result = new Phrame();
        // The type goes in as the first, unkeyed value; newDingletFromPhrame reads it back with
        // get(0).
        result.set(dingletType());
        result.set(TIMESTAMP_KEY, getTimeStamp().toString());
        // Written as "true" or "false", which is the form fromPhrame compares against.
        result.set(ISQUEUED_KEY, new Boolean(isQueued()).toString());
        result.set(MESSAGETEXT_KEY, messageText());
        result.set(PRIMARYPEER_KEY, primaryPeerCard().whodpURL().toString());
        result.set(ADDRESSEE_KEY, primaryPeerCard().getLocalName());
        result.set(INCOMING_KEY, (_incoming?INCOMING_VALUE:OUTGOING_VALUE));
        result.set(SEND_ERROR_KEY, sendError());
        // Properties are nested as a Phrame of their own and merged back key by key in fromPhrame.
        result.set(PROPERTIES_KEY, new Phrame((Dictionary)_properties));
        setErrorPhrame(result);
        return result;
    }

    public void storeOn(HistoryStore store)
    {
        store.append(toPhrame());
    }

    public boolean isToBeKeptOnReceipt()
    {
        return false;
    }

    /**
     * For example, a Phrame whose "in" entry is "y" takes the receiving handler for its type,
     * while a missing entry or "n" takes the sending handler. The result is null if no handler is
     * registered or if fromPhrame throws.
     */
    public static Dinglet newDingletFromPhrame(Phrame aPhrame)
    {
        // Phrame has first value with a dinglet type
        String dingletType = (String)aPhrame.get(0);
        boolean incoming = false;
        String incomingValue;
        if ( (incomingValue = (String)aPhrame.get(INCOMING_KEY)) != null
            && incomingValue.equals(INCOMING_VALUE))
            incoming = true;
        Dinglet result = null;
        if (incoming)
            result = (Dinglet)PeerCPRegistry.getReceivingHandler(dingletType);
        else
            result = (Dinglet)PeerCPRegistry.getSendingHandler(dingletType);
        if (result != null)
        {
            result._reconstituted = true;
            try
            {
                result.fromPhrame(aPhrame);
            }
            catch (Exception e)
            {
                Debug.debugln("### Error parsing Dinglet from Phrame "
                    + aPhrame);
                Debug.printException(e, true);
                // Any exception from fromPhrame is logged and turned into a null result, so
                // callers must check for null.
                result = null;
            }
        }
        return result;
    }

    // Application-wide harness used when reconstituting dinglets
    private static DingletHarness _mainInstance = 
        (DingletHarness)Application.application();

    /**
     * Keys absent from the Phrame keep the current values. The queued and incoming flags are only
     * ever set to true here, never cleared, and properties are merged into the existing map.
     */
    public void fromPhrame(Phrame aPhrame)
    {
        PeerVizCard primaryPeer = null;
        try
        {
            // The stored URL string is resolved through the application harness; a malformed URL
            // leaves the primary peer null.
            primaryPeer = 
                _mainInstance.findPeer(new URL(
                    (String)aPhrame.get(PRIMARYPEER_KEY)));
        }
        catch (MalformedURLException mue) {}
        setPrimaryPeer(primaryPeer);
        String timeStamp;
        if ((timeStamp = (String)aPhrame.get(TIMESTAMP_KEY)) != null)
        {
            // _parseDate can return null, in which case the timestamp becomes null.
            setTimeStamp(_parseDate(timeStamp));
        }
        String isQueued;
        if ((isQueued = (String)aPhrame.get(ISQUEUED_KEY)) != null
            && isQueued.equals("true"))
        {
            setIsQueued(true);
        }
        String messageText;
        if ((messageText = (String)aPhrame.get(MESSAGETEXT_KEY)) != null)
        {
            setMessageText(messageText);
        }
        Phrame properties;
        if ((properties = (Phrame)aPhrame.get(PROPERTIES_KEY)) != null)
        {
            Enumeration keys = properties.keys();
            while (keys.hasMoreElements())
            {
                String keyName = (String)keys.nextElement();
                _properties.put(keyName, properties.get(keyName));
            }
        }
        String incoming;
        if ((incoming = (String)aPhrame.get(INCOMING_KEY)) != null &&
            incoming.equals(INCOMING_VALUE))
            _incoming = true;
        // The parent is always replaced, so a reconstituted dinglet reports to the
        // application-wide harness.
        setParent(_mainInstance);
    }

    /**
     * Falls back to a fixed layout only when Date(String) throws IllegalArgumentException; only a
     * NumberFormatException in the offset leads to a null result.
     */
    private Date _parseDate(String dateText)
    {
        try
        {
            // Try to parse normally
            return new Date(dateText);
        }
        catch (IllegalArgumentException iae)
        {
            // The string carries a "+hh:mm" offset after the zone name:
            // parse it without the offset, then apply the offset.
            // Sample date string:
            //     Mon Nov 10 22:42:16 GMT+00:00 1997
            int chunkLength = "Mon Nov 10 22:42:16 GMT".length();
            int suffixLength = "+00:00".length();
            int yearLength = "1997".length();
            // Keeps the first 23 characters and the last 5; "Mon Nov 10 22:42:16 GMT+05:30 1997"
            // becomes "Mon Nov 10 22:42:16 GMT 1997".
            String dateText11 = dateText.substring(0, chunkLength)
                + dateText.substring(dateText.length()-(yearLength + 1));
            Date dt = new Date(dateText11);
            // Takes the six characters after the zone name, for example "+05:30".
            String suffix = dateText.substring(chunkLength, chunkLength + suffixLength);
            try
            {
                // A "1" is prefixed to each two-digit field and 100 is then subtracted: "05"
                // parses as 105, giving 5, and "30" gives 130, giving 30.
                int u = Integer.parseInt("1" + suffix.substring(1,3)) - 100;
                int d = Integer.parseInt("1" + suffix.substring(4)) - 100;
                long timeVal = dt.getTime();
                // The clock time was read as GMT, so for "+05:30" the time moves back by 5*3600000 +
                // 30*60000 = 19,800,000 ms; a leading "-" moves it forward by the same amount.
                if (suffix.startsWith("-"))
                    timeVal += (u*3600000)+(d*(60000));
                else 
                    timeVal -= (u*3600000)+(d*(60000));
                return new Date(timeVal);
            }
            catch (NumberFormatException nfe)
            {
                // An offset field that is not numeric gives a null Date instead of an exception.
                return null;
            }
        }
    }

    /**
     * Every makeRequest variant copies the current properties into the new request's headers
     * before returning it.
     */
    public PeerCPRequest makeRequest(String method, String rqstURI)
    {
        PeerCPRequest req = new PeerCPRequest(method, rqstURI);
        putPropertiesInMessage(req);
        return req;
    }

    public PeerCPRequest makeRequest(String method, String rqstURI,
        byte[] content)
    {
        PeerCPRequest req = new PeerCPRequest(method, rqstURI, content);
        putPropertiesInMessage(req);
        return req;
    }

    public PeerCPRequest makeRequest(String method, String rqstURI,
        String xmlContent)
    {
        PeerCPRequest req = new PeerCPRequest(method, rqstURI, xmlContent);
        putPropertiesInMessage(req);
        return req;
    }

    /**
     * A property "topic" with value "x" becomes the header "Dinglet-Property-topic: x".
     */
    public void putPropertiesInMessage(PeerCPMessage msg)
    {
        Enumeration keys = _properties.keys();
        while (keys.hasMoreElements())
        {
            String propName = (String)keys.nextElement();
            msg.setHeader(PROPERTY_HEADER_PREFIX + propName,
                (String)_properties.get(propName));
        }
    }

    /**
     * Reverses putPropertiesInMessage: each header that starts with the prefix is stored under its
     * name with the prefix removed, replacing any property of the same name. Headers without the
     * prefix are ignored.
     */
    public void takePropertiesFromMessage(PeerCPMessage msg)
    {
        Dictionary headers = msg.getHeaders();
        Enumeration keys = headers.keys();
        int prefLen = PROPERTY_HEADER_PREFIX.length();
        while (keys.hasMoreElements())
        {
            String name = (String)keys.nextElement();
            if (name.startsWith(PROPERTY_HEADER_PREFIX))
            {
                _properties.put(name.substring(prefLen),
                    headers.get(name));
            }
        }
    }

    /**
     * Alerts through the application harness rather than the parent, then marks the error so
     * toPhrame persists it.
     */
    public void sendFailedError()
    { 
        ((DingletHarness)Application.application()).alertError("Unable"
            + " to send.  Has user gone offline?");
        setSendError(ERROR_VALUE);
    }

    /**
     * Each make*Response helper uses the same pattern: a null body produces a status-only
     * response, and otherwise the body is attached; this one uses 200.
     */
    public PeerCPResponse makeOKResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(200,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(200);
        }
        return result;
    }

    public PeerCPResponse makeBadRequestResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(400,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(400);
        }
        return result;
    }

    public PeerCPResponse makeAcceptedResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(202,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(202);
        }
        return result;
    }

    public PeerCPResponse makeForbiddenResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(403,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(403);
        }
        return result;
    }

    public PeerCPResponse makeNotAcceptedResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(406,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(406);
        }
        return result;
    }

    public PeerCPResponse makeNotFoundResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(
                404,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(
                404);
        }
        return result;
    }

    /**
     * Uses status 101, with the same null-body handling as the other helpers.
     */
    public PeerCPResponse makeXitionProtoResponse(String resultBody)
    {
        PeerCPResponse result = null;
        if (resultBody != null)
        {
            result = new PeerCPResponse(101,
                resultBody);
        }
        else
        {
            result = new PeerCPResponse(101);
        }
        return result;
    }

    /**
     *  Based on the peer's WhoDP URL path concatenated with the dinglet type.
     */
    public String getRequestURL()
    {
        return getRequestURL(primaryPeer);
    }
    public String getRequestURL(PeerVizCard vizCard)
    {
        String suffix = vizCard.whodpURL().getFile();
        if (!suffix.endsWith("/"))
            suffix = suffix + "/";
        return suffix + dingletType();
    }

    public abstract void takeOverStreams(InputStream clientInStream,
                                         OutputStream clientOutStream);

    /**
     * Keys of the history Phrame, shared by toPhrame and fromPhrame.
     */
    public static final String PRIMARYPEER_KEY = "primaryPeer";

    public static final String MESSAGETEXT_KEY = "messageText";
    public static final String ADDRESSEE_KEY = "addressee";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String ISQUEUED_KEY = "isqueued";
    public static final String INCOMING_KEY = "in";
    public static final String SEND_ERROR_KEY = "sendError";
    public static final String PROPERTIES_KEY = "properties";
    /**
     * Prefix that marks a header as carrying a dinglet property; it is added in
     * putPropertiesInMessage and stripped in takePropertiesFromMessage.
     */
    public static final String PROPERTY_HEADER_PREFIX = "Dinglet-Property-";
    /**
     * Flag values stored under INCOMING_KEY; fromPhrame treats anything other than INCOMING_VALUE
     * as outgoing.
     */
    public static final String INCOMING_VALUE = "y";
    public static final String OUTGOING_VALUE = "n";
    /**
     * Stored as the send error by sendFailedError.
     */
    public static final String ERROR_VALUE = "e";
} /* Dinglet */
