/*
 * Builds a directory search dialog with a service chooser and logo, name, email and organization
 * criteria rows (each a modifier popup plus text field), and a results grid. Search gathers the
 * filled fields into a DirectorySearchParams and calls lookup on the chosen DirectoryService,
 * passing this dialog as handler. searchComplete posts the result enumeration back through
 * performCommand on the main thread, where _doSearchComplete fills one row per entry. _lookup
 * holds the service of a search in progress, which turns the OK button into Stop. Watching a
 * selected row turns its stored WhoDP URL into a PeerVizCard added to the Vizodex, or opens
 * missingWhoDPDialog when the row has none.
 */
package welrovik.ding.ldap;

import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.missingWhoDPDialog;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import mlsoft.mvt.MlGridView;
import mlsoft.mvt.MlResources;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Label;
import netscape.application.Target;
import netscape.application.View;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;
import netscape.util.Vector;

/**
 * This class creates a Ding Dialog that may be used to search a
 * directory service for WhoDP URLs.
 */
public class DirectorySearchDialog
    extends Dialog
    implements DirectorySearchHandler, Target
{
    // Constants
    private static final String OK_CMD = "okCmd";
    private static final String CANCEL_CMD = "cancelCmd";
    private static final String WATCH_CMD = "watchCmd";
    /**
     * Command under which searchComplete reposts results to the main thread; performCommand routes
     * it to _doSearchComplete.
     */
    private static final String SEARCH_BS = "ifcsux";
    private static final String DIR_CHANGE_CMD = "changeDirectoryCmd";
    private static final String GOTO_DIR_URL_CMD = "gotoDirUrlCmd";

    /**
     * Popup titles, not just labels: _mapSearchMod compares the selected title against these same
     * constants, so they must stay in step.
     */
    private static final String CONTAINS = "contains";
    private static final String IS = "is";
    private static final String STARTS = "starts with";
    private static final String ENDS = "ends with";
    private static final String APPROX = "sounds like";

    // Members
    private Vizodex _vizo;
    private HostedVizCard _myCard;
    /**
     * Service of the search in flight; non-null means the OK button acts as Stop. searchComplete,
     * searchFailed and the Stop branch of performCommand clear it.
     */
    private DirectoryService _lookup;

    // Search parameters
    private DingPopup servicePopup;
    private DingPopup nameModPopup, emailModPopup;    
    private DingPopup phoneModPopup, orgModPopup;
    private DingTextField nameText, emailText;
    private DingTextField phoneText, orgText;

    // Finally, the list of results
    private MlGridView resultsList;

    // Action and dismissal buttons
    private Button watchButton;
    private Button cancelButton;
    private Button okButton;
    
    /**
     * Service named by the popup's current selection, set by addLogo; null when that name does not
     * resolve, in which case Search and the logo click do nothing.
     */
    protected DirectoryService ds;
    protected DingButton logoButton;

    /**
     * Creates a new DirectorySearchDialog with the user's own card.
     * 
     * @param vizo the dialog's Vizodex
     * @param card my HostedVizCard
     */
    public DirectorySearchDialog(Vizodex vizo, HostedVizCard card)
    {
        // Some immediate initialization
        _vizo = vizo;
        _myCard = card;
        
        // _myCard is set before the GUI is built; the one-argument constructor leaves it null, and
        // missingWhoDPDialog then receives null.
        setContentView();
    }

    /**
     * Creates a new DirectorySearchDialog.
     * @param vizo the dialog's Vizodex
     */
    public DirectorySearchDialog(Vizodex vizo)
    {
        super();

        // Some immediate initialization
        _vizo = vizo;
        
        setContentView();
    }

    /**
     * Create the GUI
     */    
    protected void setContentView()
    {
        this.startComponents();

        // The service choice
        Label label = new Label();
        label.setTitle( "Service: " );
        label.setJustification( 2 );
        label.setBounds( 16, 88, 80, 21 );
        this.addComponent( label );
        
        servicePopup = new DingPopup( 104, 16, 150, 21 );
        
        // Each enumerated service name becomes a popup title, and addLogo later passes that title
        // to Directory.getDirectoryService.
        Enumeration e = Directory.listActiveDirectoryServices();
        while ( e.hasMoreElements() )
        {
            String svc = (String) e.nextElement();
            servicePopup.addItem( svc, DIR_CHANGE_CMD );            
            servicePopup.setTarget( this );
        }
        this.addComponent( servicePopup );
        this.addPad( 20 );

        // Service logo
        logoButton = (DingButton)
            DingButton.createPushButton( 0, 0, 105, 33 );
        logoButton.setBordered( false );
        logoButton.setTarget( this );
        logoButton.setCommand( GOTO_DIR_URL_CMD );
        // Sets ds for the initial selection, so Search works before the user ever changes the
        // popup.
        addLogo( servicePopup.selectedItem().title() );        
        this.addComponent( logoButton );

        // Start a new row of components
        this.newComponentRow();

        // Horizontal rule
        Divider rule = new Divider( 0, 0, 433, true, true );
        rule.setHorizResizeInstruction( 2 );
        this.addComponent( rule );

        // Start a new row of components
        this.newComponentRow();
        
        // The name criteria
        label = new Label();
        label.setTitle( "Name" );
        label.setJustification( 2 );
        label.setBounds( 16, 88, 80, 21 );
        this.addComponent( label );
        
        nameModPopup = _makeModMenu( 104, 84, 84, 21 );
        this.addComponent( nameModPopup );

        nameText = new DingTextField( 192, 64, 222, 21);
        nameText.setHorizResizeInstruction( 2 );
        this.addComponent( nameText );

        // Start a new row of components
        this.newComponentRow();

        // The email criteria
        label = new Label();
        label.setTitle( "Email" );
        label.setJustification( 2 );
        label.setBounds( 16, 88, 80, 21 );
        this.addComponent( label );
        
        emailModPopup = _makeModMenu( 104, 84, 84, 21 );
        this.addComponent( emailModPopup );

        emailText = new DingTextField( 192, 88, 222, 21);
        emailText.setHorizResizeInstruction( 2 );
        this.addComponent( emailText );

        // Start a new row of components
        this.newComponentRow();

        // The org criteria
        label = new Label();
        label.setTitle( "Organization" );
        label.setJustification( 2 );
        label.setBounds( 16, 136, 80, 21 );
        this.addComponent( label );
        
        orgModPopup = _makeModMenu( 104, 132, 84, 21 );
        this.addComponent( orgModPopup );

        orgText = new DingTextField( 192, 136, 222, 21);
        orgText.setHorizResizeInstruction( 2 );
        this.addComponent( orgText );

        this.newComponentRow();

        // Draw result list
        //
        // Column headings + color definitions
        MlResources mlr;
        mlr = new MlResources();

        resultsList = new DirSearchResultsView( 4 );
        mlr.add( "font", new Font( "Helvetica", 0, 9) );
        mlr.add( "columns", 4 );
        mlr.add( "simpleWidths", "0p 0p 0p 0p" );
        mlr.add( "allowColumnResize", true );
        mlr.add( "headingRows", 1);
        mlr.add( "horizontalSizePolicy", 1 );
        mlr.add( "selectionPolicy", 3 );
        // Column order here must match the order in which _doSearchComplete joins name, email,
        // organization and WhoDP into each row string.
        mlr.add( "simpleHeadings", "Name|Email|Organization|WhoDP" );
        mlr.add( "vsbDisplayPolicy", 1 );
        mlr.add( "cellAlignment", 0 );
        mlr.add( "background", Color.white );
        mlr.add( "highlightColor", Color.yellow );

        resultsList.setValues( mlr );

        // Grid events are mapped to commands that performCommand handles; the misspelt
        // rowIsDelected must match there exactly, and sortResults has no branch and falls through
        // to super.performCommand.
        resultsList.setTargetAndCommand( this, "activate", "rowIsActivated" );
        resultsList.setTargetAndCommand( this, "selectRow", "rowIsSelected" );
        resultsList.setTargetAndCommand( this, "deselectRow", "rowIsDelected" );        
        resultsList.setTargetAndCommand( this, "selectColum", "sortResults" );
        
        // Cap it off
        resultsList.setBounds( 0, 0, 432, 220 );
        resultsList.setHorizResizeInstruction( 2 );
        resultsList.setVertResizeInstruction( 16 );
        resultsList.setAutoResizeSubviews( true );
        
        this.addComponent( resultsList );

        //
        // Done building contents
        this.endComponents();
        
        // The dialog buttons
        okButton = this.addButton( "Search", OK_CMD );
        this.setDefaultButton( okButton );
        watchButton = this.addButton( "Watch", WATCH_CMD );
        // Watch stays off until performCommand sees a row selected.
        watchButton.setEnabled( false );
        // Titled OK because it dismisses the dialog; it is retitled Stop while a search runs and
        // back to OK when the search ends.
        cancelButton = this.addButton( "OK", CANCEL_CMD );

        this.setTitle( "Directory search" );
        this.setMinSize( 433, 300 );

        nameText.setFocusedView();
    }

    /**
     * Establish a logo for a directory service.  If the named
     * service cannot be identified the logo is left unchanged.
     */
    public void addLogo( String svcName )
    {
        // Besides the logo, this replaces ds, the service used by Search and by the logo click.
        ds = Directory.getDirectoryService( svcName );
        if ( ds == null )
        {
            return;
        }

        logoButton.setImage( ds.getLogo() );
        logoButton.setTip( ds.getURL() );
        logoButton.sizeToMinSize();
        ((View) dialogView()).setDirty( true );
    }

    public void performCommand( String command, Object argument )
    {
        // A row was selected: allow watching
        if ( "rowIsSelected".equals( command )
             && _vizo != null )
        {
            // Watch is enabled only when a Vizodex exists, because adding peers requires one.
            watchButton.setEnabled( true );
        }
        else if ( "rowIsDelected".equals( command ) )
        {
            // Turns Watch off only once no selected rows remain, so deselecting one of several
            // rows leaves it on.
            if ( resultsList.getSelectedRows() == null ) watchButton.setEnabled( false );
        }
        // If directory service choice changes, replace the service logo
        else if ( DIR_CHANGE_CMD.equals( command ) )
        {
            addLogo( servicePopup.selectedItem().title() );
        }
        // If user clicks directory icon, bring up that service's URL
        else if ( GOTO_DIR_URL_CMD.equals( command ) )
        {
            if ( ds != null ) PlatformUtils.displayURL( ds.getURL() );
        }
        // Run a search
        else if ( OK_CMD.equals( command ) )
        {
            // The wait cursor covers only the call that starts the lookup; results arrive later
            // through searchComplete or searchFailed.
            Main.setWaitCursor( true );
            if ( ds != null )
            {
                // Recording the service before lookup lets Cancel stop it, and disabling Search
                // and Watch blocks a second search until this one ends.
                _lookup = ds;
                okButton.setEnabled( false );
                watchButton.setEnabled( false );
                cancelButton.setTitle( "Stop" );

                ds.lookup( _buildSearchFilter(), this, true );
            }
            Main.setWaitCursor( false );
        }
        // Cancel clicked: finish search, or dismiss dialog
        else if ( CANCEL_CMD.equals( command ) )
        {
            // Reads _lookup once, so the null check and cancel() see the same value even if
            // searchComplete clears the field in the meantime.
            DirectoryService lookup = _lookup;
            if ( lookup != null ) // Stop the search
            {
                lookup.cancel();
                _lookup = null;

                okButton.setEnabled( true );
                // Watch is not re-enabled here; it comes back only when a row is next selected.
                cancelButton.setTitle( "OK" );
            }
            else // normal cancellation -- dismiss
                this.hide();
        }
        // Watch selected rows
        else if ( WATCH_CMD.equals( command )
                  || "rowIsActivated".equals( command ) )
        {
            // The Watch button and a row activation in the grid both end up here and add every
            // selected row.
            int[] rows = resultsList.getSelectedRows();
            if ( rows != null ) _addSelections( rows );
        }
        // Handle batch results from DirectoryService.lookup()
        //
        // Fill the results list with the persons matching the search
        else if ( SEARCH_BS.equals( command ) )
        {
            // The argument is the enumeration that searchComplete passed to
            // performCommandInMainThread.
            _doSearchComplete( (Enumeration) argument );
        }
        else super.performCommand( command, argument );
    }

    /**
     * Add peers for all selected rows.
     */
    private void _addSelections( int[] selRows )
    {
        for ( int i=0; i<selRows.length; i++ )
        {
            // The row user object is the WhoDP URL that _doSearchComplete stored for the row, and
            // column 0 holds the display name.
            String whodp = (String)
                resultsList.getRowValue( selRows[i], "rowUserObject" );
            String name = (String)
                resultsList.getCellValue( selRows[i], 0, "cellString" );

            if ( whodp != null && whodp.length() != 0 )
            {
                try
                {
                    System.out.println( "Adding "+whodp+" for "+name );
                    PeerVizCard peer = PeerVizCard.cardFor( whodp );
                    // Without a Vizodex, as in main, the card is built but not added anywhere.
                    if ( _vizo != null ) _vizo.addPeerTop( peer );
                }
                catch ( MalformedURLException mue )
                {
                    Alert.notify( "Unable to add "+name
                                      +": Malformed WhoDP URL" );
                }
            }
            else
            {
                // An empty URL means the entry had no whodp attribute, so the user is shown
                // missingWhoDPDialog instead.
                missingWhoDPDialog mwdd = new missingWhoDPDialog( name,
                                                                  _myCard );
                mwdd.show();
            }
            // Each processed row is deselected, so a later Watch does not add it again.
            resultsList.deselectRow( selRows[i], true );
        }
    }

    /**
     * Build the Dialog modifier popup menus.
     */
    private DingPopup _makeModMenu( int x, int y, int w, int h )
    {
        DingPopup popup = new DingPopup( x, y, w, h );

        // Item titles are what _mapSearchMod reads; the second argument is each item's command.
        popup.addItem( CONTAINS, "modContains" );
        popup.addItem( IS, "modIs" );
        popup.addItem( STARTS, "modStarts" );
        popup.addItem( ENDS, "modEnds" );
        popup.addItem( APPROX, "modApprox" );

        return popup;
    }

    /**
     * Given one of the menu item names above, return the
     * corresponding DirectorySearchParams integer index.
     */
    private int _mapSearchMod( String modStr )
    {
        // Defaults to SIMILAR_MOD, so sounds like, and any title not listed below, maps to 4;
        // starts with maps to STARTS_MOD, which is 2.
        int mod = DirectorySearchParams.SIMILAR_MOD;
        
        if ( CONTAINS.equals( modStr ) )
            mod = DirectorySearchParams.CONTAINS_MOD;
        else if ( IS.equals( modStr ) )
            mod = DirectorySearchParams.IS_MOD;
        else if ( STARTS.equals( modStr ) )
            mod = DirectorySearchParams.STARTS_MOD;
        else if ( ENDS.equals( modStr ) )
            mod = DirectorySearchParams.ENDS_MOD;

        Debug.println( modStr+" maps to "+mod );
        return mod;
    }
        
    /**
     * Visit all the fields of the dialog and assemble the LDAP search
     * parameters from the populated ones.
     */
    private DirectorySearchParams _buildSearchFilter()
    {
        DirectorySearchParams params = new DirectorySearchParams();

        // Name
        String nameStr = nameText.stringValue();
        // Blank fields add no criterion; with all three blank the params hold none, and
        // DirectorySearchParams.toString yields a match-everything filter.
        if ( nameStr != null && nameStr.length() > 0 )
            params.addCriterion( DirectorySearchParams.NAME_FLD[0],
                                 nameStr,
                                 _mapSearchMod( nameModPopup.selectedItem().title() ) );

        // Email
        String mailStr = emailText.stringValue();
        if ( mailStr != null && mailStr.length() > 0 )
            params.addCriterion( DirectorySearchParams.EMAIL_FLD[0],
                                 mailStr,
                                 _mapSearchMod( emailModPopup.selectedItem().title() ) );

        // Organization
        String orgStr = orgText.stringValue();
        if ( orgStr != null && orgStr.length() > 0 )
            params.addCriterion( DirectorySearchParams.ORG_FLD[0],
                                 orgStr,
                                 _mapSearchMod( orgModPopup.selectedItem().title() ) );

        return params;
    }

    /**
     * Takes the result set of a query just completed and hands it
     * to the main event thread, where the results list is filled.
     */
    public void searchComplete( Enumeration result )
    {
        // Cleared before posting, so a click on the button after the results arrive dismisses the
        // dialog instead of cancelling.
        _lookup = null;
        // This callback may arrive off the main thread, so the grid is updated only after
        // performCommandInMainThread hands the results back to the main thread.
        Main.getMain().performCommandInMainThread(
            this,
            SEARCH_BS,
            result,
            false );
    }

    /**
     * Given an enumeration of LDAPEntry objects, put one row per entry
     * into the results list with its name, email, organization and
     * WhoDP URL.
     */
    private void _doSearchComplete( Enumeration entries )
    {
        boolean gotMatch = false;
        StringBuffer sb = new StringBuffer();
        // Row counter: rc is the index of the row just appended, since the grid was emptied first.
        int rc = 0;

        // Each search replaces the previous results instead of appending.
        resultsList.deleteAllRows();
        while ( entries.hasMoreElements() )
        {
            gotMatch = true;
            LDAPEntry entry = (LDAPEntry) entries.nextElement();

            // Examine each attribute
            Enumeration attrs = entry.getAttributeSet().getAttributes();

            String name = "";
            String firstName = "";
            String lastName = "";
            String org = "";
            String whodp = "";
            String email = "";

            while ( attrs.hasMoreElements() )
            {
                LDAPAttribute attr = (LDAPAttribute) attrs.nextElement();

                Debug.println( "%%% Attribute: " + attr.getName() );
                Debug.println( "%%% Value(s): " + _flattenValues( attr.getStringValues() ) );

                // Attribute names are matched case-insensitively against each alias list, and
                // multi-valued attributes are joined with ", "; attributes in no list are ignored.
                if ( _stringMatchIn( DirectorySearchParams.NAME_FLD,
                                     attr.getName() ) )
                    name = _flattenValues( attr.getStringValues() );
                else if ( _stringMatchIn( DirectorySearchParams.EMAIL_FLD,
                                          attr.getName() ) )
                    email = _flattenValues( attr.getStringValues() );
                else if ( _stringMatchIn( DirectorySearchParams.ORG_FLD,
                                          attr.getName() ) )
                    org = _flattenValues( attr.getStringValues() );
                else if ( _stringMatchIn( DirectorySearchParams.WHODP_FLD,
                                          attr.getName() ) )
                    whodp = _flattenValues( attr.getStringValues() );
                else if ( _stringMatchIn( DirectorySearchParams.FIRST_NAME_FLD,
                                          attr.getName() ) )
                    firstName = _flattenValues( attr.getStringValues() );
                else if ( _stringMatchIn( DirectorySearchParams.LAST_NAME_FLD,
                                          attr.getName() ) )
                    lastName = _flattenValues( attr.getStringValues() );
            }

            // Construct the name from first and last names, if any
            if ( name.equals( "" ) )
                name = firstName + ' ' + lastName;
            // Unless the org attribute is present, dig it out of the DN
            if ( org.equals( "" ) )
                org = _getOrgFromDN( entry.getDN() );

            // Unload the stuff into the table
            //
            resultsList.addRows( 1 );
            // The buffer is reused for every entry, so it is reset before the four fields are
            // joined with pipes in heading order.
            sb.setLength( 0 );
            sb.append( name ).append( '|' );
            sb.append( email ).append( '|' );
            sb.append( org ).append( '|' );
            sb.append( whodp );
            // Fills row rc from the pipe-separated string, one field per column.
            resultsList.setStrings( 1, rc, 
                                    1, 0,
                                    sb.toString() );
            MlResources mlr = new MlResources();
            // The WhoDP URL is stored as the row's user object, which _addSelections reads back.
            mlr.add( "row", rc );
            mlr.add( "rowUserObject", whodp != null ? whodp : "" );
            mlr.add( "cellAlignment", 0 );
            resultsList.setValues( mlr );
            rc++;
        }
                
        // gotMatch stays false only when the enumeration was empty.
        if ( !gotMatch )
        {
            Alert.notify( "No matches found." );
        }

        // Allow a new search
        okButton.setEnabled( true );
        cancelButton.setTitle( "OK" );
    }

    private boolean _stringMatchIn( String[] patterns, String s )
    {
        boolean retn = false;

        // Stops at the first case-insensitive match; an empty pattern array gives false. Example:
        // CN matches NAME_FLD because it equals cn ignoring case.
        for ( int i=0; !retn && i<patterns.length; i++ )
            retn = s.equalsIgnoreCase( patterns[i] );

        return retn;
    }

    private String _getOrgFromDN( String dn )
    {
        String retn = "";

        // Splitting on both comma and equals gives alternating name and value tokens: uid, u1, o,
        // Sales, c, US. Each non-matching name skips its value.
        StringTokenizer st = new StringTokenizer( dn, ",=" );
        while ( st.hasMoreElements() )
        {
            String attrName = st.nextToken().trim();
            if ( _stringMatchIn( DirectorySearchParams.ORG_FLD, attrName ) )
            {
                retn = st.nextToken().trim();
                break;
            }
            else
                st.nextToken();
        }

        // Empty when no component of the DN names an organization.
        return retn;
    }

    /**
     * Joins values in order: a and b give "a, b"; a single value comes back unchanged and no
     * values give an empty string.
     */
    private String _flattenValues( Enumeration vals )
    {
        String retn = "";
        boolean gotOne = true;

        while ( vals.hasMoreElements() )
        {
            if ( gotOne )
            {
                retn = (String) vals.nextElement();
                gotOne = false;
            }
            else retn += ", " + (String) vals.nextElement();            
        }

        return retn;
    }

    public void searchFailed( String reason  )
    {
        // Restores the idle state, like the end of _doSearchComplete, after showing the reason.
        _lookup = null;
        Alert.error( reason );
        okButton.setEnabled( true );
        cancelButton.setTitle( "OK" );
    }

    public static void main( String[] args )
    {
        // Standalone harness: Directory is initialized before the dialog so the service popup can
        // list services. Main runs on its own thread, and with no Vizodex, Watch never becomes
        // enabled.
        Directory.init();
        Thread mainThread = new Thread( new Main() );
        mainThread.start();
        DirectorySearchDialog dialog = new DirectorySearchDialog( null );
        dialog.showModally();
    }

    public static void debugViewsOn( View root )
    {
        // Logs the tree depth-first and turns on graphics debug option 1 for every descendant of
        // root, though not for root itself.
        Vector subview = root.subviews();

        Debug.println( "root is "+root+" and has "+subview );

        if ( subview == null || subview.size() <= 0 ) return;

        netscape.util.Enumeration e = subview.elements();
        while ( e.hasMoreElements() )
        {
            View item = (View) e.nextElement();

            Debug.println( "item is "+item );

            debugViewsOn( item );
            item.setGraphicsDebugOptions( 1 );
        }
    }
}
