package com.callazo.green.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeatureProductFamilyTest {
    @Test
    public void theAppLoaderSetsInstanceOverridesAndBindingsWhateverTheFamily() {
        // With product APPLOADER both features are on, even under this family and with a null last
        // argument.
        Feature.setProductFamily(CJProduct.Family.EIKON_FOR_EDUCATORS, CJProduct.Product.APPLOADER, null);
        assertTrue(Feature.InstanceOverrides.isSupported());
        assertTrue(Feature.EstablishBindingsOnStartup.isSupported());
    }
}
