package welrovik.ding.dinglet;

import java.io.InputStream;
import java.io.OutputStream;

/* common interface for the FileXferControl/Data classes */
interface FileXferComponent {
  /**
   * Shared by the control and data helpers of a FileXferDinglet.
   */
  void takeOverStreams(InputStream in,OutputStream out); 
  void weDidCancel();
  void theyDidCancel();
  void done(); 
}
