package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Common utilities supporting access to a JSP page.
 */

public final class URLUtilities {
    private static final String SYSTEM = "%system";      // the place to put  system name.
    private static final String UI = "%ui";              // the place to put UI name.
    private static final String JSP_SUFFIX = ".jsp";

    /**
     * Creates a <code>String</code> URL representing the specified JSP page in conjuction with a UserSession.
     * The session object will be used to fill in appropriate %system and %ui escapes.
     *
     * @param pageBase         The name of the JSP page which is to be displayed.
     * @param actionDir        The directory (after %system) which will be used to build the URL
     * @param us               the UserSession that is used to fill in the %ui escape
     * @return                 A properly formatted <code>String</code> URL for the supplied name.
     */
    public final static String buildJSPURL(String pageBase, String actionDir, UserSession us){
        // The session's UI type and the system directory name fill the %ui and %system escapes.
        return buildURL(pageBase, actionDir, us.getUITypeString(), Core.getSystemDirectory().getName(),  JSP_SUFFIX);
    }

    /**
     * Creates a <code>String</code> URL representing the specified JSP page.
     * The %system and %ui escapes will be filled in.
     *
     * @param pageBase         The name of the JSP page which is to be displayed.
     * @param uiType               the UIType that is used to fill in the %ui escapes
     * @return                 A properly formatted <code>String</code> URL for the supplied name.
     */

    public final static String buildJSPURL(String pageBase, String uiType){
        // With an empty action directory, the built path holds an empty segment, as in
        // "/sys//ui/page".
        return buildURL(pageBase, "", uiType, Core.getSystemDirectory().getName(),  JSP_SUFFIX);
    }


    /**
     * Creates a <code>String</code> URL representing the specified page and fills in %system and %ui escapes.
     * <p/>
     * The system, action directory and UI prefix is added unless the supplied pageBase begins with / or ./
     * (in which case the page is interpreted as being relative to the location of the calling JSP page).
     * The extension is appended if the page has none.
     * <p/>
     *
     * @param pageBase         The name of the page which is to be displayed.
     * @param actionDir        The directory (after %system) which will be used to build the URL
     * @param uitype           A String containing the identifier for the Default UI
     * @param system           A String containing the identifier for the current system
     * @param extention        The suffix to add when the page has no extension
     * @return                 A properly formatted <code>String</code> URL for the supplied name.
     */


    public final static String buildURL(String pageBase, String actionDir, String uitype, String system, String extention) {

        StringBuffer url = new StringBuffer(pageBase);

        // An empty pageBase throws here. A leading "/" or "./" keeps the page as given, but
        // escapes and the suffix are still applied.
        if(pageBase.charAt(0) != '/' && pageBase.indexOf("./") != 0 ) {
            url = new StringBuffer();

            url.append("/"); // allways a notation on our root path
            url.append(system);
            url.append("/");
            url.append(actionDir); // action is dependent upon the service module.
            url.append("/");
            url.append(uitype);        // name of the default UI set.
            url.append("/");
            url.append(pageBase);
        }

        // Escapes are replaced after the prefix is built, so escapes inside pageBase or actionDir
        // are filled in too, though only the first of each.
        replacePathEscapes(url, uitype, system);
        addSuffix(url, extention);

        return url.toString();
    }

    /**
     * Creates a <code>String</code> URL ready for display to the web user by
     * escaping spaces and converting it to lower case.
     *
     * @param url The <code>String</code> URL to format for display to user agent.
     * @return  A properly formatted <code>String</code> URL for the supplied name.
     */

    public final static String prepareURLForUI(String url, UserSession us) {

        // The session is not used. Lowercasing applies to the whole URL, query text included.
        return (escapeSpaces(url).toLowerCase());
    }

    /**
     * Replaces the first %system and %ui escapes with the system directory name and
     * the UI type of the given session.
     *
     * @param url the StringBuffer containing the url to replace the escapes in
     * @param us   the UserSession that supplies the UI type
     */
    public final static void replacePathEscapes ( StringBuffer url, UserSession us)
    {
        replacePathEscapes ( url, us.getUITypeString(), Core.getSystemDirectory().getName());
    }


    /**
     * Replaces the first %system escape with the given system and the first %ui
     * escape with the given UI type.
     *
     * @param url the StringBuffer containing the url to replace the escapes in
     * @param uiType   a String containing the value of the desired UI
     * @param system   a String containing the system name
     */
    public final static void replacePathEscapes ( StringBuffer url, String uiType, String system) {
        // Only the first %system is replaced. %system is checked before %ui; both tokens start
        // with "%" but do not overlap.
        int i = url.toString().indexOf(SYSTEM);
        if ( i > -1 ) {
            url.replace( i , i + SYSTEM.length() ,  system);
        }

        i = url.toString().indexOf(UI);
        if ( i > -1) {
            url.replace( i , i + UI.length() ,  uiType);
        }
    }

    /**
     * Replaces the first %system and %ui escapes in the given url.
     *
     * @param url the String containing the url to replace the escapes in
     * @param uiType   a String containing the value of the desired UI
     * @param system   a String containing the system name
     */
    public final static String replacePathExcapes ( String url, String uiType, String system) {
        StringBuffer temp = new StringBuffer(url);
        replacePathEscapes( temp, uiType, system);
        return temp.toString();
    }


    /**
     * Splits the passed string at spaces and replaces the %system and %ui escapes in each part.
     *
     * @param uiType   a String containing the value of the desired UI
     */
    public final static String replaceMultiplePathEscapes (String textIncludingUrls, String uiType, String system) {

        // Delimiters are returned as tokens, so spaces are kept and the output has the same layout
        // as the input.
        StringTokenizer tokenizer = new StringTokenizer(textIncludingUrls," ",true);
        StringBuffer results =  new StringBuffer(textIncludingUrls.length() + 50);
        while (tokenizer.hasMoreTokens()){
            results.append( replacePathExcapes(  tokenizer.nextToken(), uiType,  system) );
        }
		return results.toString();
    }



    /**
     * Finds eny spaces in the given URL string and translates them properly for
     * use with the web. The string replaces each given blank with the value "%20".
     *
     * @param urlstr A String containing the URL to be translated to a web source.
     *
     * @return A String containing a fully qualified web address with %20 inserted
     * in place of spaces.
     */

    public static final String escapeSpaces(String urlstr)
    {
        StringBuffer replace = new StringBuffer(urlstr);
        for (int i = 0; i < replace.length(); i++) {
            if ( replace.charAt(i) == ' ') {
                replace.setCharAt(i, '%');
                // The index is moved past the inserted "20", so "a b" becomes "a%20b" and no
                // character is read twice.
                replace.insert(++i, "20");
                i++;
            }
        }
        return( replace.toString() );
    }

    /**
     * Add a JSP suffix to the named file if it has no extension.
     *
     * @param urlstr A StringBuffer containing a file (URL) to have JSP added.
     *
     * @param us not used
     */
    public final static void addJSPSuffix(StringBuffer urlstr, UserSession us) {
        addSuffix(urlstr, JSP_SUFFIX);
    }

    /**
     * Add a JSP suffix to the named file if it has no extension.
     *
     * @param urlstr A StringBuffer containing a file (URL) to have JSP added.
     */
    public final static void addJSPSuffix(StringBuffer urlstr) {
        addSuffix(urlstr, JSP_SUFFIX);
    }

    private final static void addSuffix(StringBuffer urlstr, String suffix) {
        // Let's see if it already has what we are expecting here ...
        String urlstring = urlstr.toString();
        // The platform separator is used, so on Windows "/" is not treated as a path break: a dot
        // in an earlier folder name, as in "/a.b/page", stops the suffix being added there.
        int extIndex = urlstring.lastIndexOf('.');
        int sepIndex = urlstring.lastIndexOf(File.separatorChar);
        // Both indexes are -1 when the string has neither character, so the suffix is then added.
        if ( extIndex <= sepIndex ) {
            // We are OK to add the sufix
            urlstr.append(suffix);
        }
    }

    /**
     * Removes  the JSP suffix from  a JSPpath.
     * @param path
     * @return
     */

    public static String removeJSPSuffix(String path) {
        // The check ignores case, but only the suffix's length is cut, so "Page.JSP" becomes
        // "Page".
        if(path.toLowerCase().endsWith(getJSPSuffix())) {
            path = path.substring(0, path.length() - getJSPSuffix().length());
        }

        return path;
    }

    /**
     *
     * @return The URL escape for the system directory
     */

    public final static String getSystemEscape() {
        return(SYSTEM);
    }

    /**
     *
     * @return The URL escape for the UI type
     */

    public final static String getUIEscape() {
        return(UI);
    }

    /**
     *
     * @return The suffix to be used for JSP pages.
     */

    public final static String getJSPSuffix() {
        return(JSP_SUFFIX);
    }


    public static String buildGraphicExtension(CoreNode supportedLanguage, String fileExtension){
       // For example, a language key "en" with extension "png" gives "_en.png".
       return "_" + supportedLanguage.getAttribute(CoreNodeConstants.KEY) + "." + fileExtension;
    }

    public static String getURLFromPortablePath(String path){
        // An empty path throws here; a leading "/" is treated as already a full URL.
        if (path.charAt(0)=='/'){
            return path;
        }   else {
             return  "/" + Core.getSystemDirectory().getName() + "/" + path;
        }
    }




}
