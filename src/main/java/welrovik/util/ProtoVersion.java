/*
 * Parses a protocol/version string such as "HTTP/1.1" into a protocol name and integer major and
 * minor numbers, and compares versions. The ordering methods look only at the numbers, major first
 * and then minor, and ignore both the protocol and the valid flag.
 */
package welrovik.util;

public class ProtoVersion {
        public int majorVersion;
        public int minorVersion;
        public String protocol;
	public boolean valid = false;

        public ProtoVersion(String source) {
                int slashIdx, dotIdx;
                slashIdx = source.indexOf('/');
                // Without a slash, or below without a dot, the object is marked invalid with a
                // null protocol and version 0.0, which toString renders as "null/0.0".
                if(slashIdx == -1) {
                        protocol = null;
                        majorVersion = 0;
                        minorVersion = 0;
                        valid = false;
                        return;
                }
                protocol = source.substring(0, slashIdx);
                String remainder = source.substring(slashIdx+1);
                dotIdx = remainder.indexOf('.');
                if(dotIdx == -1) {
                        protocol = null;
                        majorVersion = 0;
                        minorVersion = 0;
                        valid = false;
                        return;
                }
                // dotIdx counts from the start of the remainder, so it is shifted by slashIdx+1;
                // for "ding/2.10" slashIdx is 4 and dotIdx 1, giving major "2" and minor "10". A
                // non-numeric part, or a second dot as in "x/1.2.3", makes the Integer constructor
                // throw NumberFormatException.
                majorVersion = new Integer(source.substring(slashIdx+1, slashIdx+1+dotIdx)).intValue();
                minorVersion = new Integer(source.substring(slashIdx+1+dotIdx+1)).intValue();
                valid = true;
        }

        public boolean equals(ProtoVersion other) {
                // Matches on the protocol as well as both numbers, calling equals on the other
                // object's protocol.
                if(!other.protocol.equals(protocol)) {
                        return false;
                }
                if(other.minorVersion!=minorVersion) {
                        return false;
                }
                if(other.majorVersion!=majorVersion) {
                        return false;
                }
                return true;
        }

	public boolean earlierThanOrSame(ProtoVersion other) {
                if(majorVersion<other.majorVersion) {
                        return true;
                }
                if(majorVersion==other.majorVersion && minorVersion<=other.minorVersion) {
                        return true;
                }
                return false; 
	}

        public boolean earlierThan(ProtoVersion other) {
                if(majorVersion<other.majorVersion) {
                        return true;
                }
                if(majorVersion==other.majorVersion && minorVersion<other.minorVersion) {
                        return true;
                }
                return false; 
        }

        public boolean laterThan(ProtoVersion other) {
                if(majorVersion>other.majorVersion) {
                        return true;
                }
                // The first test has already failed, so >= here passes only for equal majors; 2.0
                // is later than 1.9 through the first test, while 1.9 against 2.0 fails both.
                if(majorVersion>=other.majorVersion && minorVersion>other.minorVersion) {
                        return true;
                }
                return false; 
        }

        public boolean laterThanOrEquals(ProtoVersion other) {
                if(majorVersion>other.majorVersion) {
                        return true;
                }
                if(majorVersion>=other.majorVersion && minorVersion>=other.minorVersion) {
                        return true;
                }
                return false; 
        }

        public String toString() {
                return protocol+"/"+majorVersion+"."+minorVersion;
        }
}
