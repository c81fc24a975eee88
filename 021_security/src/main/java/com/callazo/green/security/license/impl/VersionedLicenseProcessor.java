/*
 * Contract for one license body format: encode writes after the shared header, decode reads the
 * remaining stream and returns plaintext.
 */
package com.callazo.green.security.license.impl;

import com.callazo.green.security.authentication.Profile;

import java.io.DataInputStream;
import java.io.DataOutputStream;

interface VersionedLicenseProcessor {
    void encode(DataOutputStream outputStream, byte[] inputData, Profile.Encoder encoder) throws Exception;


    byte[] decode(DataInputStream inputStream, Profile.Decoder decoder) throws Exception;
}
