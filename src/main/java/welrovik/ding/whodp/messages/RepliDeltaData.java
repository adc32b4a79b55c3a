/*
 * Data payload that carries a replication delta. It is read from a stream as a dictionary frame,
 * written back as the delta's own frame, tagged "RepliDelta", and applied to a VizCard's prezInfo.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

import jgl.Container;

public class RepliDeltaData extends WhoDPData {
    RepliDelta delta;

    public RepliDeltaData(DataInputStream in) throws IOException {
	// The decoded container must be a Dictionary, or the cast throws; unlike DictDumpData, there
	// is no empty fallback.
	Dictionary deltaFrame = (Dictionary)PhrameConverter.containerFromPhramishStream(in);
	delta = new RepliDelta(deltaFrame);
    }

    public RepliDeltaData(RepliDelta delta_) {
	delta = delta_;
    }

    public void writeTo(DataOutputStream out) throws IOException {
	super.writeTo(out);
	// Inherited output comes first; toDeltaFrame's result must be a jgl Container for the cast to
	// succeed.
	PhrameConverter.writeContainerToPhramishStream((Container)delta.toDeltaFrame(),out);
    }

    public void writeTypeTag(DataOutputStream out) throws IOException {
	out.writeBytes("RepliDelta\n");
    }

    /**
     * The entity must be a VizCard, or the cast throws ClassCastException.
     */
    public void applyTo(WhoDPEntity entity) {
	((VizCard)entity).prezInfo().applyRepli(this.delta);
    }

    public RepliDelta getDelta() {
	return delta;
    }
}
