/*
 * Holds one replicated change as type, key and value, and converts it to and from a Dictionary
 * frame with the keys "type", "key" and "value". A "nest" type holds another RepliDelta as its
 * value, so both conversions recurse; otherwise the value passes through, except that a HashMap
 * read from a frame becomes a ReplicatedDict.
 */
package welrovik.ding.util;

import java.util.Dictionary;

import jgl.HashMap;

public class RepliDelta {
  public Object type;
  public Object key;
  public Object value;
  
  public boolean equals(Object other) {
    if (this == other) return true;
		if (!(other instanceof RepliDelta)) return false;
		RepliDelta o = (RepliDelta)other;
		if (type == null && type != o.type) return false;
		if (key == null && key != o.key) return false;
		if (value == null && value != o.value) return false;
		if (type!=null && !type.equals(o.type)) return false;
		if (key!=null && !key.equals(o.key)) return false;
		if (value!=null && !value.equals(o.value)) return false;
		return true;
  }
		
  public RepliDelta() {}
  
  public RepliDelta(Dictionary frame) {
    type = frame.get("type");
    key = frame.get("key");
    // The frame must carry a "type", since equals is called on it.
    if (type.equals("nest")) {
      value = new RepliDelta((Dictionary)frame.get("value"));
    } else {
      value = frame.get("value");
      if (value instanceof HashMap) {
        value = new ReplicatedDict((HashMap)value);
      }
    }
  }

  public Dictionary toDeltaFrame() {
    HashMap frame = new HashMap();
    frame.put("type", type);
    frame.put("key", key);
    if (type.equals("nest")) {
      RepliDelta deep = (RepliDelta)value;
      frame.put("value", deep.toDeltaFrame());
    } else {
      frame.put("value", value);
    }
    return frame;
  }
}
