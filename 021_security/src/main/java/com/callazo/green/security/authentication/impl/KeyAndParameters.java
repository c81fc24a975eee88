/*
 * Holds a secret key together with the parameters to initialise a cipher with; params is null for
 * profiles without any.
 */
package com.callazo.green.security.authentication.impl;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public class KeyAndParameters
{
    public final Key key;
    public final AlgorithmParameterSpec params;

    public KeyAndParameters(Key key, AlgorithmParameterSpec params)
    {
        this.key = key;
        this.params = params;
    }
}
