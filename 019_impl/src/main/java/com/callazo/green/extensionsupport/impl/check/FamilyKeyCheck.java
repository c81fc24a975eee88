/*
 * Requirement check that passes only when the running product's family key is in a space-separated
 * list of allowed keys, and throws "Product not supported" otherwise.
 */
package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

import java.util.Arrays;

public class FamilyKeyCheck implements Check {
    private final String keyList;

    public FamilyKeyCheck(String keyList) {
        this.keyList = keyList;
    }

    public void performCheck(BaseExtensionImpl extension) throws Exception {
        final String familyKey = CJProduct.getFamilyKey();
        // For the list "a b" this gives the keys a and b, and the match is an exact,
        // case-sensitive equals.
        final String[] allowedKeys = keyList.split(" ");
        if(!Arrays.asList(allowedKeys).contains(familyKey))
            throw new Exception("Product not supported");
    }
}
