package com.callazo.green.common.foundation.languages;

import com.callazo.salamander.api.service.SalamanderResources;

/**
 * This class transforms an instance of SalamanderResources to a
 * LanguageInfo instance.  Only LanguageInfoSalamanderResources instances can be
 * transformed; their embedded LanguageInfo is returned.  Any other
 * implementation of SalamanderResources results in a RuntimeException.
 */
public class SalamanderResourcesToLanguageInfoTransformer
{
    /**
     * Only instances built by LanguageInfoSalamanderResources can be unwrapped, so callers must
     * obtain their resources from that wrapper.
     */
    public static LanguageInfo transform(SalamanderResources salamanderResources)
    {
        if (salamanderResources instanceof LanguageInfoSalamanderResources)
        {
            return ((LanguageInfoSalamanderResources)salamanderResources).getLanguageInfo();
        }
        else
        {
            // Any other implementation, including null, fails here instead of returning null.
            throw new RuntimeException("Unknown implementation of SalamanderResources. Unable to transform to LanguageInfo.");
        }
    }
}
