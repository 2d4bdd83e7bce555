package hu.telvilia.cryptosigno.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Resource bundle read from XML properties files (the format of Properties.loadFromXML).
 * GetBundle looks for base_language_COUNTRY.xml, base_language.xml and base.xml on the class path
 * of the given owner; the more specific files take precedence and the others are their parents.
 */
public class XmlResourceBundle extends ResourceBundle
{
  protected Properties Props;

  protected XmlResourceBundle(Properties props)
  {
    Props = props;
  }

  /**
   * @param basename resource path without locale suffix and ".xml", e.g. "resources/common/gui/X"
   * @param locale   the wanted locale (null: the default locale)
   * @param owner    its class loader finds the files (null: this class's loader)
   * @throws MissingResourceException if not one of the files exists
   */
  public static XmlResourceBundle GetBundle(String basename, Locale locale, Object owner) throws MissingResourceException
  {
    if (locale == null) locale = Locale.getDefault();
    ClassLoader loader = (owner != null) ? owner.getClass().getClassLoader() : XmlResourceBundle.class.getClassLoader();
    if (loader == null) loader = ClassLoader.getSystemClassLoader();

    String[] names = {
      basename,
      basename + "_" + locale.getLanguage(),
      basename + "_" + locale.getLanguage() + "_" + locale.getCountry()
    };
    XmlResourceBundle bundle = null;
    String last = null;
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      if (name.endsWith("_") || name.equals(last)) continue;
      last = name;
      Properties props = Load(loader, name + ".xml");
      if (props == null) continue;
      XmlResourceBundle child = new XmlResourceBundle(props);
      if (bundle != null) child.setParent(bundle);
      bundle = child;
    }
    if (bundle == null) {
      throw new MissingResourceException("Can't find XML bundle for base name " + basename + ", locale " + locale,
                                         XmlResourceBundle.class.getName(), basename);
    }
    return bundle;
  }

  private static Properties Load(ClassLoader loader, String resource)
  {
    String path = resource.startsWith("/") ? resource.substring(1) : resource;
    InputStream is = loader.getResourceAsStream(path);
    if (is == null) return null;
    try {
      Properties props = new Properties();
      props.loadFromXML(is);
      return props;
    }
    catch (IOException e) {
      MissingResourceException mre = new MissingResourceException("Can't read " + path + ": " + e.getMessage(),
                                                                  XmlResourceBundle.class.getName(), path);
      mre.initCause(e);
      throw mre;
    }
    finally {
      try { is.close(); } catch (IOException e) { /* closing only */ }
    }
  }

  protected Object handleGetObject(String key)
  {
    if (key == null) throw new NullPointerException();
    return Props.getProperty(key);
  }

  public Enumeration getKeys()
  {
    java.util.Set keys = new java.util.HashSet(Props.keySet());
    if (parent != null) keys.addAll(Collections.list(parent.getKeys()));
    return Collections.enumeration(keys);
  }
}
