/*
 * Builds a dialog where the user picks a font name, size and style from three lists, sees the
 * choice in a preview field and gets it back through font(). The constructor reads the starting
 * font from the given button's title, then lays out the labels, lists, preview, default check box
 * and buttons in a fixed order. Every list item and button targets this object, so each click
 * arrives in performCommand. There one of currentFont, currentSize or currentStyle changes and the
 * whole triple goes to _apply, which keeps selectedFont and the preview in step. Cancel goes back
 * to oldFont, and the default check box loads a preset chosen by the status key.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.ListView;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.View;

public class FontChooser
    extends Dialog
    implements Target  {

    // STATIC VALUES FOR FONTS, SIZES, AND STYLES
    private static final String COURIER = "Courier";
    /**
     * Font names serve as list titles, as list commands and as the names passed to Font.fontNamed,
     * so each string also picks the face that is drawn.
     */
    private static final String DIALOG = "Dialog";
    private static final String DIALOG_INPUT = "DialogInput";
    private static final String HELVETICA = "Helvetica";
    private static final String TIMES_ROMAN = "timesroman";

    /**
     * Size labels are the commands the size list sends; performCommand maps each one back to its
     * number.
     */
    private static final String TEN = "10";
    private static final String TWELVE = "12";
    private static final String FOURTEEN = "14";
    private static final String SIXTEEN = "16";
    private static final String EIGHTEEN = "18";
    private static final String TWENTY = "20";

    /**
     * Style names serve as list titles and as the commands matched in performCommand.
     */
    private static final String BOLD = "Bold";
    private static final String ITALIC = "Italic";
    private static final String PLAIN = "Plain";
    private static final String BOLD_ITALIC = "Bold_Italic";

    // OTHER NONCHANGING VALUES
    private static final String DIALOG_TITLE = "Font Chooser";
    private static final String FONT_NAME_LABEL = "FONT NAMES";
    private static final String FONT_STYLE_LABEL = "FONT STYLES";
    private static final String FONT_SIZE_LABEL = "FONT SIZES";
    private static final String DEMO_TEXT_LABEL = "FONT PREVIEW";
    /**
     * SET_COMMAND and DEFAULT_COMMAND are button titles and also the command strings compared in
     * performCommand, so changing a title changes what performCommand must match.
     */
    private static final String SET_COMMAND = "Set";
    private static final String DEFAULT_COMMAND = "Set to Default Settings";
    private static final String DEMO_STRING = "Demo Font";
    private static final String NAME_TIP = "Select a font";
    private static final String STYLE_TIP = "The extra features to the font";
    private static final String SIZE_TIP = "The size to make the font";
    private static final String  DEMO_TIP = "Sample view of the font according to the selected features";
    private static final String DEFAULT_TIP = "Check this box if you want to revert to the default text settings";

    // COMPONENTS THAT MIGHT BE REFERENCED
    public ListView fontMenu;
    public ListView sizeMenu;
    public ListView styleMenu;
    private Button _setButton;
    private DingTextField _demoField;
    private DingButton _defaultButton;

    // CURRENT FONT INFORMATION
    public Font selectedFont;
    /**
     * Snapshot of the starting font, which doCancel copies back into selectedFont.
     */
    public Font oldFont;
    public Font font;
    public Font labelFont;
    /**
     * currentFont, currentSize and currentStyle start from the constructor's font. Each list click
     * changes one of them, and then all three are applied together.
     */
    public String currentFont;
    /**
     * Key that picks the preset in defaultSetting; equals is called on it, so it must not be null
     * when the check box is clicked.
     */
    public String statusFont;
    public int currentSize;
    public int currentStyle;

    /**
     * Constructor
     */
    public FontChooser(String fontStatus, DingButton doIt) {
        // The button's title is taken as a font name, and its name, size and style seed the
        // current triple so that the lists can preselect the matching items.
        selectedFont = Font.fontNamed(((Button)doIt).title());
        oldFont = selectedFont;
        currentFont = selectedFont.name();
        currentSize = selectedFont.size();
        currentStyle = selectedFont.style();
        // Labels use the default family at size 14 with style 3, the value performCommand assigns
        // for Bold_Italic.
        labelFont = Font.fontNamed(Font.defaultFont().family(),3,14);
        setResizable(false);
        setTitle(DIALOG_TITLE);
        statusFont = fontStatus;
        _setContentView();
    }


    /**
     * Setup the content view
     */
    private void _setContentView() {

        // Setup boxes
        startComponents();
        // Components are added between startComponents and endComponents in rows split by
        // newComponentRow: name and size labels, then the name and size lists, then the style and
        // preview labels, then the style list and preview, and last the check box. Set and Cancel
        // come after the rows.
        addFontLabel();
        addSizeLabel();
        newComponentRow();
        addFontMenu();
        addSizeMenu();
        newComponentRow();
        addStyleLabel();
        addDemoLabel();
        newComponentRow();
        addStyleMenu();
        addDemoBox();
        newComponentRow();
        defaultText();
        endComponents();
        addSetButton();
        addButton("Cancel");

        // Enable buffering on the root view
        ((View)rootView()).setBuffered(true);
    }

    /**
     * Wraps a list in a grooved container and places it at the given position.
     */
    private void _createContainer(ListView list, int x, int y, int width, int height) {
        // The container is exactly the list's size, so the list at 0,0 fills it; the groove border
        // frames it and transparency lets the dialog show through.
        ContainerView box = new ContainerView(0, 0, width, height);
        ((View)box).addSubview(list);
        box.setTransparent(true);
        box.setBorder(BezelBorder.groovedBezel());
        addComponent(box);
        ((View)box).moveTo(x, y);
    }

    /**
     * Adds an etched label with a tip at the given position.
     */
    private void _makeLabel(String text, String tip, int x, int y) {

        EtchedLabel label = new EtchedLabel(text, labelFont);
        label.setTip(tip);
        addComponent(label);
        ((View)label).moveTo(x, y);
    }


    /**
     * Appends an item to the menu, using its name as title and command.
     */
    private void _addMenuItems(ListView menu, String name, int index, String title, int style, int size) {
        // addItem appends, and the new item is then fetched by index, so index must equal the item
        // count before the call; the loops pass 0, 1, 2 in order. Title and command are the same
        // string, so selecting an item sends its visible name.
        menu.addItem();
        menu.itemAt(index).setTitle(name);
        menu.itemAt(index).setCommand(name);
        menu.itemAt(index).setFont(Font.fontNamed(title, style, size));
    }

    /**
     * Adds the check box that reverts to the default settings.
     */
    public void defaultText() {

        // The check box sends DEFAULT_COMMAND to this dialog, and performCommand routes it to
        // defaultSetting.
        _defaultButton = (DingButton)DingButton.createCheckButton(0,0,200,20);
        ((Button)_defaultButton).setTitle(DEFAULT_COMMAND);
        _defaultButton.setTip(DEFAULT_TIP);
        ((Button)_defaultButton).setCommand(DEFAULT_COMMAND);
        ((Button)_defaultButton).setTarget(this);
        addComponent(_defaultButton);

    }

    /**
     * Add a label for the fonts.
     */
    public void addFontLabel() {

        _makeLabel(FONT_NAME_LABEL, NAME_TIP, 0, 0);

    }


    /**
     * Add the fonts menu.
     */
    public void addFontMenu(){

        // Menu containers
        String[] fontNames = {COURIER, DIALOG, DIALOG_INPUT, HELVETICA, TIMES_ROMAN};
        int style = Font.PLAIN;
        int size = 12;

        fontMenu = new ListView(0,0,90,87);
        fontMenu.setTarget(this);

        // Load up font menu
        for (int i = 0; i <= 4; i++) {
            // Each name is drawn in its own face, plain at 12. An item is selected only when
            // currentFont equals a name exactly, so a starting font outside these five leaves
            // nothing selected.
            _addMenuItems(fontMenu, fontNames[i], i, fontNames[i], style, size);
            if (currentFont.equals(fontNames[i]))
                fontMenu.selectItemAt(i);
        }

        // Add menu to a container
        _createContainer(fontMenu,0,20,90,87);
    }


    /**
     * Add a label for the size menu.
     */
    public void addSizeLabel(){

        _makeLabel(FONT_SIZE_LABEL, SIZE_TIP, 115, 0);

    }

    /**
     * Add the sizes menu.
     */
    public void addSizeMenu(){

        // Menu containers
        int[] fontSizes = {10, 12, 14, 16, 18, 20};
        // The two arrays are parallel: sizeNames[j] is the command for fontSizes[j]. Each item is
        // drawn in Helvetica at its own size, so item 2 reads 14 in 14-point type. A starting size
        // not among the six leaves no item selected.
        String[] sizeNames = {TEN, TWELVE, FOURTEEN, SIXTEEN, EIGHTEEN, TWENTY};
        String menuFont = HELVETICA;
        int style = Font.PLAIN;

        sizeMenu = new ListView(0,0,80,140);
        sizeMenu.setTarget(this);

        // Load up sizes menu
        for (int j = 0; j <= 5; j++) {
            _addMenuItems(sizeMenu, sizeNames[j], j, menuFont, style, fontSizes[j]);
            if (currentSize == fontSizes[j])
                sizeMenu.selectItemAt(j);
        }
        // Every row takes the height of item 5, the 20-point entry, so all rows share one height
        // that fits the largest sample.
        sizeMenu.setRowHeight(sizeMenu.itemAt(5).minHeight());

        // Add menu to container
        _createContainer(sizeMenu,115,20,80,140);
    }

    /**
     * Add a label for the style menu.
     */
    public void addStyleLabel(){

        // Add a label for the style menu
        _makeLabel(FONT_STYLE_LABEL, STYLE_TIP, 0, 120);
    }

    /**
     * Add the styles menu.
     */
    public void addStyleMenu(){

        // Load the styles menu
        int[] fontStyles = {Font.PLAIN, Font.BOLD, Font.ITALIC};
        String[] styleNames = {PLAIN, BOLD, ITALIC};
        String menuFont = HELVETICA;
        int size = 12;

        styleMenu = new ListView(0,0,95,53);
        styleMenu.setTarget(this);

        // Add items to ListView
        for (int j1 = 0; j1 <= 2; j1++) {
            // Each style item is drawn in its own style, Helvetica at 12.
            _addMenuItems(styleMenu, styleNames[j1], j1, menuFont, fontStyles[j1], size);
        }
        // The style value is used directly as the list index, which relies on the style values
        // following the list order Plain, Bold, Italic.
        styleMenu.selectItemAt(selectedFont.style());

        // Add menu to container
        _createContainer(styleMenu, 0, 140, 95, 53);
    }

    /**
     * Add a label for the demo box.
     */
    public void addDemoLabel() {

        _makeLabel(DEMO_TEXT_LABEL, DEMO_TIP, 115, 170);
    }

    /**
     * Add the demo box.
     */
    public void addDemoBox() {

        // Setup demo box
        _demoField = new DingTextField(0, 145, 122, 30);
        // The preview starts in the constructor's font, so it agrees with the lists' first
        // selection.
        _demoField.setStringValue(DEMO_STRING);
        ((TextField)_demoField).setFont(Font.fontNamed(currentFont, currentStyle, currentSize));
        addComponent(_demoField);
        ((View)_demoField).moveTo(115, 190);

    }

    /**
     * Adds the button that confirms the selection.
     */
    public void addSetButton() {
        // The button comes from addButton, and its target is set here so that its click reaches
        // performCommand.
        _setButton = addButton(SET_COMMAND);
        _setButton.setTarget(this);
   }

    /**
     * Perform command.
     */
    public void performCommand(String command, Object source) {
         // List items and buttons arrive here with their command string. A list branch changes one
         // value and reapplies the whole triple: with Courier, plain and 12 current, choosing 16
         // calls _apply with Courier, plain and 16. Set hides the dialog once selectedFont is
         // already up to date, and the caller reads it through font().
         if (SET_COMMAND.equals(command)) {
             font();
             hide();
        } else if (COURIER.equals(command)) {
             currentFont = command;
             _apply(currentFont, currentStyle, currentSize);
         } else if (DIALOG.equals(command)) {
             currentFont = command;
             _apply(currentFont, currentStyle, currentSize);
         } else if (DIALOG_INPUT.equals(command)) {
             currentFont = command;
             _apply(currentFont, currentStyle, currentSize);
         } else if (HELVETICA.equals(command)) {
             currentFont = command;
             _apply(currentFont, currentStyle, currentSize);
         } else if (TIMES_ROMAN.equals(command)) {
             currentFont = command;
             _apply(currentFont, currentStyle, currentSize);
         } else if (TEN.equals(command)) {
             currentSize = 10;
             _apply(currentFont, currentStyle, currentSize);
         } else if (TWELVE.equals(command)) {
             currentSize = 12;
             _apply(currentFont, currentStyle, currentSize);
         } else if (FOURTEEN.equals(command)) {
             currentSize = 14;
             _apply(currentFont, currentStyle, currentSize);
         } else if (SIXTEEN.equals(command)) {
             currentSize = 16;
             _apply(currentFont, currentStyle, currentSize);
         } else if (EIGHTEEN.equals(command)) {
             currentSize = 18;
             _apply(currentFont, currentStyle, currentSize);
         } else if (TWENTY.equals(command)) {
             currentSize = 20;
             _apply(currentFont, currentStyle, currentSize);
         } else if (BOLD.equals(command)) {
             currentStyle = 1;
             _apply(currentFont, currentStyle, currentSize);
         } else if (ITALIC.equals(command)) {
             currentStyle = 2;
             _apply(currentFont, currentStyle, currentSize);
         } else if (PLAIN.equals(command)) {
             currentStyle = 0;
             _apply(currentFont, currentStyle, currentSize);
         } else if (BOLD_ITALIC.equals(command)) {
             currentStyle = 3;
             _apply(currentFont, currentStyle, currentSize);
         } else if ("Cancel".equals(command)) {
             // Cancel goes to Dialog's handling just as an unmatched command does.
             super.performCommand(command, source);
         } else if (DEFAULT_COMMAND.equals(command)) {
             defaultSetting();
         } else {
             super.performCommand(command, source);
         }

     }

    /**
     * Returns the font selected by the user.
     */
    public Font font() {
        Font font = null;
        // Gives selectedFont as the last _apply left it, oldFont after doCancel, or the
        // constructor's font if nothing has changed.
        return selectedFont;
    }

    /**
     * Applies the currently selected fonts.
     */

    private void _apply(String newFontName, int newFontStyle, int newFontSize) {

        ((TextField) _demoField).setFont(Font.fontNamed(newFontName, newFontStyle, newFontSize));
        // Only the preview, the current fields and selectedFont change; callers that need the menus
        // to match must select the items themselves, as defaultSetting does.
        selectedFont = new Font(newFontName, newFontStyle, newFontSize);
        // The current fields are set again so that callers passing literals, such as
        // defaultSetting, leave the next performCommand change built on the new triple.
        currentFont = newFontName;
        currentStyle = newFontStyle;
        currentSize = newFontSize;
    }

    /**
     * Sets the defaults for each menu.
     */
    public void defaultSetting() {

        // Each known key applies a Times Roman 12 preset and selects the matching items: font
        // index 4 is TIMES_ROMAN, style index 1 is Bold and 2 is Italic, and size index 1 is 12.
        // The online, busy and offline keys give bold, and text.doingFont gives italic. Any other
        // key changes nothing.
        if (statusFont.equals("text.onlineFont"))  {
            _apply("timesroman", Font.BOLD, 12);
            fontMenu.selectItemAt(4);
            styleMenu.selectItemAt(1);
            sizeMenu.selectItemAt(1);
        } else if (statusFont.equals("text.busyFont")) {
            _apply("timesroman", Font.BOLD, 12);
            fontMenu.selectItemAt(4);
            styleMenu.selectItemAt(1);
            sizeMenu.selectItemAt(1);
        } else if (statusFont.equals("text.offlineFont")) {
            _apply("timesroman", Font.BOLD, 12);
            fontMenu.selectItemAt(4);
            styleMenu.selectItemAt(1);
            sizeMenu.selectItemAt(1);
        } else if (statusFont.equals("text.doingFont")) {
            _apply("timesroman", Font.ITALIC, 12);
            fontMenu.selectItemAt(4);
            styleMenu.selectItemAt(2);
            sizeMenu.selectItemAt(1);
        }
     }

    /**
     * Restores the previous font and closes the window.
     */
    public void doCancel() {

        // Only selectedFont is restored; the preview field and the current fields keep the last
        // choice.
        selectedFont = oldFont;
        hide();
    }
}
