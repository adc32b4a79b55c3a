// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

/** Told about edits, attribute changes, selection changes and link clicks in a TextView. */
public interface TextViewOwner {
    void textEditingDidBegin(TextView textView);
    void textEditingDidEnd(TextView textView);
    void textWillChange(TextView textView, Range range);
    void textDidChange(TextView textView, Range range);
    void attributesWillChange(TextView textView, Range range);
    void attributesDidChange(TextView textView, Range range);
    void selectionDidChange(TextView textView);
    void linkWasSelected(TextView textView, Range linkRange, String url);
}
