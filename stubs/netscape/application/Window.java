// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** What a window offers its owner: ExternalWindow implements it. */
public interface Window {
    void show();
    void showModally();
    void hide();
    boolean isVisible();
    Rect bounds();
    void setBounds(int x, int y, int width, int height);
    void moveTo(int x, int y);
    void moveBy(int dx, int dy);
    void sizeTo(int width, int height);
    void sizeBy(int dw, int dh);
    void center();
    Size contentSize();
    Size windowSizeForContentSize(int width, int height);
    void setTitle(String title);
    String title();
    void setOwner(WindowOwner owner);
    WindowOwner owner();
    void setResizable(boolean resizable);
    boolean isResizable();
    void addSubview(View view);
    RootView rootView();
}
