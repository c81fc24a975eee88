/*
 * Passes validation when no signature failed or the inherited isValid flag is set.
 */
package com.callazo.green.common.foundation.serialize;

public class LogicBuilderInputterInteraction extends BasicSignedZipStreamInputterInteraction {
    @Override
    public boolean isValid() {
        return this.failedSignatures.isEmpty() || this.isValid;
    }
}
