/*
 * Decides whether the running product may open a system whose family is given as the channel, and
 * throws RestrictedSystemAccessException when the pairing is barred. The running family picks
 * which channel families to refuse, using the two private predicates below; any family not named
 * refuses nothing.
 */
package com.callazo.green.common;

public class ChannelValidationRule {

public static void assertChannelIsValid(CJProduct.Family channel) throws RestrictedSystemAccessException {
    final CJProduct.Product product = CJProduct.getProduct();
    // The app loader product returns before the family lookup, so it may open every channel.
    if (CJProduct.Product.APPLOADER == product) return;
    final CJProduct.Family productFamily = CJProduct.getFamily();

    // When the SuperSet feature is supported, a WebCTRL product matches no branch and opens iVu
    // systems too.
    if (productFamily == CJProduct.Family.WEBCTRL && !Feature.SuperSet.isSupported()) {
        // can open anything, except iVu systems
        if (isSystem_iVu(channel)) {
            throw new RestrictedSystemAccessException("iVu system cannot be open in WebCTRL.");
        }
    } else if (productFamily == CJProduct.Family.IVU_PRO) {
        // cannot open WebCTRL systems
        if (isSystem_WebCTRL(channel)) throw new RestrictedSystemAccessException("WebCTRL system cannot be open in iVu Pro.");
    } else if (productFamily == CJProduct.Family.OEMCTRL) {
        // cannot open WebCTRL or iVu systems
        if (isSystem_WebCTRL(channel)) {
            throw new RestrictedSystemAccessException("WebCTRL system cannot be open in this product.");
        }
        if (isSystem_iVu(channel)) {
            throw new RestrictedSystemAccessException("iVu system cannot be open in this product.");
        }
    } else if (productFamily == CJProduct.Family.SITESCAN) {
        // cannot open WebCTRL or iVu systems
        if (isSystem_WebCTRL(channel)) {
            throw new RestrictedSystemAccessException("WebCTRL system cannot be open in SiteScan.");
        }
        if (isSystem_iVu(channel)) {
            throw new RestrictedSystemAccessException("iVu system cannot be open in SiteScan.");
        }
    }
}

/**
 * iVu here means the basic, plus and pro families, so a null channel is never refused.
 */
private static boolean isSystem_iVu(CJProduct.Family channel) {
    return channel == CJProduct.Family.IVU_BASIC
            || channel == CJProduct.Family.IVU_PLUS
            || channel == CJProduct.Family.IVU_PRO;
}

private static boolean isSystem_WebCTRL(CJProduct.Family channel) {
    return channel == CJProduct.Family.WEBCTRL;
}

}
