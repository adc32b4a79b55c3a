package welrovik.util;

public class RedirectPfile extends Pfile{
  // !!! need to do error checking in routines for this class.  also,
  // these should all look more like OutputStreams and InputStreams
  // when they are done.

  private FilerInterface filer = Filer.getFiler(); 

  RedirectPfile(FilerInterface f) {
    // this is sort of a hack, but we have to do it so that getFiler()
    // will work properly

    // we call super here with a null name because we don't even have a 
    // name until we're opening a file, and we get the name there (this
    // is kind of a lame design....)
    super(f, null);
    this.filer = f;
  }

  public FilerInterface getFiler() {
    return filer;
  }
}
