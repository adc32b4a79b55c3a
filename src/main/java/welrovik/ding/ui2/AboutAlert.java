/*
 * Builds the about box's content: it reads the site's product key through Main, shows the alert
 * message followed by either the key or an unregistered notice, and puts a borderless logo button
 * on its own row beneath. A valid key shows the key text; an invalid one also adds a Register
 * button. Both buttons target this alert, so their clicks come back through performCommand. The
 * logo click opens the credits page, and Register opens the registration dialog. layoutDialog then
 * makes the logo button the default button.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.SiteUserInfo;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.util.PlatformUtils;
import welrovik.util.ProductKey;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.util.Hashtable;

/**
 * About box showing the product registration status and a logo
 * button that opens the credits page.
 */
public class AboutAlert extends Alert {

   //~ Static variables/intializers

   protected final static String WELROVIK_CMD = "welrovik";
   protected final static String REGISTER_CMD  = "Register";

   //~ Instance variables

   protected TextView messageTextView;

   protected DingButton welrovikButton;
   protected DingButton registerButton;

   //~ Constructors

   public AboutAlert( int type, String message ) {
      super( type, message );
   }


   private void _addWelrovikLogo() {
      // The 60-unit pad indents the 18x18 logo on its row.
      addPad( 60 );
      welrovikButton =
         (DingButton) DingButton.createPushButton( 0, 0, 18, 18 );
      welrovikButton.setImage( Bitmap.bitmapNamed(
                               DingPrefs.logoImage() ) );
      welrovikButton.setBordered( false );
      welrovikButton.setTarget( this );
      // Must match WELROVIK_CMD, or performCommand hands the click to the superclass.
      welrovikButton.setCommand( "welrovik" );
      welrovikButton.sizeToMinSize();
      addComponent( welrovikButton );
   }


   //~ Methods


   protected static final String _welrovikURL =
      "http://www.vendor.example/ding/credits.htm";

   public void performCommand( String command, Object arg ) {
      // Commands other than these two, such as the alert's own buttons, fall through to Alert's
      // handling.
      if ( WELROVIK_CMD.equals( command ) ) {
         PlatformUtils.displayURL( _welrovikURL );
      } else if ( REGISTER_CMD.equals( command ) ) {
         // The about box is hidden only after the registration dialog call returns.
         new ProductRegistrationDialog().showModally();
         hide();
      } else {
         super.performCommand( command, arg );
      }
   }



   protected void _setContentView() {
      // Read-only message text.
      TextView listingView = new TextView( 0, 5, 140, 20 );
      listingView.setEditable( false );
      listingView.setSelectable( false );

      // Get current product registration stuff.
      SiteUserInfo siteUserInfo =
         Main.getMain().getSiteUserInfo();

      ProductKey   key =
         new ProductKey( siteUserInfo.getProductKey() );

      // An invalid key adds the Register prompt; a valid key shows the key itself after the
      // message.
      if ( ! key.isValid() ) {
         listingView.setString( super.alertMessage +
                         "\nUNREGISTERED COPY\n" );
         // Prevents a second Register button from being added if the content view is built again
         // for the same alert.
         if ( registerButton == null ) {
            registerButton = (DingButton) addButton( REGISTER_CMD );
            registerButton.setTarget( this );
         }
      }
      else {
         listingView.setString( super.alertMessage +
                         "\nProduct Key: " + key.getKey() + "\n" );
      }
      listingView.setBackgroundColor( Color.lightGray );

      // Clear the paragraph margins.
      Hashtable attributes = listingView.defaultAttributes();
      // The clones are edited and then installed through setDefaultAttributes, instead of editing
      // the objects returned by defaultAttributes directly.
      TextParagraphFormat pf =
         (TextParagraphFormat) attributes.get( "ParagraphFormatKey" );
      Hashtable attys = (Hashtable) attributes.clone();
      pf              = (TextParagraphFormat) pf.clone();
      pf.setLeftMargin( 0 );
      pf.setLeftIndent( 0 );
      pf.setRightMargin( 0 );
      attys.put( "ParagraphFormatKey", pf );
      listingView.setDefaultAttributes( attys );

      // Sizing is done after the text and margins are set, so the view fits the final string.
      listingView.sizeToMinSize();
      startComponents();
         // Type 2 shows a spinner instead of an icon.
         if ( alertType() != 2 ) {
            addIcon( super.alertImage );
         } else {
            addSpinnerImage();
         }
         addComponent( listingView );
         newComponentRow();
         _addWelrovikLogo();
      endComponents();
   }


   protected void layoutDialog() {
      super.layoutDialog();

      // The logo button is created in _setContentView, so it is the default button only once that
      // method has run.
      setDefaultButton( welrovikButton );

   }
}
