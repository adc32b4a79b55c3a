/*
 * Dialog telling the user that their browser was sent to a registration page. It shows that page's
 * address in bold between explanatory lines and offers a single OK button.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Font;

public class WebRegistrationWindow extends Dialog {
	
	final String DIALOG_TITLE = "Ding! WhoDP URL Registration";
	
	final String REGISTER_EXPLAIN1 = "Your web browser has been sent to the following page:";
	final String REGISTER_EXPLAIN2 = "Press OK when you have completed the web based user ";
	final String REGISTER_EXPLAIN3 = "registration and are ready to login to Ding!";
	
	EtchedLabel _registerExplainLabel1;
	EtchedLabel _registerExplainLabel2;
	EtchedLabel _registerExplainLabel3;
	
	EtchedLabel _registrationURLLabel;
	
	public WebRegistrationWindow( String regUrlString ) {
		super();
		setTitle( DIALOG_TITLE );
		
		_registerExplainLabel1 = new EtchedLabel( REGISTER_EXPLAIN1 );
		_registerExplainLabel2 = new EtchedLabel( REGISTER_EXPLAIN2 );
		_registerExplainLabel3 = new EtchedLabel( REGISTER_EXPLAIN3 );
		
		_registrationURLLabel = new EtchedLabel();
		// The bold font keeps the label's current font name and size and changes only the style.
		_registrationURLLabel.setFont( Font.fontNamed( 
				_registrationURLLabel.font().name(),
				Font.BOLD, _registrationURLLabel.font().size() ));
		
		_registrationURLLabel.setStringValue( regUrlString );
		
		startComponents();
		
		// Components are placed row by row in call order between startComponents and
		// endComponents. The empty rows act as spacing around the address.
		newComponentRow(); newComponentRow();
			addComponent( _registerExplainLabel1 );  newComponentRow();
			newComponentRow();
			newComponentRow();  addPad( 25 );
			
			addComponent( _registrationURLLabel );  newComponentRow();
			newComponentRow();
			newComponentRow();
		
			
			addComponent( _registerExplainLabel2 ); newComponentRow();
			addComponent( _registerExplainLabel3 ); newComponentRow();
		
		
		
		endComponents();
		
		addButton( "Ok", "OK" );
	}
	
	public void showModally() {
		super.showModally();
		
		
	}
	
	public boolean exitPressed() {
		// Exit is accepted only when result() is exactly 2; every other value returns false.
		if ( result() != 2 ) {
			return false;
		}
		return true;
	}
}
