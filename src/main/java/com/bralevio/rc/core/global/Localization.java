/*
 * Loads the app's UI strings from localization XML and looks them up by ID. Strings come first
 * from a copy persisted in private storage, which counts only for the same app version code, and
 * otherwise from a raw resource chosen by the default locale ID. The constructor registers the
 * static instance, works out the device locale ID and calls checkWithServer. checkWithServer loads
 * the strings, decides whether ready() must report false until GetLocalizationServerRequest
 * reaches DONE, and sends that request.
 */
package com.bralevio.rc.core.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.server.GetLocalizationServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Localization implements ServerRequest.ChangeListener {
  /**
   * This file holds a serialized PersistedXML object in app-private storage, not raw XML.
   */
  private  static final String FILE_NAME = "localization.xml";
  private static final String DEFAULT_DEFAULT_LOCALE_ID = "en_us";
  
  public enum LoadedFrom {
    NONE,
    RESOURCE,
    PERSISTENCE
  }

  private static Localization _instance = null;

  private int _defaultXmlResource;
  /**
   * Stays true until checkWithServer finds the loaded strings good enough or the server request
   * reaches DONE; ready() reports false in the meantime.
   */
  private boolean _waitForLocalization = true;
  private String _productName;
  private Map<String /*id*/, String/*text*/> _strings;
  private Context _context;
  private String _localeID;
  /**
   * Pre-loaded, packaged localization ID.
   */
  private final String _preloadedLocaleID;

  private static final String TEXT_PREFIX = "::";

  public Localization(Context context, String productName, String defaultLocaleID) {
    Logger.logD("Localization: constructor");
    // Each construction replaces the static instance, so the most recently created one is what
    // getInstance, getString and ready see until stop clears it.
    _instance = this;
    _context = context;
    _productName = productName;

    _defaultXmlResource = getDefaultXmlResource(context, defaultLocaleID);
    
    final Locale locale = Locale.getDefault();
    Logger.logV("Locale: " + locale.getCountry()+" "+locale.getLanguage());

    // Builds the device ID with a hyphen: language "fr" and country "CA" give "fr-CA", a language
    // alone gives "fr", and no language gives an empty string.
    final String langid = locale.getLanguage();
    if (langid.length()>0) {
      final String countryid = locale.getCountry();
      if (countryid.length()>0) {
        _localeID = langid+"-"+countryid;
      } else {
        _localeID = langid;
      }
    } else {
      _localeID = "";
    }
    
    // Kept exactly as passed, possibly null or empty, even though the resource lookup above
    // substitutes "en_us" for an empty value.
    _preloadedLocaleID = defaultLocaleID;

    checkWithServer();
  }

  private int getDefaultXmlResource(Context context, String defaultLocaleID) {
    if (TextUtils.isEmpty(defaultLocaleID)) {
      defaultLocaleID = DEFAULT_DEFAULT_LOCALE_ID;
    }

    // Resource names use lowercase and underscores, so "en-US" looks for the raw resource
    // localization_en_us. getIdentifier returns 0 when the resource is absent, which makes the
    // later resource load fail.
    final String resName = "localization_"+fixLocale(defaultLocaleID);
    final int resid = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
    Logger.logI("L: resName="+resName+", id="+resid);
    return resid;
  }

  private String fixLocale(final String src) {
    return src.toLowerCase().replace('-', '_');
  }

  public void stop(){
    _instance = null;
  }

  public static boolean ready() {
    if(_instance == null || _instance._waitForLocalization) {
      return false;
    }
    return true;
  }

  private void checkWithServer() {
    Logger.logD("Localization: checkWithServer");
    final LoadedFrom loadedFrom = load();
    final String lastRequestedLocaleID = getLastRequestedLocaleID();
    Logger.logI("LO loaded [last:"+lastRequestedLocaleID+"] [devide:"+_localeID+"] [default:"+_preloadedLocaleID+"]");
    // With no earlier server request, wait when the packaged locale does not start with the device
    // ID (packaged "en-US", device "fr-CA"), or when the strings were not loaded from the
    // resource. An empty device ID matches every packaged ID.
    if (lastRequestedLocaleID == null) {
      if (_preloadedLocaleID != null && !_preloadedLocaleID.startsWith(_localeID)) {
        Logger.logV("LO WFL 1");
        _waitForLocalization = true;
      } else {
        if (loadedFrom != LoadedFrom.RESOURCE) {
          Logger.logV("LO WFL 2");
          _waitForLocalization = true;
        } else {
          _waitForLocalization = false;
        }
      }
    } else {
      // After an earlier request, wait if the device locale has changed since then, if only the
      // packaged resource loaded on a non-English device, or if nothing loaded at all.
      if (! _localeID.equals(lastRequestedLocaleID)) {
        Logger.logV("LO WFL 3");
        _waitForLocalization = true;
      } else {
        if (loadedFrom == LoadedFrom.RESOURCE && ! _localeID.startsWith("en")) {
          Logger.logV("LO WFL 4");
          _waitForLocalization = true;
        } else if (loadedFrom == LoadedFrom.NONE) {
          Logger.logV("LO WFL 5");
          _waitForLocalization = true;
        } else {
          _waitForLocalization = false;
        }
      }
    }
    Logger.logV("LO _waitForLocalization:"+_waitForLocalization);
    Logger.logD("Localization: checkWithServer: sending request");

    // The request is sent on every construction, whether or not we wait; the wait flag is passed
    // to it, and this object hears of completion through onRequestPhaseChange.
    final GetLocalizationServerRequest serverRequest = new GetLocalizationServerRequest(_localeID, _waitForLocalization);
    serverRequest.addChangeListener(this);
    serverRequest.send();
  }

  private static final String PREF_LOCALE_ID = "localeId";

  /**
   * Returns the locale ID we last requested from the server.
   */
  private String getLastRequestedLocaleID() {
    final SharedPreferences prefs = AppletApplication.getInstance().getPreferences();
    return prefs.getString(PREF_LOCALE_ID, null);
  }

  public static Localization getInstance() {
    return _instance;
  }

  public synchronized String getLocaleID() {
    return _localeID;
  }

  public  String getPreloadedLocaleID() {
    return "en-US";
  }


  public LoadedFrom load() {
    final LoadedFrom loadedFrom;
    if (loadPersistedXML()) {
      Logger.logD("Localization: load - from persisted XML");
      loadedFrom = LoadedFrom.PERSISTENCE;
    } else if (loadXMLFromResource()) {
      Logger.logD("Localization: load - from resource");
      loadedFrom = LoadedFrom.RESOURCE;
    } else {
      Logger.logD("Localization: load - NONE");
      loadedFrom = LoadedFrom.NONE;
    }
    return loadedFrom;
  }

  private boolean loadPersistedXML() {
    boolean result = false;
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(_context.openFileInput(FILE_NAME));
      final PersistedXML persistedXML = (PersistedXML)ois.readObject();
      // A copy saved by a different app version code is ignored but kept, so loading falls back to
      // the resource until setXML overwrites the copy; only a copy that fails to parse is deleted.
      if (persistedXML.getVersion() == Utils.getVersionCode()) {
        result = loadXML(persistedXML.getXML());
        if(!result) {
          _context.deleteFile(FILE_NAME);
        }
      }
    }catch(final FileNotFoundException notFound) {
      Logger.logV("LO LPX no file yet.");
    }catch(final Exception ex) {
      Logger.logE("LO LPX EX", ex);
    }finally{
      if (ois !=null ) {
        try{
          ois.close();
        }catch(final IOException ioe) {
          Logger.logW("Failed closing input stream.", ioe);
        }
      }

    }
    return result;
  }

  private boolean loadXMLFromResource() {
    boolean result = false;
    InputStream is = null;
    try {
      is = _context.getResources().openRawResource(_defaultXmlResource);
      if(is!= null) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buffer = new byte[10000];
        // Copies the whole resource into memory in 10000-byte chunks until read returns -1.
        for(int count; (count = is.read(buffer))>-1; os.write(buffer, 0, count) );
        final byte[] bytes = os.toByteArray();
        result = loadXML(bytes);
      }
    }catch(final Exception ex) {
      Logger.logE("LO LXFR EX", ex);
    }finally {
      if (is !=null ) {
        try{
          is.close();
        }catch(final IOException ioe) {
          Logger.logW("Failed closing input stream.", ioe);
        }
      }

    }
    return result;
  }

  @SuppressWarnings("deprecation")
  private synchronized boolean loadXML(byte[] bytes) {
    boolean result = true;
    Logger.logV("LO LX BEGINS");
    try {
      Element localizationElement = XMLUtils.getDocumentElement(bytes);
      if (localizationElement == null) {
        result = false;
        Logger.logE("LO LX localizationElement is null.");
      } else {
        // The new map replaces _strings before any children are read, so earlier strings are lost
        // even if parsing then throws and result becomes false.
        _strings = new HashMap<String, String>();
        for(Node node = localizationElement.getFirstChild(); node!=null; node=node.getNextSibling()) {
          // Only String elements nested in Strings elements directly under the root are read; when
          // an id repeats, its last text wins.
          if (XMLUtils.isElement(node, "Strings")) {
            for(Node n = node.getFirstChild(); n!=null; n=n.getNextSibling()) {
              if (XMLUtils.isElement(n, "String")) {
                Element stringElement = (Element) n;
                final String id = XMLUtils.getAttributeStringValue(stringElement, "id");
                String text = XMLUtils.getElementStringValue(stringElement);
                if (_productName != null) {
                  // The longer literal is replaced first because it contains the shorter one; in
                  // the reverse order, its first word would be left in front of the product name.
                  text = Utils.replaceAll(text, "Nobex Radio Companion", _productName);
                  text = Utils.replaceAll(text, "Radio Companion", _productName);
                }
                _strings.put(id, text);
              }
            }
          }
        }
        Logger.logV("LO LX ENDS");
      }
    }catch(final Exception ex) {
      result = false;
      Logger.logE("LO LX EX.", ex);
      Logger.logV("LO LX ENDS");
    }
    return result;
  }

  /**
   * Loads lazily when nothing has been loaded yet. Returns an empty string, never null, when there
   * is no instance, no strings could be loaded, or the ID is missing.
   */
  public static synchronized String getString(String id) {
    String result = "";
    final Localization locale = getInstance();
    if (locale != null) {
      if (locale._strings == null) {
        locale.load();
      }
      // Nothing could be loaded: keep the empty string
      if (locale._strings != null) {
        result = locale._strings.get(id);
      }
      if(result == null) {
        result = "";
      }
    }
    return result;
  }

  public void setXML(String localeId, byte[] xml) {
    try{
      final PersistedXML pXml = new PersistedXML(xml, Utils.getVersionCode());
      final ObjectOutputStream oos = new ObjectOutputStream(_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
      try{
        oos.writeObject(pXml);
      }finally{
        oos.close();
      }
      final SharedPreferences prefs = AppletApplication.getInstance().getPreferences();
      // The locale ID is recorded only after the file is written, so a failed write keeps the
      // previous ID. The in-memory strings stay unchanged until load runs again.
      prefs.edit().putString(PREF_LOCALE_ID, localeId).commit();
    }catch(final Exception ex) {
      Logger.logE("Failed persisting XML.", ex);
    }
  }

  private static class PersistedXML implements Serializable {
    static final long serialVersionUID = 1L;
    private byte[] _bytes;
    private int _version;

    PersistedXML(byte[] bytes, int version) {
      _bytes = bytes;
      _version = version;
    }

    byte[] getXML() {
      return _bytes;
    }

    int getVersion() {
      return _version;
    }
  }

  /**
   * The varargs carry an indentation prefix for debug logging. A non-null first value logs each
   * view's class name, indented two more spaces per level. A call with no values logs nothing and
   * passes null down, which keeps the children silent too.
   */
  public static void localize(View view, String... strings) {
    if (view == null) {
      Logger.logW("L: localize got null.");
    } else {
      String delim = null;
      if (strings.length > 0) {
        if (strings[0] != null) {
          String spaces = "";
          if (strings.length == 1) {
            spaces = strings[0];
          }
          Logger.logE(spaces + view.getClass().getName());
          delim = spaces + "  ";
        }
      }

      if (view instanceof ViewGroup) {
        ViewGroup group  = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          View child = group.getChildAt(i);
          localize(child, delim);
        }
      }
      if (view instanceof TextView) {
        TextView textView = (TextView) view;
        String hint = (String) textView.getHint();
        if (hint != null && hint.startsWith(TEXT_PREFIX) ) {
          textView.setHint( getString(hint.substring(TEXT_PREFIX.length())) );
        }

        // For an EditText only the hint is replaced. Other TextViews also have their text
        // replaced, but only when getText returns a plain String rather than styled text.
        if ( ! (textView instanceof EditText) ) {
          Object content = textView.getText();
          if (content instanceof String) {
            String text = (String) content;
            if (text != null && text.startsWith(TEXT_PREFIX) ) {
              textView.setText( getString(text.substring(TEXT_PREFIX.length())) );
            }
          }
        }
      }
    }
  }

  @Override
  public void onRequestPhaseChange(final ServerRequest request) {
    Logger.logD("Localization: onRequestPhaseChange "+request.getPhase());
    // Only the DONE phase clears the wait flag; other phases are just logged, and the strings are
    // not reloaded here.
    if (request.getPhase()==ServerRequest.Phase.DONE) {
      _waitForLocalization = false;
    }
  }
}
