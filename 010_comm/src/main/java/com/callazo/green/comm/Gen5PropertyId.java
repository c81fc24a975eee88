/*
 * Holds one property id, either an integer or a string, tagged with a Gen5Type that picks the
 * branch in encoding, decoding, equality, hashing and printing. Encoding writes the value alone
 * with tag number -1. Decoding reads it inside an opening and closing context tag 0 and chooses
 * integer or string by the tag type found there, replacing the held id and type.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

/**
 * A container for the type and id of a property contained within a property group.
 */
public class Gen5PropertyId {
    /**
     * An Integer when type is Binary, a String when type is String, and null when Undefined; the
     * casts in the private helpers depend on this pairing.
     */
    private Object id;
    private Gen5Type type;

    public Gen5PropertyId(int id) {
        this.id = id;
        type = Gen5Type.Binary;
    }

    public Gen5PropertyId(String id) {
        this.id = id;
        type = Gen5Type.String;
    }

    public Gen5PropertyId() {
        type = Gen5Type.Undefined;
    }

    public Gen5Type getType() {
        return type;
    }

    public Object getId() {
        return id;
    }

    public void encodeId(ASNBuffer buffer) throws CommException {
        if (type == Gen5Type.Binary)
            encodeBinary(buffer);
        else if (type == Gen5Type.String)
            encodeString(buffer);
        else
            throw new CommException("Cannot encode unknown property id.", 112);
    }

    public void decodeId(ASNBuffer buffer) throws CommException {
        // Cleared before reading so that an unrecognised tag type leaves this id Undefined when
        // the exception is thrown.
        type = Gen5Type.Undefined;
        buffer.decodeOpen(0);
        // Tag type 2 selects the integer form and 7 the string form; any other type throws before
        // the closing tag is read.
        if (buffer.isTagType((byte) 2))
            decodeBinary(buffer);
        else if (buffer.isTagType((byte) 7))
            decodeString(buffer);
        else
            throw new CommException("Cannot decode property id.", 112);
        buffer.decodeClose(0);
    }

    private void encodeBinary(ASNBuffer buffer) throws CommException {
        buffer.encodeUnsigned(-1, (Integer) id);
    }

    private void decodeBinary(ASNBuffer buffer) throws CommException {
        id = buffer.decodeUnsigned(-1);
        type = Gen5Type.Binary;
    }

    private void encodeString(ASNBuffer buffer) throws CommException {
        buffer.encodeCharacterString(-1, (String) id, (byte) 0);
    }

    private void decodeString(ASNBuffer buffer) throws CommException {
        id = buffer.decodeCharacterString(-1);
        type = Gen5Type.String;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyId)) return false;

        Gen5PropertyId that = (Gen5PropertyId) o;

        // Ids of different forms never match, so integer 5 and string "5" differ; an Undefined id
        // equals only itself, through the identity check.
        if (type != that.type) return false;
        if (type == Gen5Type.Binary)
            return binaryEquals(that);
        else if (type == Gen5Type.String)
            return id.equals(that.id);
        else
            return false;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        if (type == Gen5Type.Binary)
            result = binaryHash(result);
        else if (type == Gen5Type.String)
            result = 31 * result + id.hashCode();
        return result;
    }

    private boolean binaryEquals(Gen5PropertyId that) {
        // Both ids are unboxed so the comparison is by int value, not by Integer object identity.
        int thisPath = (Integer) id;
        int thatPath = (Integer) that.id;
        return thisPath == thatPath;
    }

    private int binaryHash(int result) {
        int thisPath = (Integer) id;
        // For an integer id of 5 the hash is 31 times the type's hash plus 5, consistent with
        // equals, which compares the same int.
        result = 31 * result + thisPath;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        // An integer id of 5 prints as <5>, a string id name as <name>, and an undefined id as
        // <???>.
        if (type == Gen5Type.Binary)
            builder.append(((Integer) id).intValue());
        else if (type == Gen5Type.String)
            builder.append((String) id);
        else
            builder.append("???");
        builder.append(">");
        return builder.toString();
    }
}
