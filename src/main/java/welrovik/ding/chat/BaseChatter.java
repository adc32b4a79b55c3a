/*
 * Abstract base for chat views chosen by style name. A static style registry, built on first use,
 * maps each name to a chatter class, and newChatter creates instances of that class by reflection.
 * Unknown names fall back to the Chat style. Each instance registers itself as its input view's
 * target, so completed lines and bells become ChatEvents sent to the engine. setEngine must come
 * first, because the input callbacks and getOptions dereference the engine.
 */
package welrovik.ding.chat;

import welrovik.ding.ui2.widgets.ChatInputView;
import welrovik.ding.ui2.widgets.ChatInputViewTarget;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import jgl.Array;
import jgl.HashMap;

import netscape.application.Size;
import netscape.application.View;

public abstract class BaseChatter implements ChatInputViewTarget {

  // Standard styles
  public final static String CHAT_STYLE = "Chat";
  public final static String TALK_STYLE = "Talk";

  // Default/minimum main view size
  final static Size BASE_MAIN_SIZE = ChatEngine.BASE_CHATTER_SIZE;

  // Space between major subviews
  final static Size GAP = new Size(3, 6);
  final static Size MARGIN = GAP;

  // Hashtable of style : class
  static HashMap _classToStyleMap = null;
  static Array _availableStyles = null;

  private ChatInputView _input;
  private Array _inputHistory = new Array();
  private ChatEngine _engine;
  private ChatOptions _options;

  /**
   * Builds the map and the name list together, registering only the Chat style; a ChatStyleChatter
   * is constructed here to obtain its Class.
   */
  private static void _setupStyles() {
    _classToStyleMap = new HashMap();
    _availableStyles = new Array();
    _addStyle(CHAT_STYLE, new ChatStyleChatter().getClass());
  }

  private static void _addStyle(String name, Class theClass) {
    _classToStyleMap.put(name, theClass);
    // Each name is listed once, so registering a style again replaces its class in the map without
    // duplicating the name.
    if (!_availableStyles.contains(name)) {
      _availableStyles.add(name);
    }
  }

  private static Class _getClassForStyle(String name) {
    if (_classToStyleMap == null) {
      _setupStyles();
    }

    Class theClass = (Class)(_classToStyleMap.get(name));
    // Names not in the map fall back to the Chat style's class; for example, "Talk" is not
    // registered by _setupStyles, so newChatter("Talk") builds a Chat-style chatter.
    if (theClass == null) {
      theClass = (Class)(_classToStyleMap.get(CHAT_STYLE));
    }

    return theClass;
  }

  public static Array getAvailableStyles() {
    if (_availableStyles == null) {
      _setupStyles();
    }

    // Returns the shared list itself, not a copy.
    return _availableStyles;
  }

  public static BaseChatter newChatter(String name, ChatEngine engine) {
    BaseChatter theChatter = newChatter(name);
    theChatter.setEngine(engine);
    return theChatter;
  }

  public static BaseChatter newChatter(String name) {
    BaseChatter theChatter = null;
    try {
      // Access or instantiation failures are swallowed and null is returned, so the two-argument
      // overload then fails at setEngine.
      theChatter = (BaseChatter)(_getClassForStyle(name).newInstance());
    }
    catch (IllegalAccessException e) { }
    catch (InstantiationException e) { }

    return theChatter;
  }

  public abstract String getStyle();

  public ChatEngine getEngine() {
    return _engine;
  }

  public void setEngine(ChatEngine engine) {
    if (_engine == engine) return;

    _engine = engine;
  }

  public ChatOptions getOptions() {
    return getEngine().getOptions();
  }

  /**
   * Detaches the old view before attaching the new one, so a replaced view stops forwarding lines
   * here; passing null only detaches.
   */
  protected final void setInput(ChatInputView input) {
    if (_input == input) return;

    if (_input != null) {
      _input.setInputTarget(null);
    }

    _input = input;

    if (_input != null) {
      _input.setInputTarget(this);
    }
  }

  public final ChatInputView getInput() {
    return _input;
  }

  /**
   * Each completed line becomes a TEXT event from the engine's user, which ChatEvent splits into
   * ChatLines.
   */
  public void inputLineCompleted(ChatInputView input, String line) {
    getEngine().handleUserEvent(new ChatEvent(getEngine().getUser(), line));
  }

  public void inputBell(ChatInputView input) {
    // The bell key becomes an ALERT event from the local user, handled like any user event.
    getEngine().handleUserEvent(new ChatEvent(getEngine().getUser(), ChatEvent.ALERT));
  }

  public abstract void print(ChatEvent e);

  public void print(String msg) {
    Debug.print(msg);
  }

  public abstract void addPeer(VizCard c);

  public abstract void deletePeer(VizCard c);

  public abstract void peerInfoChanged(VizCard c);

  /**
   * By default there is no peer list, and the show and hide hooks do nothing.
   */
  public boolean showsPeerList() {
    return false;
  }

  public void showPeerList() {
  }

  public void hidePeerList() {
  }

  // Convenience method for making our input view focused
  public void postshow() {
    ((View) _input).setFocusedView();
  }

  public abstract View getMainView();

  public abstract void clear();

  public void clear(VizCard user) {
  }
}
