/*
 * Builds and shows alert dialogs whose icon, buttons and sound follow a bit-packed type value. The
 * static notify, confirm, error and spinNotify helpers construct an Alert, sometimes play the
 * preferred alert sound, and show it either centred on a given rectangle or, in the one-argument
 * forms, on the bounds of the last external window. At layout, layoutDialog picks the image from
 * the type, builds the icon-plus-message row in _setContentView, then adds buttons from the low
 * four bits. The spinner type swaps the icon for an animated image sequence that starts in
 * postShow and redraws its container on each frame.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;

import java.awt.Rectangle;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.ExternalWindow;
import netscape.application.ImageSequence;
import netscape.application.Rect;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.util.Hashtable;

public class Alert extends Dialog implements DrawingSequenceOwner 
{
  // public static types for callers
  public static final int NOTIFY_TYPE = 0;
  public static final int CONFIRM_TYPE = 1;
  public static final int SPINNER_TYPE = 2;
  /**
   * A flag bit above the layout bits: it selects the error image in setAlertImage but is masked
   * off in layoutDialog, so ERROR_TYPE alone (0x10) masks to 0 and lays out like NOTIFY_TYPE with
   * a single OK button.
   */
  public static final int ERROR_TYPE = 0x10;
  /**
   * Another flag bit; any type with it set gets an extra Cancel button after the buttons of its
   * layout kind.
   */
  public static final int CANCELLABLE = 0x20;
  
  /**
   * Keeps the low four bits, the layout kind; for example CONFIRM_TYPE | ERROR_TYPE (0x11) masks
   * to 1 and so gets Yes and No.
   */
  static final int TYPE_LAYOUT_MASK = 0x00f;

  static final String CONFIRM_IMAGE = "style/confirm.gif";
  static final String NOTIFY_IMAGE = "style/notify.gif";
  static final String ERROR_IMAGE = "style/error.gif";
  static final String SPINNER_IMAGE = "logoframes/frame1.gif";

  /**
   * Holds the spinner image in the content row; only addSpinnerImage creates it, and
   * drawingSequenceFrameChanged redraws it.
   */
  ContainerView spinnerContainer;
  /**
   * Created for the spinner type during layout, or on demand by spinnerImage; postShow starts it
   * when present.
   */
  ImageSequence spinner;
  Bitmap alertImage;
  String alertMessage;
  int alertType;

  public Alert() 
  {
    this(NOTIFY_TYPE, "");
  }

  public Alert(int alertType, String alertMessage) 
  {
    this.alertType = alertType;
    this.alertMessage = alertMessage;

    setTitle("Ding! Alert");
    setResizable(false);
  }

  protected void layoutDialog() 
  {
    // The image has to be chosen before _setContentView, which places alertImage or, for the
    // spinner type, the sequence that setAlertImage creates here.
    super.layoutDialog();
    setAlertImage(alertType);

    _setContentView();	// show message text
    
    switch (alertType & TYPE_LAYOUT_MASK) {
    case NOTIFY_TYPE:
      setDefaultButton(this.addButton("OK"));
      break;
    case CONFIRM_TYPE:
      setDefaultButton(this.addButton("Yes"));
      this.addButton("No");
      break;
    case SPINNER_TYPE:
      setDefaultButton(this.addButton("OK"));
      break;
    case ERROR_TYPE:
      setDefaultButton(this.addButton("OK"));
      break;
    default:
      break;
    }
    
    if ((alertType & CANCELLABLE) != 0) {
    	addButton("Cancel");
    }
  }

  public void postShow() 
  {
    // The spinner starts only once the dialog is shown, so its frame callbacks find
    // spinnerContainer already built.
    super.postShow();
    if (spinner!=null) spinner.start();
  }
  
  // CONVENIENCE: display confirmation dialog and get response
  
  public static boolean confirm(String message, boolean playSound, Rect g) 
  {
  	Dialog alert;
  	
    // With sound, the type gains the ERROR_TYPE bit, so the dialog keeps the Yes/No layout but
    // shows the error image, and the preferred alert sound plays.
    if (!playSound) {
      alert = new Alert(CONFIRM_TYPE, message);
    }
    else {
      alert = new Alert(CONFIRM_TYPE | ERROR_TYPE, message);
      DingSoundSet.getDingSoundSet();
		DingSoundSet.play(DingPrefs.alertSound());
    }
    if (g!=null) {
      alert.showCenteredAt(g.midX(), g.midY(), true);	
    }
    else {
      alert.showModally();
   }
   // result() is read right after the show call, so that call has to return only once the user has
   // answered; a result of 1 counts as yes and any other value as no.
   if (alert.result()==1) return true;
   else return false;
  }
 
  public static boolean confirm(String message, boolean playSound) 
  {
    return Alert.confirm(message, playSound, null);
  }
 
  public static boolean confirm(String message, Rect g) 
  {
    return Alert.confirm(message, false, g);
  } 
 
  public static boolean confirm(String message) 
  {
    // Centres on the last external window, whereas the forms taking a Rect fall back to
    // showModally when given null.
    Rect g = _getPreferredCenterInRect();
    return Alert.confirm(message, false, g);
  } 
  
  public static void notify(String message, Rect g) 
  {
    Dialog alert = new Alert(NOTIFY_TYPE, message);
    if (g!=null) {
		alert.showCenteredAt(g.midX(), g.midY(), true);	
    }
    else {
		alert.showModally();
    }
  }
 
  public static void notify(String message) 
  {
    Rect g = _getPreferredCenterInRect();
    Alert.notify(message, g);
  } 

  public static void spinNotify(String message, Rect g) 
  {
    // The only helper that passes false to showCenteredAt and falls back to show() rather than
    // showModally().
    Dialog alert = new Alert(SPINNER_TYPE, message);
    if (g!=null) {
      alert.showCenteredAt(g.midX(), g.midY(), false);
    }
    else {
      alert.show();
    }
  }
 
  public static void spinNotify(String message) 
  {
    Rect g = _getPreferredCenterInRect();
    Alert.spinNotify(message, g);
  } 
  
  public static void error(String message, Rect g) 
  {
    Dialog alert = new Alert(ERROR_TYPE, message);
    // The alert sound plays before the dialog is shown.
    DingSoundSet.getDingSoundSet();
	DingSoundSet.play(DingPrefs.alertSound());
    
    if (g!=null) {
		alert.showCenteredAt(g.midX(), g.midY(), true);	
    }
    else {
		alert.showModally();
    }
  }
 
  public static void error(String message)
  {
    Rect g = _getPreferredCenterInRect();
    Alert.error(message, g);
  } 

  // ACCESSORS
  
  public Bitmap alertImage() 
  {
    return alertImage;
  }

 public void setLogoSpinner() 
 {
    // Builds a 12-frame sequence from SPINNER_IMAGE with this alert as owner, so each frame change
    // calls drawingSequenceFrameChanged.
    ImageSequence logo = new ImageSequence();
    logo.setPlaybackMode(1);
    logo.setOwner(this);
    logo.addImagesFromName(SPINNER_IMAGE, 12);		
    logo.setFrameRate(122);
    spinner = logo;
  }

  public ImageSequence spinnerImage() 
  {
    // In the spinner layout the sequence already exists from setAlertImage, so that same sequence
    // is placed here and later started.
    if (spinner==null) {
      setLogoSpinner();
    }
    return spinner;
  }
  

  public void addSpinnerImage() 
  {
    // Puts the sequence in a 34 by 34 container in place of the icon, followed by a pad of 14
    // before the message.
    spinnerContainer = new ContainerView(0, 0, 34, 34);
    spinnerContainer.setImage(spinnerImage());
    addComponent(spinnerContainer);
    addPad(14);
  }

  public void setAlertImage(Bitmap img) 
  {
    alertImage = img;
  }

  public void setAlertImage(int newType) 
  {
    // Any type carrying the ERROR_TYPE bit gets the error image whatever its layout bits;
    // otherwise the exact type value picks the image, and the spinner type sets no bitmap but
    // builds the sequence instead.
    if ((newType & ERROR_TYPE)!=0)
      setAlertImage(Bitmap.bitmapNamed(ERROR_IMAGE));
    else switch (newType)
    {
    case CONFIRM_TYPE:
      setAlertImage(Bitmap.bitmapNamed(CONFIRM_IMAGE));
      break;
    case SPINNER_TYPE:
      setLogoSpinner();
      break;
    default:
      setAlertImage(Bitmap.bitmapNamed(NOTIFY_IMAGE));
      break;
    }
  }

  public String alertMessage() 
  {
    return alertMessage;
  }

  public void setAlertMessage(String s) 
  {
    alertMessage = s;
  }

  public int alertType() 
  {
    return alertType;
  }

  public void setAlertType(int t) 
  {
    alertType = t;
  }



  // MISC & UTILITY METHODS

  protected void _setContentView() 
  { 
    // Starts from a 100 by 20 view and lets sizeToMinSize fit it to the message.
    TextView text = new TextView(0, 5, 100, 20);
    text.setEditable(false);
    text.setSelectable(false);
    text.setString(alertMessage);
    text.setBackgroundColor(Color.lightGray);
    Hashtable attrs = text.defaultAttributes();
    TextParagraphFormat paraform = (TextParagraphFormat)attrs.get("ParagraphFormatKey");
    // The attribute table and paragraph format are cloned before the margins are zeroed, so the
    // edits land in copies that are then set back as this view's defaults.
    attrs = (Hashtable) attrs.clone();
    paraform = (TextParagraphFormat) paraform.clone();
    paraform.setLeftMargin(0);
    paraform.setLeftIndent(0);
    paraform.setRightMargin(0);
    attrs.put("ParagraphFormatKey", paraform);
    text.setDefaultAttributes(attrs);
    text.sizeToMinSize();
    // widen until the text is at least three times as wide as it is tall
    while ((double) text.width()/text.height() < 3.0) {
      // Each pass adds 20 to the width and refits; for example text fitted at 100 by 60 has ratio
      // 1.67, so it becomes 120 wide, and the loop ends once refitting has lowered the height
      // enough to reach 3.
      text.sizeTo(text.width()+20,text.height());
      text.sizeToMinSize();
    }


    startComponents();
    
    // Only the exact SPINNER_TYPE value takes the spinner; every other type places alertImage as
    // the icon.
    if (alertType()!=SPINNER_TYPE)
      addIcon(alertImage);
    else
      addSpinnerImage();
      
    addComponent(text);
    endComponents();
  }

  private static Rect _getPreferredCenterInRect() 
  {
    // Takes the most recently listed external window and turns its AWT bounds into a Rect for the
    // one-argument helpers to centre on.
    ExternalWindow w = (ExternalWindow) Application.application().externalWindows().lastElement();
    Rectangle r = AWTCompatibility.awtWindowForExternalWindow(w).bounds();
    return new Rect(r.x, r.y, r.width, r.height);
  }

  public void drawingSequenceFrameChanged(DrawingSequence ds) 
  {
    // Repaints the container so each new frame appears; this relies on addSpinnerImage having
    // built the container before the sequence starts.
    spinnerContainer.draw();
  }

  public void drawingSequenceCompleted(DrawingSequence ds) {}
  
}
