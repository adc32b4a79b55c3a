package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import jgl.Array;

/**
   A set of sounds described by a URL (aside from the filename).
*/
public class DingSoundSet {
    private static DingSoundSet _defaultSoundSet = null;

    public static final String SOUND_DEFAULT_SCHEME = "default";
    public static final String SOUND_CONNECT_URL = "connect.au";
    public static final String SOUND_DISCONNECT_URL = "disconnect.au";
    public static final String SOUND_AVAILABLE_URL = "available.au";
    public static final String SOUND_BUSY_URL = "busy.au";
    public static final String SOUND_DING_URL = "ding.au";
    public static final String SOUND_BUSY_DING_URL = "busyDing.au";
    public static final String SOUND_ALERT_URL = "alert.au";
    public static final String SOUND_CHAT_ALERT_URL = "chatAlert.au";

    private String _urlBase;

    /**
     * _urlBase stays null if the path cannot be turned into a URL. Constructing the instance also
     * sets the sounds-on preference to initializeNow.
     */
    private DingSoundSet(boolean initializeNow) {
        try {
	    _urlBase =
	       PlatformUtils.getFileNameAsURL(System.getProperty("user.dir")
					  +"/sounds");
        } catch (Exception ex) {
            Debug.println("Sound exception: " + ex);
        }
	DingPrefs.setSoundsOn(initializeNow);
    }


    /**
     * init() runs on every call, not only when the instance is first created.
     */
    public static DingSoundSet getDingSoundSet() {
        if (_defaultSoundSet == null) {
            _defaultSoundSet = new DingSoundSet(DingPrefs.soundsOn());
        }
        _defaultSoundSet.init();
        return _defaultSoundSet;
    }

    public void init() {
    }

    /** Get a list of the sound schemes */
    public static Array getSchemes() {
	String base = System.getProperty("user.dir")+File.separator+"sounds";
	Array scs = new Array();
	// list() returns null when the folder is missing or not a directory, giving an empty scheme
	// list.
	String [] str = new File(base).list();
	if (str == null) {
	    return scs;
	}
	for (int i=0;i<str.length;i++) {
	    if (new File(base+File.separator+str[i]).isDirectory()) {
		scs.add(str[i]);
	    }
	}
	return scs;
    }

    /**
    Play the named sound from the current scheme, but only if sounds are on.
    */
    public static void play(String name) {
	// Fetching the instance first means the constructor has set up the sound base before the first
	// check.
	DingSoundSet sounds = getDingSoundSet();	    

	if (!DingPrefs.soundsOn()) {
	    return;
	}

	// The preference stored under name wins over name itself, and the scheme prefix is added
	// unless already present. For example, scheme "default" with no preference for "ding.au" plays
	// <base>/default/ding.au.
	String scheme = DingPrefs.soundScheme()+"/";
	String filename = DingPrefs.getString(name);

	if (filename == null) filename = name;
	if (!filename.startsWith(scheme))
	    filename = scheme + filename;

	String url =  sounds._urlBase+"/"+filename;
	try {
	    URL u = new URL(url);
	    SimpleSoundPlayer.playSoundFromURL(u);
	} catch (MalformedURLException e) {
	    Debug.debugln("Bad sound URL: "+url);
	    Debug.printException(e);
	}
    }

    /** Get a sound in the current scheme */
    public static String getSound(String name) {
	return DingPrefs.getString(name);
    }
    /** Set a sound in the current scheme */
    public static void setSound(String name,String file) {
	DingPrefs.putString(name,file);
    }
}
