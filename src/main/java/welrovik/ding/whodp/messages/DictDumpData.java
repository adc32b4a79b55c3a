/*
 * Data payload that carries a whole state dictionary. It is read from or written to a stream
 * through PhrameConverter, tagged "DictDump", and applied by handing a ReplicatedDict wrapping the
 * map to a VizCard entity.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jgl.Container;
import jgl.HashMap;

public class DictDumpData extends WhoDPData {
    HashMap dict;

    /**
     * Any decoded container that is not a HashMap is discarded and an empty HashMap is used
     * instead, so dict is never null after a stream read.
     */
    public DictDumpData(DataInputStream in) throws IOException {
	Container cont = PhrameConverter.containerFromPhramishStream(in);
	if (cont instanceof HashMap) {
	    dict = (HashMap)cont;
	} else {
	    dict = new HashMap();
	}
    }

    public DictDumpData(HashMap dict_) {
	dict = dict_;
    }

    public void writeTo(DataOutputStream out) throws IOException {
	// Inherited output is written first, then the dictionary body.
	super.writeTo(out);
	PhrameConverter.writeContainerToPhramishStream(dict,out);
    }

    public void writeTypeTag(DataOutputStream out) throws IOException {
	out.writeBytes("DictDump\n");
    }

    /**
     * The entity must be a VizCard, or the cast throws ClassCastException.
     */
    public void applyTo(WhoDPEntity entity) {
	((VizCard)entity).acceptStateDict(new ReplicatedDict(dict));
    }

    public HashMap getDict() {
	return dict;
    }
}
