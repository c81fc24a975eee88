package com.callazo.green.security.authentication;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * The known profiles by id. Profile 0 only signs; profile 1 adds a triple-DES key (8-byte IV,
 * 24-byte key) sent under RSA; profile 2 uses AES in GCM mode (16-byte IV, 16-byte key).
 */
public final class Profiles {
    /**
     * Guarded by the lock of getProfiles. Null until the first lookup.
     */
    private static Map<Integer, Profile> profiles;

    private Profiles() {
    }

    /**
     * Builds the profiles. The factory is the "profileFactory" bean of this package's context.
     */
    public interface ProfileFactory {
        Profile simpleProfile(int id, String signatureInstance);

        Profile ivParameterProfile(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize);

        Profile gcmParameterProfile(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize);
    }

    /**
     * Built on first use, because the factory comes from the application context. The map is
     * assigned only once it is full, and synchronized makes sure it is built once.
     */
    private static synchronized Map<Integer, Profile> getProfiles() {
        if (profiles == null) {
            ProfileFactory factory = ApplicationContextFactory.getBean(ProfileFactory.class, "profileFactory");
            Map<Integer, Profile> map = new HashMap<Integer, Profile>();
            map.put(0, factory.simpleProfile(0, "SHA1withRSA"));
            // 168 is the DESede key strength; the key itself is 24 bytes, with parity bits making
            // up the rest. 8 is the block and IV size.
            map.put(1, factory.ivParameterProfile(1, "SHA1withRSA", "DESede", 168, "RSA/ECB/PKCS1Padding", "DESede/CBC/PKCS5Padding", 8));
            // A 128-bit AES key is 16 bytes. 16 is the block size.
            map.put(2, factory.gcmParameterProfile(2, "SHA256withRSA", "AES", 128, "RSA/ECB/PKCS1Padding", "AES/GCM/NoPadding", 16));
            profiles = map;
        }
        return profiles;
    }

    public static Profile getProfile(int profileId) throws GeneralSecurityException {
        Profile profile = getProfiles().get(profileId);
        // An unknown id is a checked failure, never a null profile.
        if (profile == null)
            throw new GeneralSecurityException("Unknown profile " + profileId);
        return profile;
    }
}
