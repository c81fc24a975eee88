package com.callazo.green.common.salamander;

/**
 * Privileges used to restrict access to equipment items in menu
 * This should correspond to the fields in DominoAccessControl for
 * the various privileges.
 */
public enum DominoPrivilege {
    /**
     * Each privilege pairs a short mnemonic with the access-control field name used to configure
     * it.
     */
    A("A", "_ACL-ALCWEB-EQUIPMENTBUILDER-A"),
    B("B", "_ACL-ALCWEB-EQUIPMENTBUILDER-B"),
    C("C", "_ACL-ALCWEB-EQUIPMENTBUILDER-C");

    private String mnemonic;
    private String dominoFieldName;

    private DominoPrivilege(String mnemonic, String fieldName) {
        this.mnemonic = mnemonic;
        this.dominoFieldName = fieldName;
    }

    /**
     * Returns the mnemonic for the privilege.
     *
     * @return mnemonic
     */
    public String toString() { return mnemonic; }

    /**
     * Return the name of the field in the Domino Access Control database used to configure access.
     *
     * @return The name of the field in the Domino Access Control Database
     */
    public String getDominioFieldName() { return dominoFieldName; }

    /**
     * Find the enumeration associated with the supplied mnemonic
     *
     * @param mnemonic privilege mnemonic (upper or lower case)
     * @return privilege or null if not found.
     */
    public static DominoPrivilege getPrivilege(String mnemonic) {
        final DominoPrivilege[] dominoPrivileges = values();
        for (int index = 0; index < dominoPrivileges.length; index++) {
            final DominoPrivilege dominoPrivilege = dominoPrivileges[index];
            // Case-insensitive match; a null mnemonic matches nothing, so null is returned.
            if (dominoPrivilege.mnemonic.equalsIgnoreCase(mnemonic))
                return dominoPrivilege;
        }
        return null;
    }
}
