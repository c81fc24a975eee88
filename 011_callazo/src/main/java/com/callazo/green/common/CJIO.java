package com.callazo.green.common;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class CJIO {
    private CJIO() {
    }

// Escaping for hopefully safe output to javascript
//  \, single quote, double quote, carriage return, line feed, NBSP, <
    private static final char jsCharList[] = {'\'', '"', '\\', '\n', '\r', (char)160, '<'};
    /**
     * Each replacement sits at the same index as its character in jsCharList, so both arrays must
     * keep the same length and order.
     */
    private static final String jsStringList[] = {"\\'", "\\\"", "\\\\", "\\n",  "\\r", "\\u00A0", "\\x3C"};

    public static String js(String s){
        return escape(s,jsCharList, jsStringList);
    }

    public static String js(char c){
        return escape(c,jsCharList, jsStringList);
    }

// Escaping for hopefully safe output to a WML message
//  &, <, >, ", ', dollar sign ($), degree sign, NBSP
    private static final char wmlCharList[]   = {'&',    '<',    '>',    '"',    '\'',   '$',    '\u00B0',   (char)160};
    /**
     * Parallel to wmlCharList by index. The '$' is doubled rather than turned into an entity, and
     * the degree sign is removed entirely.
     */
    private static final String wmlStringList[] = {"&#38;", "&#60;", "&#62;", "&#34;", "&#39;", "$$",   "",     "&nbsp;"};

    public static String wml(String s){
        return escape(s, wmlCharList, wmlStringList);
    }

    public static String wml(char c){
        return escape(c, wmlCharList, wmlStringList);
    }

    /**
     * An int that matches no listed character comes back as its decimal digits, not as a
     * character, so 65 gives "65" and not "A".
     */
    public static String wml(int c){
        return escape(c, wmlCharList, wmlStringList);
    }

// Escaping for hopefully safe output to a XML document.
    public static String xml(String s) {

        // The pre-scan returns the same String instance when nothing needs escaping, and a null
        // input passes through as null.
        if (needsXmlEscape(s)) {
            int size = s.length();
            StringBuffer str = new StringBuffer(size + 10);
            for (int i = 0; i < size; i++) {
                char ch = s.charAt(i);
                // Only printable ASCII other than the four markup characters is copied as is. Tab,
                // LF, CR and all chars from 0x80 up (except the rejected ones) become decimal
                // references, so 'é' (233) becomes "&#233;".
                if (ch >= 0x20 && ch < 0x80 && ch != '&' && ch != '<' && ch != '>' && ch != '"')
                    str.append(ch);
                else if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r')
                    throw new CJRuntimeException("Illegal XML character (0x" + Integer.toHexString(ch) + ") in string");
                else if (Character.isHighSurrogate(ch) && i + 1 < size && Character.isLowSurrogate(s.charAt(i + 1))) {
                    str.append("&#");
                    str.append(Integer.toString(s.codePointAt(i)));
                    str.append(';');
                    i++;
                }
                else if (ch > 0xd7ff && (ch < 0xe000 || ch == 0xfffe || ch == 0xffff || ch > 0x10FFFF))
                    throw new CJRuntimeException("Illegal XML character (0x" + Integer.toHexString(ch) + ") in string");
                else {
                    // The numeric reference is built from the single UTF-16 char; a surrogate
                    // pair is handled above and a lone surrogate is rejected by the range test.
                    str.append("&#");
                    str.append(Integer.toString(ch));
                    str.append(';');
                }
            }
            s = str.toString();
        }
        return s;
    }

    private static boolean needsXmlEscape(String s) {
        if (s == null)
            return false;
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch >= 0x80 || ch == '&' || ch == '<' || ch == '>' || ch == '"')
                return true;
        }
        return false;
    }

// Escaping for hopefully safe output to a HTML document
    private static final char htmlCharList[]   = {'&',     '<',    '>',    '"',     (char)160};
    private static final String htmlStringList[] = {"&amp;", "&lt;", "&gt;", "&quot;", "&nbsp;"};

    public static String html(String s){
        return escape(s,htmlCharList, htmlStringList);
    }

    public static String html(char c){
        return escape(c,htmlCharList, htmlStringList);
    }

    /**
     * Like wml(int), an unmatched int is returned as decimal digits.
     */
    public static String html(int c){
        return escape(c, htmlCharList, htmlStringList);
    }

    private static final char logtextCharList[]   = {'\n',  '\r'};
    private static final String logtextStringList[] = {"\\n", "\\r"};

    public static String logtext(String s){
        return escape(s, logtextCharList, logtextStringList);
    }

    private static final char[] urlPathCharList = {' ', '<', '>', '"', '#', '%', '{', '}', '|', '\\', '^', '[', ']', '`', ';', '?', '@', '&', '\n', '='};
    /**
     * Parallel to urlPathCharList by index. '%' must stay in this list so that existing percent
     * signs cannot be read back as escapes.
     */
    private static final String[] urlPathStringList = {"%20", "%3C", "%3E", "%22", "%23", "%25", "%7B", "%7D", "%7C", "%5C", "%5E", "%5B", "%5D", "%60", "%3B", "%3F", "%40", "%26", "%0A", "%3D"};
    public static String urlPath(String s) {
        return escape(s, urlPathCharList, urlPathStringList);
    }

    // This list will replace newline, cr, and tab with alternatives suitable for the delimiter fields.
    // This does NOT include chars that shouldn't be in the delimiter fields in the first place.
    private static final char[] delimiterCharList = {'\n', '\r', '\t'};
    /**
     * CR maps to the empty string, so "a\r\nb" becomes "a%0Ab".
     */
    private static final String[] delimiterStringList = {"%0A", "", "%09"};
    public static String encodeDelimiters(String s) {
        // The deprecated overload ignores the boolean, so this is plain replacement through the
        // String[] form.
        return escape(s, delimiterCharList, delimiterStringList, false);
    }

    private static final char[] urlQueryCharList = {' ', '<', '>', '"', '#', '%', '{', '}', '|', '\\', '^', '[', ']', '`', ';', '/', '?', ':', '@', '&', '\n', '=', '+'};
    /**
     * Parallel to urlQueryCharList by index. Unlike the path list it also escapes '/', ':' and
     * '+'.
     */
    private static final String[] urlQueryStringList = {"%20", "%3C", "%3E", "%22", "%23", "%25", "%7B", "%7D", "%7C", "%5C", "%5E", "%5B", "%5D", "%60", "%3B", "%2F", "%3F", "%3A", "%40", "%26", "%0A", "%3D", "%2B"};
    public static String urlQuery(String s) {
        return escape(s, urlQueryCharList, urlQueryStringList);
    }

    /**
     * Each listed char gets a backslash inserted before it, so "a.b" becomes "a\.b". Characters
     * that are not listed stay unescaped.
     */
    private static final char[] regexCharList = {'\\', '[', ']', '(', ')', '{', '}', '.', '^', '$', '&', '|', '+', '*', '?'};
    public static String regex(String s) {
        return escape(s, regexCharList, "\\");
    }

/** @deprecated use escape(String,char[],String) instead */
    @Deprecated
    public static String escape(String s, char[] charList, String escapedChar, boolean forceEscape) {
        return escape(s, charList, escapedChar);
    }

/** @deprecated use escape(String,char[],String[]) instead */
    @Deprecated
    public static String escape(String s, char[] charList, String[] escapedChars, boolean forceEscape) {
        return escape(s, charList, escapedChars);
    }

    public static String escape(String s, char[] charList, String escapedChar) {
        // A single String means insert mode: escapedChar goes in before each match and the
        // original char is kept.
        return escapeInternal(s, charList, new String[] {escapedChar}, false);
    }

    public static String escape(String s, char[] charList, String[] escapedChars) {
        // An array means replace mode: escapedChars[i] replaces charList[i], so the array must be
        // at least as long as charList.
        return escapeInternal(s, charList, escapedChars, true);
    }

    private static String escapeInternal(String toEscape, char[] charList, String[] escapedChars, boolean useEscapedChar) {
        if (toEscape == null) {
            return null;
        }

        // An empty charList hands back the same instance without copying.
        if (charList.length == 0) {
            // special case where we don't need to do anything.  Nothing to escape.
            return toEscape;
        }

        int escapedStrPos = 0; // position of the matching escape string when replacing

        StringBuilder result = new StringBuilder(toEscape.length()+10);
        char[] s = toEscape.toCharArray();

        for (char aS : s) {
            int matchNum = 0;
            // This is a linear scan and the first match wins, so a char listed twice always uses
            // the earlier entry.
            while(matchNum<charList.length) {
                if(aS == charList[matchNum]) {
                    escapedStrPos = matchNum;
                    break;
                }
                matchNum++;
            }
            if(useEscapedChar) {
                // It's replaceing stuff
                if(matchNum < charList.length ) {
                    //Replace if it was a found
                    result.append(escapedChars[escapedStrPos]);
                }
                else {
                    // Keep if there was no found
                    result.append(aS);
                }
            } else {
                //it's inserting stuff.
                if (matchNum < charList.length) {
                    //Insert the single escape string if there was a found
                    result.append(escapedChars[0]);
                }
                // Always append the original char.
                result.append(aS);
            }   
        }
        return result.toString();
    }

    /**
     * An unmatched char comes back as a one-character String.
     */
    public static String escape(char toEscape, char[] charList, String[] escapedChars) {
        for (int i = 0; i < charList.length; ++i) {
            if (toEscape == charList[i]) {
                return escapedChars[i];
            }
        }
        return Character.toString(toEscape);
    }

    public static String escape(int toEscape, char[] charList, String[] escapedChars) {
        for (int i = 0; i < charList.length; ++i) {
            if (toEscape == charList[i]) {
                return escapedChars[i];
            }
        }
        return Integer.toString(toEscape);
    }

    public static String urlQueryToString(String s) {
        return unescape(s, urlQueryStringList, urlQueryCharList);
    }

    public static String urlPathToString(String s) {
        return unescape(s, urlPathStringList, urlPathCharList);
    }

    /**
     * If a String results that differs from the input String, it will be obtained by
     * first creating a new StringBuffer and then using StringBuffer.append to generate it,
     * while the input String will be reused
     */
    public static String unescape(String s, String[] escapedStrings, char[] unescapedChars) {
        if (s == null) return s;

        StringBuffer sb = null;

        // All escape strings are matched in a single pass over the input, so a decoded char is
        // never decoded again; with urlQuery, "%2523" turns into "%23".
        int pos = 0;
        while (pos < s.length()) {
            int match = -1;
            for (int i=0; i<escapedStrings.length; i++){
                if (s.startsWith(escapedStrings[i], pos)) {
                    match = i;
                    break;
                }
            }
            if (match == -1) {
                if (sb != null) sb.append(s.charAt(pos));
                pos++;
                continue;
            }
            if (sb == null) { // don't make a StringBuffer unless it is necessary to change the String
                sb = new StringBuffer(s.length());
                sb.append(s.substring(0, pos));
            }
            sb.append(unescapedChars[match]);
            pos += escapedStrings[match].length();
        }

        // When nothing matched, s is returned as it is.
        return sb == null ? s : sb.toString();
    }


    /**
     * Goes from the end of the URL, backwards, replacing all spaces with URL escaped spaces, until a non-space char
     * is found.
     *
     * @param url the URL to process
     * @return URL with the trailing spaces URL escaped.
     */
    public static String escapeTrailingSpacesInURL(String url) {
        StringBuilder result = new StringBuilder(url);
        // The loop stops at index 1, so a space at index 0 is never escaped; a string of only
        // spaces like "   " becomes " %20%20". An empty url throws when charAt is called.
        for (int i = url.length() -1; i > 0 && result.charAt(i) == ' '; i--) {
                    result.replace(i, i+1, "%20");
        }
        return result.toString();
    }

    /**
    *
    * URL unescapes all escaped spaces ("%20") back into spaces.
    *
    * @param url the URL to process
    * @return url with spaces unescaped.
    */
    public static String unescapeSpacesInURL(String url) {
        // This is a regex replace. The backslash before % does no harm, and the result is a
        // literal match of "%20".
        return url.replaceAll("\\%20", " ");
    }

     /** @deprecated  Use Integer.toString() instead */
     @Deprecated
     public static String numToString(int i) {
         return Integer.toString(i);
     }

     /** @deprecated  Use Long.toString() instead */
     @Deprecated
     public static String numToString(long l) {
         return Long.toString(l);
     }

    /** @deprecated  Use Boolean.toString() instead */
    @Deprecated
    public static String boolToString(boolean b){
        return Boolean.toString(b);
    }

    public static String traceToString(Throwable e) {
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter w = new PrintWriter(cw);
        e.printStackTrace(w);
        return cw.toString();
    }

    // Marks the stored forms written by encrypt and encode, so that they are not applied twice.
    private static final String ENCRYPTED_PREFIX = "{SHA-256}";
    private static final String ENCODED_PREFIX = "{B64}";

    /**
     * One-way form of a password, as stored in the database and compared at login. With
     * always false a value already in that form is returned unchanged.
     */
    public static String encrypt(String s, boolean always) {
        if (s == null) return null;
        if (!always && s.startsWith(ENCRYPTED_PREFIX)) return s;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            return ENCRYPTED_PREFIX + byteArrayToString(md.digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new CJRuntimeException("Cannot encrypt: " + e);
        }
    }

    /** Reversible stored form of a secret that must be read back (such as a database password). */
    public static String encode(String s) {
        if (s == null || s.startsWith(ENCODED_PREFIX)) return s;
        try {
            return ENCODED_PREFIX + java.util.Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CJRuntimeException("Cannot encode: " + e);
        }
    }

    /** Reads back what encode wrote; any other value (plain text) is returned as it is. */
    public static String decode(String s) {
        if (s == null || !s.startsWith(ENCODED_PREFIX)) return s;
        try {
            return new String(java.util.Base64.getDecoder().decode(s.substring(ENCODED_PREFIX.length())), "UTF-8");
        } catch (Exception e) {
            throw new CJRuntimeException("Cannot decode: " + e);
        }
    }

    public static final byte[] stringToByteArray(String string)
            throws NumberFormatException {
        // Two hex digits make one byte. An odd trailing digit is ignored, and anything that is not
        // hex throws NumberFormatException.
        byte [] data = new byte[string.length()/2];
        int dataIndex = 0;

        for (int i = 0; i < data.length; ++i) {
            String innerString = string.substring(i*2,i*2+2);
            data[dataIndex++] = (byte)Integer.parseInt(innerString, 16);
        }

        return data;
    }

    public static final String byteArrayToString(byte[] array) {
        StringBuffer buf = new StringBuffer(array.length*2);
        for (int i = 0; i < array.length; ++i){
            int val = 0xff & array[i];
            // The leading zero makes every byte take exactly two digits, so 0x0A is written as
            // "0a".
            if (val < 16) buf.append('0');
            buf.append(Integer.toHexString(val));
        }
        return buf.toString();
    }

    public static String toHex(long l, int numdigits) {
        if (numdigits > 16) throw new IllegalArgumentException("Cannot ask for more than 16 characters in the result string");
        // The OR fills the top 32 bits with 'f', so the hex string is always 16 chars long and the
        // leading zeros of the low word survive. numdigits above 8 shows those filler 'f's and not
        // the high bits of l; for example, toHex(0x1A, 4) gives "001a".
        String hex = Long.toHexString(l | 0xffffffff00000000L);
        return hex.substring(16-numdigits);
    }

    public static String formatToLength(String data, int size, boolean leftJustify) {
        return formatToLengthHelper(data, size, ' ', leftJustify);
    }

    public static String padNumToLength(String data, int size) {
        return formatToLengthHelper(data, size, '0', false);
    }

    private static String formatToLengthHelper(String data, int size, char padChar, boolean leftJustify) {
        // Data that is too long is cut down to size, so in padNumToLength the high-order digits
        // are lost: ("12345", 3) gives "123".
        if (data.length() >= size) return data.substring(0, size);
        int extra = size - data.length();
        StringBuffer buf = new StringBuffer(size);
        if (leftJustify) buf.append(data);
        int count = 0;
        while (count++ < extra)
            buf.append(padChar);
        if (!leftJustify) buf.append(data);
        return buf.toString();
    }

    public static String buildUptimeText(long uptime, TimeUnit unit) {
        long elapsedTime = unit.toSeconds(uptime);

        // The casts apply to elapsedTime before the division, so uptimes of 2^31 seconds or more
        // wrap around. For example, 90061 s gives "001:01:01:01".
        int seconds  = (int) elapsedTime % 60;
        int minutes  = (int) elapsedTime / 60 % 60;
        int hours    = (int) elapsedTime / (60 * 60) % 24;
        int days     = (int) elapsedTime / (60 * 60 * 24);

        return padNumToLength(Integer.toString(days), 3) + ":" + padNumToLength(Integer.toString(hours), 2) + ":" + padNumToLength(Integer.toString(minutes), 2) + ":" + padNumToLength(Integer.toString(seconds), 2);
    }

    /**
     *
     * Sorts the passed in String collection according to the passed in locale. The sorted
     * collection is returned.
     *
     * @param namesToSort the strings to sort
     * @param loc the locale whose collation rules are used
     * @return sorted collection of strings
     */
    public static Collection localeSensitiveSort(Collection<String> namesToSort, Locale loc) {
        // SECONDARY strength makes the ordering ignore case differences but keep accent
        // differences.
        int strength = 2;  // Collator.SECONDARY
        Collator myCollator = Collator.getInstance(loc);
        myCollator.setStrength(strength);
        List<CollationKey> collatorKeys = new ArrayList<CollationKey>(namesToSort.size());
        for (String name : namesToSort) {
            collatorKeys.add(myCollator.getCollationKey(name));
        }
        Comparator<CollationKey> collationKeyComparator = new Comparator<CollationKey>() {
			public int compare(CollationKey key1, CollationKey key2) {
				return key1.compareTo(key2);
			}
		};
        // The keys are sorted and not the strings, so the Collator works out each string only
        // once.
        Collections.sort(collatorKeys, collationKeyComparator);
        Collection<String> sortedNames = new ArrayList<String>(namesToSort.size());
        for (CollationKey key : collatorKeys) {
            sortedNames.add(key.getSourceString());
        }
        return sortedNames;
    }
    /**
     * Creates a name for something based on an "EasyName" pattern. The pattern is comprised of text with the
     * replaceChar and/or the optionalSetChar mixed in.
     *
     * The replaceChar will be replaced by <code>replacementText</code> if <code>replacementText</code> is not null.
     * If <code>replacementText</code> is null, then any instances of the replaceChar will be replaced by nothing at
     * all.
     *
     * The optionalSetChar identifies "optional" text within the pattern. If <code>replacementText</code> is null, then
     * the optional clauses are eliminated together with their delimiters. If
     * <code>replacementText</code> is non-null, then only the replaceChar will be replaced by the text. That is,
     * the optional character set notation will be dropped. If the pattern contains no replaceChar,
     * <code>replacementText</code> is appended to the end of the name.
     *
     * @param pattern The pattern to which the replacement text should be applied.
     * @param replacementText Text to replace the replacement char within the pattern.
     * @param replacementChar the char in the pattern to be replaced
     * @param leftOptionalSetChar the char that opens an optional clause
     * @param rightOptionalSetChar the char that closes an optional clause
     * @param maxLength the maximum length of the resulting name
     * @return the name built from the pattern
     */
    public static String getNameFromPattern(String pattern, String replacementText, char replacementChar,
                                            char leftOptionalSetChar, char rightOptionalSetChar, int maxLength) {
        StringBuffer newName = new StringBuffer(pattern.length() + 5);   // arbitrarily adding 5 characters to the
                                                                         // pattern length as the initial buffer size.
        boolean inOptionalClause;
        char c;

        // if replacementText is null, then
        // this function should return a pattern stripped of all replaceChars and leftOptionalSetChars and
        // rightOptionalSetChars and anything within the optional set clauses.

        if (replacementText == null) {
            inOptionalClause = false;
            // loop through all characters and build a new string using only the ones I want to keep
            for (int i=0; i< pattern.length(); i++) {
                c = pattern.charAt(i);
                // Everything up to the closing char is dropped, including replacement chars. An
                // optional clause that never closes drops the rest of the pattern, and nested
                // opening chars are not counted.
                if (inOptionalClause) {
                    if (c == rightOptionalSetChar) {
                        inOptionalClause = false;
                    }
                }
                else if (c == leftOptionalSetChar) {
                    inOptionalClause = true;
                }
                else if (c != replacementChar) {
                     newName.append(c);                                 // if the character is not part of the easyname functionality, add it
                                                                        // to the new name
                }
            }

            // truncate the name if it is too long
            if (newName.length() > maxLength) {
                newName.setLength(maxLength);
            }

        }
        // if replacementText is non-null, then it must be used for all replacementChars.  If replacementChar is not in pattern,
        // replacementText will still be used.
        else {
            // flag to see if replacementText was used in iterating through the pattern's chars.
            boolean foundReplacementCar = false;

            for (int i=0; i < pattern.length(); i++) {
                c = pattern.charAt(i);

                if (c == replacementChar) {
                    // append replacement text for every occurrence of replacementChar
                    newName.append(replacementText);
                    foundReplacementCar = true;
                }
                else if (c != leftOptionalSetChar && c != rightOptionalSetChar) {
                    newName.append(c);
                }
            }

            if (!foundReplacementCar) {
                // No replacementChar was found.  Crop the name to leave room for replacementText, then append it.
                if ( newName.length() > (maxLength - replacementText.length()) ) {
                    // If replacementText is longer than maxLength, this length is negative and
                    // setLength throws.
                    newName.setLength(maxLength - replacementText.length());
                }
                newName.append(replacementText);
            } else {
                if ( newName.length() > maxLength ) {
                    // This truncation can cut through the inserted replacement text.
                    newName.setLength(maxLength);
                }
            }

        }
        return newName.toString();
    }


    public static String cutStringToLength(String str, int len){
        if (str!=null && str.length() > len){
            return str.substring(0, len);
        }
        return str;
    }

    /**
     * This method splits a given string based on the specified delimiter characters.<br><br>
     * Example of use: <br>
     * Assume !str is "unit14:head4:point8" <br>
     * !st <br>
     *   0: unit14 <br>
     *   1: head4 <br>
     *   2: point8 <br>
     * Every character of <code>delimiter</code> acts as a delimiter, and successive delimiters
     * do not produce empty tokens.
     * If trimTokens is true, each token will be trimmed of leading and trailing whitespace.
     *
     * @param delimitedTokens the string of tokens (ie "12:item2:point9", %printer4.user.frame)
     * @param delimiter the delimiter (usually ":" or ".")
     * @param trimTokens trims leading and trailing whitespace from each individual token if true
     * @return a string array containing the tokens, or null if there are none.
     * */
    public static String[] splitIntoArray(String delimitedTokens, String delimiter, boolean trimTokens) throws IllegalArgumentException{
        String[] retToks;

        if(delimiter == null){
            throw new IllegalArgumentException("delimiter cannot be null");
        }
        if(delimitedTokens == null){
            return null;
        }

        // StringTokenizer merges delimiter runs, so "a::b" gives two tokens. A string made only of
        // delimiters returns null and not an empty array.
        StringTokenizer strTok = new StringTokenizer(delimitedTokens, delimiter);

        int tokCount = strTok.countTokens();
        if(tokCount == 0){
            return null;
        }

        retToks = new String[tokCount];
        for(int i = 0; i < tokCount; i++){
            String tok = strTok.nextToken();

            if(trimTokens){
                tok = tok.trim();
            }
            retToks[i] = tok;
        }

        return retToks;
    }

    /**
     * This method converts a List of objects into a String object which is ordered according to the ordering of
     * the elements in the List.
     * This method will append the toString() method of the object to the newly created String, which will be
     * returned.
     *
     * @param list - A List of Java objects to be converted to a String
     * @param separator - The separator to use between each element
     * @return A String representation of the elements in the List
     */
    public static String listToString(List list, String separator) {
        StringBuilder result = new StringBuilder();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            // A null element throws NullPointerException.
            result.append(it.next().toString());
            if(it.hasNext())
            	result.append(separator);
        }
        return result.toString();
    }


    /**
     * This method takes an input string, and replaces all of the characters above 0xFF with
     * a \\uXXXX escape, and every line feed not preceded by a carriage return with \r\n.
     */

    public static String escapeUnicodeAndNewlines(String in, int beginIndex, int length) {
        return escapeUnicodeAndNewlines(in, beginIndex, length, true);
    }

    public static String escapeNewLines(String in, int beginIndex, int length) {
        return escapeUnicodeAndNewlines(in, beginIndex, length, false);
    }

    private static String escapeUnicodeAndNewlines(String in, int beginIndex, int length, boolean escapeWideUnicode) {
        if (in == null) return "";
        // This shortcut only applies when both beginIndex and length are 0; then the whole string
        // comes back unchanged, not an empty slice.
        if (beginIndex + length == 0) return in;     // optimize so you don't create a new string if you don't have to.

        StringBuilder out = new StringBuilder(in.length() + 20);

        char ch;
        int end = beginIndex + length;
        for (int i = beginIndex; i < end; i++)
        {
            ch = in.charAt(i);

            // characters with more than 8 significant bits are escaped to 4 hex digits
            if (escapeWideUnicode && ch > 255)
            {
                out.append("\\u");
                out.append(Character.forDigit(ch >> 12, 16));
                out.append(Character.forDigit((ch & 0xf00) >> 8, 16));
                out.append(Character.forDigit((ch & 0xf0) >> 4, 16));
                out.append(Character.forDigit(ch & 0xf, 16));
            }
            //If the LF is not preceded by a CR, then insert a CR
            else if (ch == '\n' && (i == 0 || in.charAt(i-1) != '\r')) {
                out.append("\r\n");
            }
            else      
                out.append(ch);
        }

        return out.toString();
    }

    // implementation note:  This speeds up calls to System.currentTimeMillis().  Note that this timer may not be
    // accurate.  It gets a sync lock on itself and updates every sleepTime milliseconds.  This is a tradeoff.  Making it
    // smaller makes it more accurate, but slower.
    private static final SleepyClock sleepyTimer = new SleepyClock(1000);  

    @Deprecated
    public static long currentTimeMillis() {
        return sleepyTimer.getTime();
    }

    @Deprecated
    private static final class SleepyClock implements Runnable {
        private long time;
        private int sleepTime;
        private Thread thread;
        private boolean needNewTime = true;
        /**
         *
         * @param sleepTime  -- measured in milliseconds
         */
        private SleepyClock(int sleepTime) {
            this.sleepTime = sleepTime;
            thread = new Thread(this, "SleepyClock");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * needNewTime is read without the lock, so between ticks this returns the cached time
         * without synchronizing. A value may be as much as sleepTime ms out of date, and it may be
         * older when no caller has refreshed it.
         */
        public long getTime() {
            if (needNewTime) {
                synchronized(this) {
                    time = System.currentTimeMillis();
                    needNewTime = false;
                    // This wakes the clock thread so that it starts its next sleepTime interval
                    // only after a refresh.
                    notify();
                }
            }
            
            return time;
        }

        public void run() {
            // Calls from any thread other than the clock thread return at once, so run() cannot
            // start a second loop.
            if (Thread.currentThread() != thread) return;
            while (true) {
                try {
                    Thread.sleep(sleepTime);
                    synchronized(this) {
                        needNewTime = true;
                        // The clock thread parks here until getTime refreshes the value, so when
                        // there are no callers it does no work.
                        wait();
                    }
                }
                catch (Exception e) { /* not useful, just keep going. */ }
            }
        }
    }

    /**
     * @deprecated Any Date object can call Date.getTime() to obtain results.
     * Returns a new Date built from the cached SleepyClock time.
     */
    @Deprecated
    public static Date currentDate() {
        return new Date(sleepyTimer.getTime());

    }

    /**
     * Checks if all of the characters in source are in the legal set.
     *
     * @param source the string to be checked.
     * @param legalCharacters the set of characters that are called legal.
     * @param alphabeticLegal true if alphabetic characters are legal.
     * @param numericLegal true if digits are legal.
     * @param englishLettersOnly if true, only ASCII letters count as alphabetic characters.
     * @return true if all of the characters in source are legal.
     */
    public static boolean doOnlyLegalCharactersExistInString(String source, String legalCharacters,
                                                             boolean alphabeticLegal, boolean numericLegal,
                                                             boolean englishLettersOnly) {
        boolean foundIllegalCharacter = false;
        char currentCharacter;

        for (int index = 0; index < source.length() && !foundIllegalCharacter; ++index) {
            currentCharacter = source.charAt(index);

            // Listed characters are accepted before the letter or digit checks, so they pass even
            // when alphabetic and numeric characters are not allowed.
            if (legalCharacters.indexOf(currentCharacter) == -1) {
                if ((englishLettersOnly && isAsciiLetter(currentCharacter)) || (!englishLettersOnly && Character.isLetter(currentCharacter))) {
                    foundIllegalCharacter = !alphabeticLegal;
                } else if (Character.isDigit(currentCharacter)) {
                    foundIllegalCharacter = !numericLegal;
                } else {
                    foundIllegalCharacter = true;
                }
            }
        }

        return !foundIllegalCharacter;
    }

    private static boolean isAsciiLetter(char character) {
        return (character >= 'A' && character <= 'Z') || (character >= 'a' && character <= 'z');
    }

    // This function is a guess at what is wrong in a string.
    // The purpose of this function is to set the bad characters to a different character so that most of the string
    // isn't mangled.
    public static String attemptXMLValueFixup(String value, Character fixChar){
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i){
            char ch = value.charAt(i);
            // Printable ASCII and every char from 0x80 up that is not rejected below are kept;
            // markup characters are not escaped. A null fixChar throws when it is unboxed.
            if (ch >= 0x20 && ch < 0x80){
                // looks good.
                buf.append(ch);
            }
            else if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r')
                buf.append((char) fixChar);
            else if (ch > 0xd7ff && (ch < 0xe000 || ch == 0xfffe || ch == 0xffff || ch > 0x10FFFF))
                buf.append((char) fixChar);
            else
                buf.append(ch);
        }

        return buf.toString();
    }
}
