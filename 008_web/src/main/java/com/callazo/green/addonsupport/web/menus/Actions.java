/*
 * Builds Action beans whose JavaScript opens a browser window. Each method first passes the URL
 * through the current add-on's convertURI and then asks the application context for an "action"
 * bean holding the script.
 */
package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class Actions {
    @NotNull
    public static Action openWindow(@NotNull String url) {
        AddOnInfoInternal addOnInfoInternal = AddOnInfoInternal.getAddOnInfoInternal();
        String urlToUse = addOnInfoInternal.convertURI(url);
        return ApplicationContextFactory.getBean(Action.class, "action", "window.open(\"" + urlToUse + "\")");
    }

    @NotNull
    public static Action openWindowWithContext(@NotNull String url) {
        AddOnInfoInternal addOnInfoInternal = AddOnInfoInternal.getAddOnInfoInternal();
        String urlToUse = addOnInfoInternal.convertURI(url);
        // The script reads a page variable named loc, escapes it and adds it as the loc query
        // parameter. It picks ? or & by whether the URL already has a ?, so /a becomes /a?loc=...
        // and /a?x=1 becomes /a?x=1&loc=....
        return ApplicationContextFactory.getBean(Action.class, "action",
                "var url = " + "\"" + urlToUse + "\";" +
                "url += (url.indexOf(\"?\") == -1) ? \"?\" : \"&\";\n" +
                "url += \"loc=\"+escape(loc)\n" +
                 "window.open(url);");
    }
}
