package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetObjectIdentifier: object type (10 bits) and instance number (22 bits).
 */
public final class BACnetObjectIdentifier extends BACnetAny {
    private final int objectType;
    private final int instance;

    public BACnetObjectIdentifier(int objectType, int instance) {
        // 0x3FF is 1023 and 0x3FFFFF is 4194303, the largest values that 10 and 22 bits hold. The
        // object identifier type packs both into one int and relies on these bounds.
        if (objectType < 0 || objectType > 0x3FF || instance < 0 || instance > 0x3FFFFF)
            throw new IllegalArgumentException("Not a BACnet object identifier: " + objectType + "," + instance);
        this.objectType = objectType;
        this.instance = instance;
    }

    public int getObjectType() { return objectType; }
    public int getInstance() { return instance; }

    @Override
    Object[] parts() {
        return new Object[]{objectType, instance};
    }
}
