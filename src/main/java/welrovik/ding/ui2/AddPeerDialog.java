/*
 * Takes a WhoDP URL and an allow/deny choice from the user and turns them into a peer entry. OK
 * applies the entry and closes the dialog only on success; Apply applies and keeps it open. Search
 * closes the dialog and opens a directory search over the same vizodex. _apply checks the text,
 * completes and parses it as a URL, and resolves its host. It then builds a card, refuses peers
 * already watched, and adds new ones to the top of the vizodex. The radio choice is recorded in
 * the accessodex only for a card that was just added.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ldap.DirectorySearchDialog;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import netscape.application.Application;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Range;

public class AddPeerDialog extends Dialog {

   public static final String APPLY_CMD  = "Apply";
   public static final String SEARCH_CMD = "Search";

   private Vizodex _vizodex;
   private Accessodex _accessodex;
   private DingTextField _localName;
   private DingTextField _url;
   private DingButton _allowToWatchMe;
   private DingButton _denyToWatchMe;
   /**
    * Restored into the URL field after any failed apply. It stays empty when no default was passed
    * in.
    */
   private String _defaultUrl = "";

   public AddPeerDialog( Vizodex vizodex, String defaultUrl,
                         Accessodex accessodex,
                         boolean localNameKnown) {
      String urlNameLabel = "Add Peer entry for WhoDP URL:";
      String peerNameLabel = "Local name (optional):";
      EtchedLabel label;
      Font f = Font.defaultFont();
      FontMetrics fm = f.fontMetrics();
      int peerNameLabelWidth = fm.stringWidth( peerNameLabel );
      int charHeight = fm.charHeight();

      _vizodex = vizodex;
      _accessodex = accessodex;

      setTitle( "Add Peer" );

      // Edit content.
      startComponents();
         // Text label: "WhoDP URL:"
         label = new EtchedLabel( urlNameLabel );
         // Style 1 is bold.
         label.setFont( Font.fontNamed( label.font().name(),
                                        1, 14 ) );
         addPad( 6 );
         addComponent( label );
         newComponentRow();

         // Paste this URL into field.
         _url = new DingTextField();
         // Height is the font's character height plus 8 units of padding.
         _url.sizeTo( 300, 8 + charHeight);
         addPad( 3 );
         addComponent( _url );
         // With a null default the field starts blank and _defaultUrl keeps its empty initial
         // value.
         if ( defaultUrl != null ) {
            _defaultUrl = defaultUrl;
            _url.setStringValue( _defaultUrl );
         }

         newComponentRow();
         addYPad( 3 );

         // Allow or deny dispensation.
         _allowToWatchMe = (DingButton) DingButton.createRadioButton( 0, 0 , 160, 16 );
         _allowToWatchMe.setTitle( " Allow to see me online" );
         _allowToWatchMe.setState( true );

         _denyToWatchMe = (DingButton) DingButton.createRadioButton( 110, 0, 80, 16 );
         _denyToWatchMe.setTitle( " Disallow" );
         _denyToWatchMe.setState( false );

         addPad( 40 );
         addComponent( _allowToWatchMe );
         addComponent( _denyToWatchMe );

      // Added before endComponents, so the dialog is sized with room for it.
      addStatusArea();
      endComponents();

      // OK is the default button; Apply has no button here and is reached only as a command.
      setDefaultButton( addButton( "OK" ) );
      addButton( SEARCH_CMD );
      addButton( "Cancel" );

      setResizable( false );

   }

   /**
    * Overridden to handle dialog-specific commands.
    */
   public void performCommand( String command, Object arg ) {

      if ( command.equals( "OK" ) ) {
         if ( _apply() ) {
            hide();
         }
      }

      else if ( command.equals( "Cancel" ) ) {
         hide();
      }

      else if ( command.equals( APPLY_CMD ) ) {
         _apply();
      }

      else if ( command.equals( SEARCH_CMD ) ) {
         // The dialog is hidden before the search dialog opens, so only one of the two is showing.
         hide();
         _search();
      }

      else {
         super.performCommand( command, arg );
      }
   }

   /**
    * Validate the URL and add a new peer card for it.
    */
   private boolean _apply() {

      String url = _url.stringValue();
      URL u = null;
      PeerVizCard card = null;
      boolean permitted = false;

      // The own-WhoDP check compares the text exactly as typed, before any prefix is added.
      if ( url == null || url.equals("") ) {
         Alert.error( "Need to specify WhoDP URL" );
      }

      else if ( url.equals( ((Main) Application.application()).getCurrentWhoDP() ) ) {
         Alert.error( "You cannot watch yourself as a peer" );
      }

      else {

         try {
            // Add whodp:// on to URL if not present:
            if ( !url.startsWith( "whodp://" ) ) {
               url = "whodp://" + url;
            }

            // This will not throw an exception if the host name is non-existent, but
            // we don't care too much, because it will then throw an exception when
            // we try to map the name to an address.
            if ( url.endsWith( "//" ) ) {
                throw new MalformedURLException(url);
            }
            u = new URL( url );
            // The result is discarded; the lookup only serves to raise UnknownHostException for a
            // host that cannot be resolved.
            java.net.InetAddress.getByName( u.getHost() );

            if ( null != url && url.equals("") == false ) {
               card = PeerVizCard.cardFor( url );

               // Check if peer is already in vizodex.
               if ( _vizodex.containsPeer( card ) ) {
                  Alert.notify( "You are already watching that peer" );
                  _url.selectRange( new Range(
                    url.length() - u.getFile().length() + 1, u.getFile().length()
                  ));
                  _url.setFocusedView();
                  // Returning here skips the status message, the allow/deny step and the field
                  // reset, and keeps the dialog open after OK.
                  return false;
               }

               else {
                  // Crank up a card for this guy, queue it up.
                  _vizodex.addPeerTop( card );
                  permitted = true;
               }
            }
         }
         catch ( MalformedURLException ex ) {
            Alert.error( "Malformed WhoDP URL: " + url );
         }
         catch ( UnknownHostException ex ) {
            Alert.error( "Bad host name: " + ex.getMessage() );
         }
      }

      // This is true only when a new card was added to the vizodex, so card and u are set.
      if ( permitted ) {
         if ( _allowToWatchMe.state() ) {
            _accessodex.allow( card );
         } else {
            _accessodex.deny( card );
         }

         setStatusArea( "Peer " + url + " successfully added" );
         _url.selectRange( new Range(url.length() - u.getFile().length() + 1, u.getFile().length()) );

      } else {
         // Every failure path restores the default URL into the field, including an empty field
         // and the own-WhoDP case.
         setStatusArea( "Error attempting to add peer " + url );
         if ( _defaultUrl != null ) {
            _url.setStringValue( _defaultUrl );
         }
      }

      _url.setFocusedView();

      return permitted;

   }

   private void _search() {

     new DirectorySearchDialog( _vizodex,
       ((Main) Application.application()).hostedVizCard() ).show();
   }

   /**
    * Set initial focus in data field, and make sure Window is in front.
    */
   public void postShow() {

      _url.setFocusedView();
      // Puts the caret after any prefilled URL so typing appends to it.
      _url.setInsertionPoint( _url.charCount() );
      moveToFront();
      getAWTWindow().toFront();
      moveToFront();
      getAWTWindow().toFront();
   }
}
