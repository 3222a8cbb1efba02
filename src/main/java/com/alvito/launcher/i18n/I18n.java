/*
 * Keeps the current UI locale and its loaded message bundle as static state shared by the whole
 * application. The static initializer loads the Russian bundle before the first lookup. setLocale
 * swaps the bundle and then updates the observable locale property, so bound UI can refresh. get
 * looks up keys and falls back to returning the key itself when it is missing.
 */
package com.alvito.launcher.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class I18n {

    private static final Logger log = LoggerFactory.getLogger(I18n.class);
    private static final String BUNDLE_BASE = "i18n.messages";

    /**
     * Observable, so UI code can react to locale changes through localeProperty.
     */
    private static final ObjectProperty<Locale> locale =
            new SimpleObjectProperty<>(Locale.forLanguageTag("ru"));

    private static ResourceBundle bundle;

    static {
        loadBundle(locale.get());
    }

    private I18n() {}

    public static void setLocale(String languageTag) {
        // The bundle is reloaded before the property is set, so a listener calling get() already
        // reads the new locale's strings.
        Locale target = Locale.forLanguageTag(languageTag);
        loadBundle(target);
        locale.set(target);
        log.info("Locale set to: {}", languageTag);
    }

    public static Locale getLocale() {
        return locale.get();
    }

    public static ObjectProperty<Locale> localeProperty() {
        return locale;
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    public static String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String get(String key, Object... args) {
        try {
            // A missing key returns the raw key unformatted, so get("x", 5) gives x. A bad pattern
            // or argument mismatch throws IllegalFormatException, which is not caught here.
            return String.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    private static void loadBundle(Locale target) {
        try {
            // The no-fallback control stops the lookup from trying the JVM default locale, so only
            // the target locale's candidates and the base file are searched.
            bundle = ResourceBundle.getBundle(BUNDLE_BASE, target,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            log.warn("Resource bundle not found for locale {}, falling back to default", target);
            // If the root bundle is also absent, this throws MissingResourceException; when it
            // runs from the static initializer, the class fails to load.
            bundle = ResourceBundle.getBundle(BUNDLE_BASE, Locale.ROOT,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
    }
}
