/*
 * Holds one presence entity's whodp URL and its presence info as a ReplicatedDict, and
 * re-announces that dictionary's changes to this card's own watchers. All typed reads and writes
 * of presence values go through PersonalPresence against the current prezInfo. Setting a different
 * URL swaps in an empty dictionary and then informs WHODP_URL, so watchers see the new URL with no
 * presence data yet. Display names fall back from local alias to alias to a string built from the
 * URL. Subclasses supply localURI and the connection and error state.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.util.Debug;
import welrovik.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import jgl.HashMap;
import jgl.Pair;

/** Foundation for presence entities identified by a whodp URL. */
public abstract class VizCard extends Watchable implements WatcherI
{
  public static final String LOCAL_NAME="localName";
  public static final String NICKNAME="nickname";
  public static final String HOST="host";
  public static final String PORT="port";
  public static final String REAL_NAME="realName";
  public static final String EMAIL="email";
  public static final String ONLINE="online";
  public static final String AVAILABLE="available";
  public static final String DOING="doing";
  public static final String YES="Y";
  public static final String NO="N";
  public static final String STATUS="status";
  public static final String PREZ_INFO="prezInfo";                    // the whole prezInfo dictionary
  public static final String PREZ_INFO_CHANGE="prezInfoChange";       // a change to just one key/value pair in the dictionary
  public static final String WHODP_URL="whodpURL";                   // if changed: new value is necessarily the new whodpURL

/** Whodp URL of this presence. */
  public URL pInfoURL;

/** "Raw" presence information for this presence. */
  ReplicatedDict prezInfo;

/** May be null in a VizCard for just trade of presentity-specific
  * information. */
  WhoDPService service;

  /**
   * Runs setPrezInfo while prezInfo is still null. ignore and watch both tolerate null, and a
   * subclass override of setPrezInfo already runs here, before the subclass constructor body.
   */
  public VizCard()
  { setPrezInfo(new ReplicatedDict());}

  public boolean canSubscribe() {return false;}

  public boolean canPublish() {return false;}

  public boolean canRelinquish() { return false;}

  public String getLocalName()
  { String aLocal=stringFor("localalias");
    // An empty string counts as missing, so a blank localalias still falls back to alias, and then
    // to the URL.
    if(aLocal==null||aLocal.length()==0) aLocal=stringFor("alias");
    if(aLocal==null||aLocal.length()==0) aLocal=_urlAsName();
    return aLocal;}

  public String getFullName() { return stringFor("cn");}

  /**
   * With file "/" the result is just host and port; with file "/bob" on host h and no port it is
   * "/bob @ h".
   */
  private String _urlAsName()
  { URL u=whodpURL();
    if(u==null) return "-none-";

    String portion=u.getFile();
    if(portion.equals("/")) return getHostNPort();
    else return portion+" @ "+getHostNPort();}

  /**
   * URL.getPort gives -1 when no port is written, so that case adds no ":port" suffix. The URL
   * must be non-null here; _urlAsName checks for null before calling.
   */
  public String getHostNPort()
  { URL u=whodpURL();
    String h=u.getHost();
    String portPart;
    if(u.getPort()<1) portPart="";
    else portPart=":"+Integer.toString(u.getPort());
    return h+portPart;}

  public String getHost()
  { return stringFor(HOST);}

  /**
   * Needs the PORT entry to hold a decimal integer string, because it is parsed with new Integer.
   */
  public int getPort()
  { String p=stringFor(PORT);
    return (new Integer(p)).intValue();}

  public void setService(WhoDPService s)
  { service=s;}

  public ReplicatedDict prezInfo()
  { return prezInfo;}

  /**
   * The old dictionary is ignored before the swap, so its later changes no longer reach this card.
   */
  public void setPrezInfo(ReplicatedDict p)
  { ignore(prezInfo);
    prezInfo=p;
    watch(prezInfo);
    inform(PREZ_INFO);}

  public void acceptStateDict(ReplicatedDict d)
  { setPrezInfo(d);}

  public URL getWhodpURL()
  { return whodpURL();}

  public URL whodpURL()
  { return pInfoURL;}

/** Not affected by "view" state of the URL (such as queries). */
  public String getRootURLString()
  { URL u;
    try{ u=new URL(getWhodpURL(),"/");}
    catch(MalformedURLException M)
    { Debug.printException(M); return null;}
    return u.toString();}

  /**
   * An equal URL returns early and keeps the presence info. Any other URL, including null, resets
   * prezInfo to an empty dictionary before informing.
   */
  public void setWhodpURL(URL newURL)
  { if(newURL!=null&&newURL.equals(pInfoURL)) return;
    pInfoURL=newURL;
    setPrezInfo(new ReplicatedDict());
    inform(WHODP_URL,pInfoURL);}

  public void setWhodpURL(String s)
  { try{setWhodpURL(new URL(s));}
    catch(MalformedURLException M)
    { Logger.getLogger().logException("whodpMisc",M);}}

  /**
   * Before any whodp URL is set, the subclass's localURI stands in as the short ID.
   */
  public String shortID()
  { // the "file" part of the url is the best short identifier.
    // use the local one temporarily if there is no service discovered URL yet.
    if(pInfoURL!=null) return pInfoURL.getFile();
    else return localURI();}

  public abstract String localURI();

  public abstract boolean isConnected();

  public abstract boolean isConnecting();

  public abstract boolean isErroneous();

  public boolean isDenied() {return false;}

  public boolean retriesExceeded() {return false;}

  public abstract String errorMessage();

  /**
   * A key that maps to null reads as absent. This needs prezInfo to be a jgl HashMap.
   */
  public boolean hasKey(String k)
  { if(((HashMap)prezInfo).get(k)==null) return false;
    else return true;}

  public boolean boolFor(String key)
  { return PersonalPresence.boolFor(key,prezInfo);}

  public String stringFor(String key)
  { return PersonalPresence.stringFor(key,prezInfo);}

  public void setBoolFor(String key,boolean value)
  { PersonalPresence.setBoolFor(key,value,prezInfo);}

  public void setStringFor(String key,String value)
  { PersonalPresence.setStringFor(key,value,prezInfo);}

  public void setIntFor(String key,int value)
  { prezInfo.put(key,new Integer(value));}

  public void removePrezKey(String key)
  { prezInfo.remove(key);}

  public boolean isOnline()
  { return PersonalPresence.isOnline(this);}

  public boolean isAvailable()
  { return PersonalPresence.isAvailable(this);}

  public boolean isAuthoritative()
  { return PersonalPresence.isAuthoritative(this);}

  public void patchPeerCPFrom(InetAddress a)
  { patchPeerCPFrom(a.getHostAddress());}

  public void patchPeerCPFrom(String hostAddress)
  { if(stringFor("pcp")==null) return;
    try{URL u=new URL(stringFor("pcp"));
        if(hostAddress.equals(u.getHost())) return;

        String portPart;
        if(u.getPort()>0) portPart=":"+Integer.toString(u.getPort());
        else portPart="";
        String alternate="peercp://"+hostAddress+portPart+u.getFile();
        setStringFor("pcp",alternate);
        Debug.debugln("### PATCHED PeerCP URL to: "+alternate);}
    catch(IOException I)
    { Debug.debugln("@@@ VizCard.patchPeerCPFrom() IOException");}}

  /**
   * Only notices from the current prezInfo are forwarded, and their object must be a Pair whose
   * first is the changed key.
   */
  public void notice(WatchableI w,String aspect,Object o)
  { if(w==prezInfo) noticeFromPrezInfo(aspect,(Pair)o);}

 /** Does an appropriate translation and re-announcement from prezInfo.
   * @param prezInfoAspect The aspect under which it was announced. */
  public void noticeFromPrezInfo(String prezInfoAspect,Pair keyValueDelta)
  { inform(PREZ_INFO_CHANGE,keyValueDelta.first);}

  public void notice(WatchableI w) {}
  public void notice(WatchableI w,String aspect) {notice(w);}
  public void wiseNotice(WatchableI w,String aspect,Object o) {}

  /**
   * The null check lets setPrezInfo and the constructors run while prezInfo is still null.
   */
  public void watch(WatchableI w)
  {if(w==null) return; w.addWatcher(this);}

  public void ignore(WatchableI w)
  { if(w==null) return;
    w.removeWatcher(this);}}
