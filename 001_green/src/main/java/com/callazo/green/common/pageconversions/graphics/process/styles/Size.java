package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class that is used exclusively by the style matching implementation (StyleManager) to
 * adjust relative font size.  The method isRelativeSizeInfo should be called as an entry point.
 * <p/>
 * Relative rules cover attributes like font-size:smaller.  When these rules are encountered, it requires
 * looking back to a recently encountered font size and increasing or reducing it.
 * <p/>
 * In addition to handling the relative sizing the unitSizeConversion method takes an input of a
 * given unit and its value and produces the equivalent value in PX
 */
class Size {

    /**
     * Absolute size keywords; each maps to a pixel value below and takes a fixed index in
     * absoluteSizes.
     */
    private static final String XXLARGE = "xx-large";
    private static final String XLARGE = "x-large";
    private static final String LARGE = "large";
    private static final String MEDIUM = "medium";
    private static final String SMALL = "small";
    private static final String XSMALL = "x-small";
    private static final String XXSMALL = "xx-small";

    private static final String LARGER = "larger";
    private static final String SMALLER = "smaller";
    /**
     * Markers for the big and small wrapper tags, stored as a font-size value so they pass through
     * the style maps like any other value.
     */
    static final String RELATIVE_BIG = "/*big*/";
    static final String RELATIVE_SMALL = "/*small*/";

    private static final Map absoluteSizeConversions;

    static {
        Map temp = new HashMap();
        // Pixel values rise with the keyword, so the index order in absoluteSizes matches the
        // order of these sizes.
        temp.put(XXLARGE, new Integer(48));
        temp.put(XLARGE, new Integer(32));
        temp.put(LARGE, new Integer(24));
        temp.put(MEDIUM, new Integer(18));
        temp.put(SMALL, new Integer(16));
        temp.put(XSMALL, new Integer(13));
        temp.put(XXSMALL, new Integer(10));

        absoluteSizeConversions = Collections.unmodifiableMap(temp);
    }

    static final List absoluteSizes;

    static {
        // Order matters: index 0 is the smallest and 6 the largest, and relative steps move one
        // index up or down.
        List tempList = new ArrayList();
        tempList.add(XXSMALL);
        tempList.add(XSMALL);
        tempList.add(SMALL);
        tempList.add(MEDIUM);
        tempList.add(LARGE);
        tempList.add(XLARGE);
        tempList.add(XXLARGE);

        absoluteSizes = Collections.unmodifiableList(tempList);
    }

    /**
     * Provides a collection of all text sizing rules that create a context-specific dependency
     */
    private static final List relativeAdjustments = Collections.unmodifiableList(
            Arrays.asList(new Object[]{LARGER, SMALLER, RELATIVE_BIG, RELATIVE_SMALL}));

    Size() {
    }

    /**
     * Maps a relative rule to a new pixel size, given the current size in pixels; throws if the
     * rule is not relative.
     */
    int handleRelativeAdjustment(final String adjustment, int oldSize) {
        if (!isRelativeSizeInfo(adjustment))
            throw new IllegalArgumentException("adjustment is not relative information");
        // Indices 0 to 3 follow the order of relativeAdjustments, so reordering that list changes
        // which rule grows or shrinks.
        int relativeTypeIndex = relativeAdjustments.indexOf(adjustment);

        switch (relativeTypeIndex) {
            // larger and smaller use the strict thresholds, big and small use the inclusive ones,
            // so an exact keyword size such as 16 lands on different starting indices.
            case 0:
                return retrieveRelativelyAdjustedSize(determineLargerSmallerOriginalPosition(oldSize), true);
            case 1:
                return retrieveRelativelyAdjustedSize(determineLargerSmallerOriginalPosition(oldSize), false);
            case 2:
                return retrieveRelativelyAdjustedSize(determineBigSmallOriginalPosition(oldSize), true);
            case 3:
                return retrieveRelativelyAdjustedSize(determineBigSmallOriginalPosition(oldSize), false);
            // Only a percentage reaches this branch, because isRelativeSizeInfo accepted the
            // value.
            default:
                return handlePercentageAdjustment(adjustment, oldSize);
        }
    }

    /**
     * Assumes input is a percentage and modifies the given input to reflect that percentage in pixels
     *
     * @param adjustment
     * @param oldSize
     * @return oldSize adjusted by the given percentage
     */
    int handlePercentageAdjustment(String adjustment, int oldSize) {
        // A non-numeric percentage such as "abc%" passes this check but makes parseInt throw
        // NumberFormatException.
        if (!adjustment.endsWith("%")) throw new IllegalArgumentException("Expecting percentages only");
        //eliminate % sign
        adjustment = adjustment.substring(0, adjustment.length() - 1);
        // Integer math truncates: 18px at 150% gives 27, and 13px at 50% gives 6.
        return oldSize * Integer.parseInt(adjustment) / 100;
    }

    /**
     * given a string that is a possible font size rule
     *
     * @param info
     * @return true if the info represents a relative font size
     */
    boolean isRelativeSizeInfo(final String info) {
        // Null or empty input throws instead of returning false.
        if (info == null || info.length() == 0)
            throw new IllegalArgumentException("info must be valid");
        return relativeAdjustments.contains(info) || info.endsWith("%");
    }

    int unitSizeConversion(final String unitSizeQty) {
        return unitSizeConversion(unitSizeQty, null);
    }

    /**
     * @param unitSizeQty must contain a numericValue
     * @param parentValue internal parameter for maintaining current state of font size
     * @return integer pixel representation of the given unit size
     */
    int unitSizeConversion(final String unitSizeQty, String parentValue) {
        if (unitSizeQty == null)
            throw new NullPointerException();
        if (unitSizeQty.length() == 0)
            throw new IllegalArgumentException("Must provide no zero length units");

        // The lowercase copy is used only to match suffixes; the numeric part is taken from the
        // original string.
        final String unitSize = unitSizeQty.toLowerCase();

        // Keywords are checked first, so "medium" never reaches the suffix checks.
        if (isUnitSizeAbsolute(unitSize)) {
            return convertAbsoluteSize(unitSize);
        } else if (unitSize.endsWith("px")) {
            // Rounded pixels, for example "12.6px" gives 13.
            return Math.round(parseUnitString(unitSizeQty.substring(0, unitSizeQty.length() - 2)));
        } else if (unitSize.endsWith("mm")) {
            return convertMMtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 2));
        } else if (unitSize.endsWith("cm")) {
            return convertCMtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 2));
        } else if (unitSize.endsWith("em")) {
            return convertEMtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 2));
        } else if (unitSize.endsWith("in")) {
            return convertINtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 2));
        } else if (unitSize.endsWith("pt")) {
            return convertPTtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 2));
        } else if (unitSize.endsWith("%")) {
            return convertPCTtoPX(unitSizeQty.substring(0, unitSizeQty.length() - 1), parentValue);
        } else {
            //just assume it's an integer or throw an IllegalArgumentException
            try {
                // A bare number is taken as pixels; fractions such as "12.5" are rejected here.
                return Integer.parseInt(unitSize);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unexpected unit size " + unitSizeQty);
            }
        }
    }

    /**
     * @param originalAbsoluteSizePosition the index corresponding to the original size rule to be adjusted
     * @param increment                    true if the adjusted size should be larger than the original size
     * @return new absolute size corresponding to changing the original size the given increment
     */
    private int retrieveRelativelyAdjustedSize(final int originalAbsoluteSizePosition, final boolean increment) {
        // Moves one step along absoluteSizes but stays put at the ends: "larger" from index 6
        // keeps xx-large (48).
        int newPosition = originalAbsoluteSizePosition + ((increment) ? 1 : -1);
        if (originalAbsoluteSizePosition == ((increment) ? absoluteSizes.size() - 1 : 0))
            newPosition = originalAbsoluteSizePosition;

        return convertAbsoluteSize((String) absoluteSizes.get(newPosition));
    }

    /**
     * @param oldSize is a size in pixels
     * @return an index into the absoluteSizes Collection that is a fuzzy match to the given size
     */
    private int determineBigSmallOriginalPosition(int oldSize) {
        // Inclusive thresholds: a size equal to a keyword maps to that keyword, so 16 gives index
        // 2 (small) and big then gives 18.
        if (oldSize <= 10)
            return 0;
        if (oldSize <= 13)
            return 1;
        if (oldSize <= 16)
            return 2;
        if (oldSize <= 18)
            return 3;
        if (oldSize <= 24)
            return 4;
        if (oldSize <= 32)
            return 5;
        return 6;
    }

    /**
     * Optimized for sizes used by the smaller and larger rules
     *
     * @param oldSize is a size in pixels
     * @return an index into the absoluteSizes Collection that is a fuzzy match to the given size
     */
    private int determineLargerSmallerOriginalPosition(int oldSize) {
        // Strict thresholds: a size equal to a keyword maps to that keyword, so 16 gives index 2,
        // and anything under 13, zero or negative included, gives index 0.
        if (oldSize < 13)
            return 0;
        if (oldSize < 16)
            return 1;
        if (oldSize < 18)
            return 2;
        if (oldSize < 24)
            return 3;
        if (oldSize < 32)
            return 4;
        if (oldSize < 48)
            return 5;
        return 6;
    }

    /**
     * @param unitSize A string representing a unit size that may be an absolute size (e.g. large)
     * @return true if the given string represents an absolute size, false if it does not
     */
    private boolean isUnitSizeAbsolute(String unitSize) {
        return absoluteSizeConversions.containsKey(unitSize);
    }

    private int convertAbsoluteSize(String absoluteSize) {
        // Only call with a key from absoluteSizeConversions; an unknown key makes the unboxing
        // throw NullPointerException.
        return ((Integer) absoluteSizeConversions.get(absoluteSize)).intValue();
    }

    private int convertMMtoPX(final String amount) {
        // 96 px per inch over 25.4 mm per inch equals 1440/381, so 10mm gives 38px.
        return Math.round(parseUnitString(amount) * 1440f / 381);
    }

    private int convertCMtoPX(final String amount) {
        // Ten times the mm factor, so 1cm gives 38px.
        return Math.round(parseUnitString(amount) * 14400f / 381);
    }

    private int convertINtoPX(final String amount) {
        return Math.round(parseUnitString(amount) * 96f);
    }

    private int convertPTtoPX(final String amount) {
        // 72 points per inch at 96 px per inch, so 12pt gives 16px.
        return Math.round(parseUnitString(amount) * 4f / 3);
    }

    /**
     * assumes em to be the height of the 16 pixels
     *
     * @param amount to be converted to 16 * em
     * @return integer value
     */
    private int convertEMtoPX(final String amount) {
        // One em is taken as 16px, so 1.5em gives 24px.
        return Math.round(parseUnitString(amount) * 16f);
    }

    /**
     * The parent value must be a bare number; a unit suffix on it makes the parse throw
     * IllegalArgumentException.
     */
    private int convertPCTtoPX(final String amount, String parentValue) {
        if (parentValue == null)
            return Math.round(parseUnitString(amount));

        int parentIntValue = Math.round(parseUnitString(parentValue));
        // The percentage is rounded up before use and the product is truncated: a parent of 18 at
        // 33.2% gives 18 times 0.34, which is 6.
        double amountPercentage = Math.ceil(parseUnitString(amount)) * .01;
        return Double.valueOf(parentIntValue * amountPercentage).intValue();
    }

    /**
     * @param amount the String representing the float
     * @return the float value of the string
     * @throws IllegalArgumentException if the string cannot be converted or the string is empty
     */
    private float parseUnitString(final String amount) {
        if (amount == null) throw new NullPointerException();
        if (amount.length() == 0) throw new IllegalArgumentException("Amount must have value");

        try {
            return Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Amount " + amount + " must be a number");
        }
    }
}
