/*
 * Serves as the JGL ordering predicate for history rows. execute returns true only when the first
 * row sorts strictly before the second on the column named by HistoryGrid.colType, which is read
 * again on every call. Equal values give false.
 */
package welrovik.ding.ui2;

import welrovik.util.Phrame;

import java.util.Date;

import jgl.BinaryPredicate;

/**
 * Orders history entries by the column currently selected in HistoryGrid.
 */
public final class HistoryComparator
    implements BinaryPredicate {

    public boolean execute(Object first, Object second) {
        Phrame entry= (Phrame)first;
        Phrame entry2= (Phrame)second;

        // Column 0 reads the entry by index 0 and compares its text; the other columns read named
        // fields.
        if(HistoryGrid.colType==0){
            String caller=entry.get(HistoryGrid.colType).toString();
            String caller2=entry2.get(HistoryGrid.colType).toString();
            int diff_caller=caller.compareTo(caller2);
            if(diff_caller>=0)
                return false;
            else
                return true;}

        else if (HistoryGrid.colType==1){
            // A missing "in" counts as outgoing, as in HistoryGrid.
            String caller="y".equals(entry.get("in")) ? "y" : "n";
            String caller2="y".equals(entry2.get("in")) ? "y" : "n";
            // Rows reduce to y or n, so outgoing rows (n) sort ahead of incoming rows (y).
            int diff_caller=caller.compareTo(caller2);
            if(diff_caller>=0) return false;
            else return true;
            }
        else if(HistoryGrid.colType==2){
            String caller=entry.get("addressee").toString();
            String caller2=entry2.get("addressee").toString();
            int diff_caller=caller.compareTo(caller2);
            if(diff_caller>=0) return false;
            else return true;
        }
        else if(HistoryGrid.colType==3){
            String timeString=(String)entry.get("timestamp");
            String timeString2=(String)entry2.get("timestamp");
            // Timestamps are parsed with Date's string constructor, and earlier times come first.
            Date d1 = new Date(timeString);
            Date d2 = new Date(timeString2);
            if (d1.before(d2))
                return true;
            else
                return false;
        }
        else if(HistoryGrid.colType==4){
            String file=entry.get("messageText").toString();
            String file2=entry2.get("messageText").toString();
            int diff_file=file.compareTo(file2);
            if(diff_file>=0)
                return false;
            else
                return true;
        }

        // Any other colType makes every pair compare as equal.
        return false;
    }
}
