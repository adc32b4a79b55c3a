package welrovik.ding.chat;

/**
 * Where ChatLine found the next line of a text: its type (ChatLine.MESSAGE, EMOTE or
 * GLUTINATIVE_EMOTE), the start of its text after the prefix and blanks, and the index of its
 * newline (or the text's length).
 */
class ChatLineInfo {

  int type;
  int begin;
  int end;

  ChatLineInfo(int type, int begin, int end) {
    this.type = type;
    this.begin = begin;
    this.end = end;
  }
}
