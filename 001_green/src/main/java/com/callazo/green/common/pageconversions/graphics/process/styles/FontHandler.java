/*
 * Parses a CSS font shorthand value and writes the recognised parts onto a style element through
 * the style, weight, size and family handlers. handle first swaps quoted substrings for numbered
 * placeholders so that spaces inside family names survive tokenising. It then splits the value on
 * spaces and slashes, rejoins comma-separated family names and restores the placeholders in the
 * last token. The token count selects a processXxxProperties method, which checks the token order
 * against the shorthand layout and either writes size and family, plus style or weight where
 * present, or writes nothing. Variant and line-height tokens only fix positions and are never
 * written.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 *
 * Note, the method in this class intentionally modifies the input parameters.
 *
 */

class FontHandler implements CSSPropertyHandler {

    /**
     * Prefix of the placeholder keys; replaceQuotedContent appends the running count and a closing
     * '#', giving keys such as #replace0# and #replace1#.
     */
    private static final String REPLACE = "#replace";
    /**
     * Variant keywords are only used to recognise token positions; no handler writes them to the
     * element.
     */
    private static final List fontVariantValues = Collections.unmodifiableList(Arrays.asList("normal", "small-caps"));

    /**
     * One handler per sub-property; sizeHandler is also used by isLineHeightInfo, since a line
     * height may take any size form.
     */
    private FontFamilyHandler familyHandler = new FontFamilyHandler();
    private FontSizeHandler sizeHandler = new FontSizeHandler();
    private FontWeightHandler weightHandler = new FontWeightHandler();
    private FontStyleHandler styleHandler = new FontStyleHandler();

    /**
     * Method generates the 'font' property, the variable cjvStyle is modified through reference.
     *
     * @param cjvStyle the style that is being built.
     * @param propertyValue a String value that contains the property's value.
     */
    public void handle(Element cjvStyle, String propertyValue) {
        // Keys are placeholders and values are the original quoted text with its quote marks kept,
        // so a restored family name reads exactly as written.
        Map replacements = new HashMap();//used to replace strings that are delimited with "'" or '"'

        // Quoted text is hidden before tokenising so that the spaces or slashes inside a name like
        // 'Times New Roman' do not split it.
        propertyValue = replaceQuotedContent(replacements, "'", propertyValue); //replace single quoted substrings
        propertyValue = replaceQuotedContent(replacements, "\"", propertyValue); //replace double quoted substrings
        // An empty or all-delimiter value yields no tokens, and returning here keeps the
        // tokens[tokens.length - 1] access below from using index -1.
        String[] tokens = retrievePropertyTokens(propertyValue);
        if (tokens.length == 0) {
            return;
        }

        // Only the last token is restored, as quoted names are expected only in the family
        // position; a placeholder in any other token stays as it is.
        StringBuffer finalToken = new StringBuffer(tokens[tokens.length - 1]); //replace substr
        Iterator iterator = replacements.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // The closing '#' in each key keeps #replace1# from matching inside #replace10#; keys
            // not present in this token are skipped.
            int keyIndex = finalToken.indexOf(key);
            if (keyIndex < 0) {
                continue;
            }
            finalToken.replace(keyIndex, keyIndex + key.length(), (String) replacements.get(key));
        }

        tokens[tokens.length - 1] = finalToken.toString();

        // token[0]: [ style ... | variant ... | weight ... ] (optional)
        // style and font variant values: normal italic oblique | small-caps

        // token[1]: font size, followed by the line height
        // token[2]: font family

        if (tokens.length < 2) {//short cut to avoid junk data
            return;
        }

        // Counts above six match no case and leave cjvStyle unchanged. Trace: "italic bold
        // 12pt/14pt 'Times New Roman', serif" becomes the five tokens italic, bold, 12pt, 14pt and
        // 'Times New Roman',serif, and goes to processFiveProperties.
        switch (tokens.length) {
            case 2: processTwoProperties(cjvStyle, tokens); break;
            case 3: processThreeProperties(cjvStyle, tokens); break;
            case 4: processFourProperties(cjvStyle, tokens); break;
            case 5: processFiveProperties(cjvStyle, tokens); break;
            case 6: processSixProperties(cjvStyle, tokens); break;
        }
    }

    /**
     * Expects size then family, e.g. "12pt Arial"; a second token shaped like a line height (a
     * size or "normal") means there is no family, so nothing is written.
     */
    private void processTwoProperties(Element cjvStyle, String[] tokens) {

        if (tokens == null || tokens.length != 2) {
            throw new IllegalArgumentException("Must be processing 2 properties");
        }

        if (!sizeHandler.isFontSizeInfo(tokens[0]) || isLineHeightInfo(tokens[1])) {
                return;
        }

        sizeHandler.handle(cjvStyle, tokens[0]);
        familyHandler.handle(cjvStyle, tokens[1]);
    }

    /**
     * Two layouts are accepted: size, line height, family, where the line height is dropped; or
     * one style, variant or weight keyword, then size, then family.
     */
    private void processThreeProperties(Element cjvStyle, String[] tokens) {

        if (tokens == null || tokens.length != 3) {
            throw new IllegalArgumentException("Must be processing 3 properties");
        }

        if (sizeHandler.isFontSizeInfo(tokens[0])) {
            if (isLineHeightInfo(tokens[1])) {
                    sizeHandler.handle(cjvStyle, tokens[0]);
                    familyHandler.handle(cjvStyle, tokens[2]);
            }
            return;
        }

        if (!sizeHandler.isFontSizeInfo(tokens[1])) {
            return;     //invalid data set
        }

        // A leading weight is taken only when tokens[2] is not line-height shaped, so "bold 12pt
        // normal" writes nothing. "normal" is both a style and a weight value, and because the
        // style test runs first it sets italic to false and leaves bold unset. A variant keyword
        // passes this check, but only size and family are written.
        if (styleHandler.isFontStyleInfo(tokens[0]) || isFontVariantInfo(tokens[0]) ||
                (weightHandler.isValueFontWeight(tokens[0]) && !isLineHeightInfo(tokens[2]))) {

            if (styleHandler.isFontStyleInfo(tokens[0])) {
                styleHandler.handle(cjvStyle, tokens[0]);
            } else if (weightHandler.isValueFontWeight(tokens[0])) {
                weightHandler.handle(cjvStyle, tokens[0]);
            }

            sizeHandler.handle(cjvStyle, tokens[1]);
            familyHandler.handle(cjvStyle, tokens[2]);
        }
    }

    /**
     * A four-token value cannot start with a size. It is either one prefix keyword followed by
     * size, line height and family, or two prefix keywords followed by size and family.
     */
    private void processFourProperties(Element cjvStyle, String[] tokens) {

        if (tokens == null || tokens.length != 4) {
            throw new IllegalArgumentException("Must be processing 4 properties");
        }

        if (sizeHandler.isFontSizeInfo(tokens[0])) { //this is an invalid data set
            return;
        }

        if (sizeHandler.isFontSizeInfo(tokens[1])) {

            if (!isLineHeightInfo(tokens[2])) { //invalid data set
                return;
            }
            
            if (styleHandler.isFontStyleInfo(tokens[0]) || isFontVariantInfo(tokens[0]) || weightHandler.isValueFontWeight(tokens[0])) {

                if (styleHandler.isFontStyleInfo(tokens[0])) {
                    styleHandler.handle(cjvStyle, tokens[0]);
                } else if (weightHandler.isValueFontWeight(tokens[0])) {
                    weightHandler.handle(cjvStyle, tokens[0]);
                }
                
                sizeHandler.handle(cjvStyle, tokens[1]);
                familyHandler.handle(cjvStyle, tokens[3]);
            }
        } else if (sizeHandler.isFontSizeInfo(tokens[2]) && !isLineHeightInfo(tokens[3])) {

            // With two prefixes, the accepted pairs are a style followed by a variant or a weight,
            // and a variant followed by a weight; any other pair writes nothing.
            if (styleHandler.isFontStyleInfo(tokens[0])) {  //verify variation for both font weight and font variant...

                if (!isFontVariantInfo(tokens[1]) && !weightHandler.isValueFontWeight(tokens[1])) {
                    return;
                }

                styleHandler.handle(cjvStyle, tokens[0]);

                if (weightHandler.isValueFontWeight(tokens[1])) {
                    weightHandler.handle(cjvStyle, tokens[1]);
                }

                sizeHandler.handle(cjvStyle, tokens[2]);
                familyHandler.handle(cjvStyle, tokens[3]);
            } else if (isFontVariantInfo(tokens[0]) && weightHandler.isValueFontWeight(tokens[1])) {
                
                weightHandler.handle(cjvStyle, tokens[1]);
                sizeHandler.handle(cjvStyle, tokens[2]);
                familyHandler.handle(cjvStyle, tokens[3]);
            }
        }
    }

    /**
     * Five tokens mean either two prefixes with size, line height and family, or all three
     * prefixes in the order style, variant, weight, followed by size and family.
     */
    private void processFiveProperties(Element cjvStyle, String[] tokens) {

        if (tokens == null || tokens.length != 5) {
            throw new IllegalArgumentException("Must be processing 5 properties");
        }

        if (sizeHandler.isFontSizeInfo(tokens[0]) || sizeHandler.isFontSizeInfo(tokens[1])) { //this is an invalid data set
            return;
        }

        if (sizeHandler.isFontSizeInfo(tokens[2]) && isLineHeightInfo(tokens[3])) {
            if (styleHandler.isFontStyleInfo(tokens[0])) {

                if (!isFontVariantInfo(tokens[1]) && !weightHandler.isValueFontWeight(tokens[1])) {
                    return;
                }

                styleHandler.handle(cjvStyle, tokens[0]);

                if (weightHandler.isValueFontWeight(tokens[1])) {
                    weightHandler.handle(cjvStyle, tokens[1]);
                }

                sizeHandler.handle(cjvStyle, tokens[2]);
                familyHandler.handle(cjvStyle, tokens[4]);
            } else if (isFontVariantInfo(tokens[0]) && weightHandler.isValueFontWeight(tokens[1])) {
                
                weightHandler.handle(cjvStyle, tokens[1]);
                sizeHandler.handle(cjvStyle, tokens[2]);
                familyHandler.handle(cjvStyle, tokens[4]);
            }
        } else if (sizeHandler.isFontSizeInfo(tokens[3]) && !isLineHeightInfo(tokens[4])    //only two variations
                && styleHandler.isFontStyleInfo(tokens[0]) && isFontVariantInfo(tokens[1])
                && weightHandler.isValueFontWeight(tokens[2])) {

            styleHandler.handle(cjvStyle, tokens[0]);
            weightHandler.handle(cjvStyle, tokens[2]);
            sizeHandler.handle(cjvStyle, tokens[3]);
            familyHandler.handle(cjvStyle, tokens[4]);
        }
    }

    /**
     * Only the full order style, variant, weight, size, line height, family is accepted; tokens[1]
     * and tokens[4] are checked but not written.
     */
    private void processSixProperties(Element cjvStyle, String[] tokens) {

        if (tokens == null || tokens.length != 6) {
            throw new IllegalArgumentException("Must be processing 6 properties");
        }

        if (styleHandler.isFontStyleInfo(tokens[0]) && isFontVariantInfo(tokens[1]) && weightHandler.isValueFontWeight(tokens[2])
                && sizeHandler.isFontSizeInfo(tokens[3]) && isLineHeightInfo(tokens[4])) {

            styleHandler.handle(cjvStyle, tokens[0]);
            weightHandler.handle(cjvStyle, tokens[2]);
            sizeHandler.handle(cjvStyle, tokens[3]);
            familyHandler.handle(cjvStyle, tokens[5]);
        }
    }

    /**
     * Splitting on '/' as well as spaces turns "12pt/14pt" into separate size and line-height
     * tokens.
     */
    private String[] retrievePropertyTokens(String propertyValue) {
        StringTokenizer tokenizer = new StringTokenizer(propertyValue, " /");

        String[] tokens = new String[tokenizer.countTokens()];

        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
        //need to alter the tokens array so that font family names with ','
        //recombined into the same element...ok to hard code ','

        int tokensToMerge = 0;
        // Each boundary where a token starts with ',' or the previous token ends with ',' counts
        // once; with "Arial," "Helvetica," "serif" as the last three tokens, the count is 2.
        for (int j = tokens.length - 1; j > 0; j--) {
            if (tokens[j].startsWith(",") || tokens[j - 1].endsWith(",")) {
                tokensToMerge++;
            }
        }
        // The last tokensToMerge tokens are appended, with no separator, to the last kept slot, so
        // this relies on comma-joined names coming at the end: "Arial," "Helvetica," "serif"
        // becomes "Arial,Helvetica,serif".
        String[] alteredTokens = new String[tokens.length - tokensToMerge];
        int newLength = alteredTokens.length;
        for (int k = 0; k < tokens.length; k++) {
            if (k <= newLength - 1) {
                alteredTokens[k] = tokens[k];
            } else {
                alteredTokens[newLength - 1] = new StringBuffer(alteredTokens[newLength - 1]).append(tokens[k]).toString();
            }
        }

        return alteredTokens;
    }

    /**
     * Replaces each pair of quoteType marks, together with the text between them, by a placeholder
     * and records the original in collector. Numbering from collector.size() keeps keys unique
     * across the single- and double-quote passes. Example: "'A' x" returns "#replace0# x", with
     * #replace0# mapped to 'A'.
     */
    private String replaceQuotedContent(Map collector, String quoteType, String input) {

        int quoteIndex = input.indexOf(quoteType);
        while (quoteIndex > -1) {
            int nextQuote = input.indexOf(quoteType, quoteIndex + 1);

            // An unmatched final quote ends the scan and stays in the returned string.
            if (nextQuote == -1) {
                quoteIndex = -1;
                continue;
            }

            String substitution = new StringBuffer(REPLACE).append(collector.size()).append("#").toString();

            collector.put(substitution, input.substring(quoteIndex, nextQuote + 1));
            input = new StringBuffer(input.substring(0, quoteIndex)).append(substitution).append(
                        
                                nextQuote < (input.length() - 1) ? input.substring(nextQuote + 1) : "").toString();
            
            // The search restarts from the beginning because the quotes just handled have been
            // removed from input.
            quoteIndex = input.indexOf(quoteType);
        }
        
        return input;
    }

    /**
     * Accepts "normal" or anything isFontSizeInfo accepts, so every size-shaped token also counts
     * as a line height.
     */
    private boolean isLineHeightInfo(String propertyValue) {
        return "normal".equals(propertyValue) || sizeHandler.isFontSizeInfo(propertyValue);
    }

    private boolean isFontVariantInfo(String propertyValue) {
        return fontVariantValues.contains(propertyValue);
    }
}
