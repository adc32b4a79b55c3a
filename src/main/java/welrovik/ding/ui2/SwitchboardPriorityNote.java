/*
 * Shows a message from the switchboard in a read-only HTML view inside a vertically scrolling
 * group, with a single OK button.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingScrollGroup;

import netscape.application.Color;

public class SwitchboardPriorityNote extends Dialog
{
    protected DingHtmlView messageArea;
    protected DingScrollGroup messageScroller;
    public SwitchboardPriorityNote( String message )
    {
        super();
        setTitle("Message from your switchboard:");
        startComponents();
        messageScroller = new DingScrollGroup(0, 0, 318, 125);
        messageScroller.setHorizScrollBarDisplay(0);
        messageScroller.setVertScrollBarDisplay(2);
        messageScroller.scrollView().setBackgroundColor(Color.white);
        messageScroller.setBuffered(true);
        messageArea = new DingHtmlView(0,0,200,100);
        // The HTML view becomes the scroller's content before its text is set, so the scroller
        // shows the message rather than the bare view.
        messageScroller.setContentView(messageArea);
        messageArea.setString(message);
        messageScroller.setHorizResizeInstruction(2);
        messageScroller.setVertResizeInstruction(16);
        addComponent(messageScroller);
        // Focus is only given while the view still reports itself editable. It is made read-only a
        // few lines below, after which it would no longer qualify.
        if(messageArea.isEditable())
            messageArea.setFocusedView();
        messageArea.setTarget( this );

        messageArea.setEditable(false);
        addButton( "OK" );
        endComponents();
    }
}
