package com.calveria.ecl.pluglet.scripting.actions.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages data provider for this plugin.
 * 
 */
public class Messages {

  private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.scripting.Messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  /**
   * Returns the translation identified by the key specified.
   * 
   * @param key
   *          Key identifying a text.
   * @return The requested text.
   */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e) {
      // A missing key yields the key wrapped in exclamation marks, e.g. "!title!", so an absent
      // translation shows up in the UI instead of throwing.
      return '!' + key + '!';
    }
  }
}
