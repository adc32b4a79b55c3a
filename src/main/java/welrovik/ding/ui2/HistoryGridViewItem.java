package welrovik.ding.ui2;

import welrovik.util.Phrame;

/**
 * HistoryGridViewItem:  wraps a history item
 */
public class HistoryGridViewItem {
    /**
     * Holds one history Phrame; getHistoryItem returns this same reference.
     */
    private Phrame _historyItem;

    public HistoryGridViewItem(Phrame hi) {
        _historyItem = hi;
    }

    /**
     * getHistoryItem:  returns the wrapped history item
     */
    protected Phrame getHistoryItem() {
        return _historyItem;
    }
}
