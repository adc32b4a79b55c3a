package switchboard;

/*
 * STAND-IN for the WhoDP switchboard, a separate server program that can't be had. It starts
 * this project's own server-side classes: a WhoDPService with a ConfigurableExpPolicy, a
 * GuestedVizCard per account, a HostedVizCard at "/", and a PeerCPServer whose "passwd" handler
 * changes an account's password through GuestedVizCard.setPassword, and whose "911" firewall
 * probes (TCP, and UDP through the WhoDPService) go to a ScopeServer.
 *
 *   java switchboard.Switchboard PORT ACCOUNTS-FILE
 *
 * Each line of the accounts file is "name password", or "name password new-whodp-url" for an
 * account that has moved (its logins and subscriptions are answered 301 with that URL).
 * Blank lines and lines starting with '#' are skipped.
 */

import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.whodp.ConfigurableExpPolicy;
import welrovik.ding.whodp.HashMapEntityCollection;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.WhoDPServiceWatcher;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.messages.ReplyMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jgl.HashMap;

public class Switchboard implements WhoDPServiceWatcher, WhoDPAccessPolicy {

  static WhoDPService service;
  private PeerCPServer _peercp;

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: java switchboard.Switchboard PORT ACCOUNTS-FILE");
      System.exit(1);
    }
    new Switchboard(Integer.parseInt(args[0]), args[1]);
  }

  /**
   * Starts the services on port (UDP WhoDP and TCP PeerCP) with the accounts of the file.
   */
  public Switchboard(int port, String accountsFile) throws IOException {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    service = new WhoDPService(port, loopback, this);
    service.setSoftware("switchboard-standin");
    service.entityManager.entities = new HashMapEntityCollection(service.entityManager);
    service.expirationPolicy = new ConfigurableExpPolicy(service);
    service.setPublicBase("whodp://127.0.0.1:" + port);

    BufferedReader in = new BufferedReader(new FileReader(accountsFile));
    String line;
    while ((line = in.readLine()) != null) {
      StringTokenizer words = new StringTokenizer(line);
      if (!words.hasMoreTokens() || line.trim().startsWith("#"))
        continue;
      addAccount(words.nextToken(), words.nextToken(),
                 words.hasMoreTokens() ? words.nextToken() : null);
    }
    in.close();

    HostedVizCard root = new HostedVizCard();
    root.accessPolicy = this;
    root.prezInfo().put("cn", "Switchboard stand-in");
    root.prezInfo().put("on", Boolean.TRUE);
    root.prezInfo().put("auth", Boolean.TRUE);
    root.makeAvailableForPublishingThrough(service);

    PeerCPRegistry.setReceivingHandler("passwd", PasswordHandler.class);
    ScopeServer scope = new ScopeServer();
    PeerCPRegistry.setScopeSpawner(scope);
    service.setScopeSpawner(scope);
    service.startup();
    _peercp = new PeerCPServer(port, null, true, service.getDatagramSocket(), loopback);
    _peercp.startup();
  }

  private void addAccount(String name, String password, String movedTo) {
    GuestedVizCard card = new GuestedVizCard();
    card.setupForService(service);
    card.setLocalURI("/" + name);
    card.setPassword(password);
    card.accessPolicy = this;
    card.prezInfo().put("alias", name);
    card.prezInfo().put("on", Boolean.FALSE);
    card.prezInfo().put("auth", Boolean.TRUE);
    if (movedTo != null) {
      ReplyMessage moved = new ReplyMessage(ReplyMessage.MOVED_PERMANENTLY);
      moved.setWhodpRedirect(movedTo);
      card.setCannedReplyTemplate(moved);
    }
    service.addPublishable(card);
  }

  /** Every watcher may watch every account. */
  public boolean allowsSubscriptionFor(String gidOfSubscriber, HashMap subData) {
    return true;
  }

  public void relinquishStart(GuestedVizCard gvc) {
    System.out.println("login  " + gvc.localURI() + " at " + gvc.relinquishURLString());
  }

  public void relinquishEndRequest(GuestedVizCard gvc) {
    System.out.println("logout " + gvc.localURI());
  }

  public void relinquishEndError(GuestedVizCard gvc) {
    System.out.println("lost   " + gvc.localURI());
  }

  public void relinquishEndRepossess(GuestedVizCard gvc) {
    System.out.println("taken  " + gvc.localURI());
  }

  public void serviceStart() {
    System.out.println("Switchboard stand-in on 127.0.0.1:" + service.getPort());
  }

  /**
   * Answers START /<user>/passwd with the form cipher=..&old=..&new=.. (ChangePasswordDialog).
   */
  public static class PasswordHandler implements PeerCPHandler {

    public boolean wantsMessage(PeerCPRequest msg) {
      return true;
    }

    public PeerCPResponse handleRequest(PeerCPRequest msg) {
      String uri = msg.getURL();
      String user = URLDecoder.decode(uri.substring(1, uri.lastIndexOf('/')));
      Object account = service.entityAtPath("/" + user);
      if (!(account instanceof GuestedVizCard))
        return new PeerCPResponse(PeerCPResponse.NOT_FOUND, "No such account: " + user);
      Hashtable form = new Hashtable();
      StringTokenizer pairs = new StringTokenizer(msg.getDataAsString(), "&");
      while (pairs.hasMoreTokens()) {
        String pair = pairs.nextToken();
        int eq = pair.indexOf('=');
        if (eq > 0)
          form.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
      if (((GuestedVizCard)account).setPassword(form)) {
        System.out.println("passwd " + user);
        return new PeerCPResponse(PeerCPResponse.OK, "Your password has been changed.");
      }
      return new PeerCPResponse(PeerCPResponse.FORBIDDEN, "The old password is not correct.");
    }

    public void takeOverStreams(InputStream in, OutputStream out) {
    }
  }
}
