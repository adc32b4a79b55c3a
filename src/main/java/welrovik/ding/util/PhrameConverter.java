package welrovik.ding.util;

import welrovik.util.Debug;
import welrovik.util.Phrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import jgl.Array;
import jgl.Container;
import jgl.HashMap;
import jgl.Pair;

/** Utility to convert back and forth between Containers, and Phrames.
  * <i>This code should be transative: $($x) -> $x</i>
  */
public class PhrameConverter {
  /** The HashMap prototype used to create unphrameified maps. */
  static Container defaultDictProto = new HashMap();
  /** The Container prototype used to create unphrameified lists. */
  static Container defaultListProto = new Array();

  // Instance vars: We need these in our object in case the client is
  // overriding any.
  /** The Container prototype used to create unphrameified lists. */
  Container listProto = defaultListProto;
  /** The Container prototype used to create unphrameified maps. */
  Container dictProto = defaultDictProto;


/** Uses the given prototypes to create unphrameified maps and lists.
  */
  public PhrameConverter(Container dictProto1, Container listProto1) {
    // Each dephrame clones these prototypes. dictProto must clone to a jgl HashMap, since
    // dephrameIntoDictionary casts the clone.
    dictProto = dictProto1;
    listProto = listProto1;
  }


  /**
   * Uses the shared default HashMap and Array prototypes.
   */
  public PhrameConverter() {}


/** Given a Container, return a Phrame expressing that data in the Container.
  */
  // Pass the responsibility off to one of the next two methods.
  public static Phrame enphrame(Container data) {
    // Only HashMaps become associative Phrames. Every other Container, including other map kinds,
    // is enphramed as a list of its elements.
    if (data instanceof HashMap) {
      return enphrameDictionary((HashMap)data);
    } else {
      return enphrameList(data);
    }
  }

  /** Given a Container, return a Phrame expressing that data in the Container.
    */
  private static Phrame enphrameDictionary(HashMap dict) {
    Enumeration e = dict.begin();
    Phrame result = new Phrame();

    while(e.hasMoreElements()) {

    // The key in the pair is taken to be a String.
      Pair p = (Pair)e.nextElement();
      // Keys must be Strings; any other key type throws ClassCastException here.
      result.set((String)p.first, phrameableValue(p.second));
    }

    return result;
  }


  private static Phrame enphrameList(Container list) {
    Enumeration e = list.elements();
    Phrame result = new Phrame();

    while(e.hasMoreElements()) {
      // Elements keep their enumeration order. A value that can't be enphramed is stored as null,
      // not skipped.
      result.set(phrameableValue(e.nextElement()));
    }

    return result;
  }


  /** Returns the value as it can be stored in a Phrame, or null if it can't.
    */
  private static Object phrameableValue(Object value) {
    // Nested Containers are enphramed recursively. Other accepted values are stored as they are.
    if (!canGoInPhrame(value))  {
      Debug.debugln("### Can't enphrame: " + value);
      return null;
    } else {
      if (value instanceof Container) {
        return enphrame((Container)value);
      } else {
        return value;
      }
    }
  }

  /**
   * Nested Phrames are dephramed with this converter's prototypes, so the client's choices apply
   * at every depth.
   */
  private Object unphramedValue(Object value) {
    if (value instanceof Phrame) {
      return dephrame((Phrame)value);
    } else {
      return value;
    }
  }


/** Given a Phrame, return a Container expressing that data in the Phrame.
  */
  public static Container staticDephrame(Phrame phrame) {
    // A fresh converter is used, so only the default prototypes apply.
    return (new PhrameConverter()).dephrame(phrame);
  }


  public Container dephrame(Phrame phrame) {
    // Associative Phrames become maps; all others become lists.
    if (phrame.isAssociative()) {
      return dephrameIntoDictionary(phrame);
    } else {
      return dephrameIntoList(phrame);
    }
  }


   private HashMap dephrameIntoDictionary(Phrame phrame) {
     HashMap dict = (HashMap)dictProto.clone();
     Enumeration e = phrame.pairs();

     while(e.hasMoreElements()) {
       Pair p = (Pair)e.nextElement();
       // Entries without a String key are dropped with a debug message, so a mixed Phrame loses
       // its unkeyed values.
       if (p.first instanceof String) {
         dict.put(p.first, unphramedValue(p.second));
       } else {
         Debug.debugln("### Dephraming lost unkeyed value");
       }
     }

     return dict;
   }


  private Container dephrameIntoList(Phrame phrame) {
    Container list = (Container)listProto.clone();
    Enumeration e = phrame.elements();

    while(e.hasMoreElements()) {
      list.add(unphramedValue(e.nextElement()));
    }

    return list;
  }


  /**
   * Floats pass but Doubles and Longs don't, and null gives false. phrameableValue turns anything
   * refused here into null.
   */
  public static boolean canGoInPhrame(Object o) {
    if ( (o instanceof Boolean) ||
         (o instanceof Integer) ||
         (o instanceof Float) ||
         (o instanceof String) ||
         (o instanceof Phrame) ||
         (o instanceof Container) ) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Parses a Phrame from the stream, then dephrames it with the default prototypes.
   */
  public static Container containerFromPhramishStream(InputStream in)
  throws IOException {
    Phrame p = new Phrame(in);
    return (new PhrameConverter()).dephrame(p);
  }


/** Given a Container, write the container to the given stream, using the
  * format supported by Phrame.
  */
  public static void writeContainerToPhramishStream(Container data,
                                                    OutputStream out)
  throws IOException {
    enphrame(data).writeToStream(out);
  }


}
