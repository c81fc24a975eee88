/*
 * Turns numeric message codes into localized text taken from a per-locale resource named
 * MessageLanguageResource. The shorter numberToText_ overloads fetch the shared system-language
 * resource and pass it to the four-argument form. That form builds keys from an "i" or "e" prefix
 * plus the number, and returns fixed English text when the resource or a key is missing. The
 * resource is held in one static field and is rebuilt whenever the system locale changes.
 */
package com.callazo.green.common;

import java.util.MissingResourceException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ErrorNumberConfigImpl extends ErrorNumber {

    private static PropertyResource systemLanguageResource = null;

    @Bean
    @Scope("prototype")
    public ErrorNumber errorNumber() {
        // Returns the configuration object itself, so every request for this prototype-scoped bean
        // receives this same instance.
        return this;
    }

    protected String numberToText_(int msgNum) {
        // An empty array rather than null is passed, so the lookup still goes through the
        // argument-taking overload.
        return numberToText_(msgNum, getSystemLanguageResource(), false, new String[0]);
    }

    protected String numberToText_(int msgNum, boolean isInfo, Object[] msgArgs) {
        return numberToText_(msgNum, getSystemLanguageResource(), isInfo, msgArgs);
    }

    protected String numberToText_(int msgNum, PropertyResource langPropertyResource,
                               boolean isInfo, Object[] msgArgs) {
        if (langPropertyResource == null) {
            return "The message  #" + msgNum + " can not be retrieved.  Resource bundle not found. ";
        }
        String msg = null;
        if (isInfo) {
            try {
                msg = (msgArgs == null) ?
                        langPropertyResource.lookup("i" + msgNum) :
                        langPropertyResource.lookup("i" + msgNum, msgArgs);

            } catch (MissingResourceException mre) {
                return "The message #" + msgNum + " not found in resource bundle. ";
            }
        } else {
            try {
                String text = (msgArgs == null) ?
                        langPropertyResource.lookup("e" + msgNum) :
                        langPropertyResource.lookup("e" + msgNum, msgArgs);
                // For msgNum 42 this joins the text of key e1, then " #42: ", then the text of
                // e42. If either lookup throws MissingResourceException, the e0 text is used
                // instead.
                msg = langPropertyResource.lookup("e1") + " #" + msgNum + ": " + text;
            } catch (MissingResourceException mre) {
                try {
                    msg = langPropertyResource.lookup("e0");

                } catch (MissingResourceException mre2) {
                    return "The message for Error #" + msgNum + " and the default message not found in resource bundle";
                }
            }
        }

        return msg;

    }

    /**
     * Synchronized so that threads checking or replacing the shared static field see one resource.
     * A new resource is built only when none is cached or its locale differs from the current
     * system locale.
     */
    private synchronized static PropertyResource getSystemLanguageResource() {
        if (systemLanguageResource == null || !systemLanguageResource.getLocale().equals(LanguageManager.getSystemLocale())) {
            systemLanguageResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");
        }
        return systemLanguageResource;
    }
}
