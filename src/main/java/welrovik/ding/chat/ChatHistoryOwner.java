/*
 * Receives the events a ChatHistory replays, plus a call whenever its list is replaced.
 */
package welrovik.ding.chat;

public interface ChatHistoryOwner {

  void print(ChatEvent e);

  void historyChanged(ChatHistory h);
}
