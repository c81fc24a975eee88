/*
 * Holds one property-group path in one of two forms, a list of integer indices or a single string,
 * and records which form in a Gen5Type tag. That tag picks the branch in every encode, decode,
 * equality, hash and string method. Encoding writes the binary form between an opening and closing
 * context tag 0, and the string form as a character string with context tag 1. Decoding reads the
 * context in the buffer to choose the form, then replaces the held path and type.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a path that can be used to interact with a properties within tree of property groups.
 */
public class Gen5PropertyGroupPath {
    /**
     * A List<Integer> when type is Binary and a String when type is String; left unset for
     * Undefined, so every cast below relies on type matching the object stored here.
     */
    private Object path;
    private Gen5Type type;

    public Gen5PropertyGroupPath()
    {
        type = Gen5Type.Undefined;
    }

    public Gen5PropertyGroupPath(String pathString) {
        path = pathString;
        type = Gen5Type.String;
    }

    public Gen5PropertyGroupPath(List<Integer> path) {
        this.path = path;
        type = Gen5Type.Binary;
    }

    public Gen5Type getType() {
        return type;
    }

    public void encodePath(ASNBuffer buffer) throws CommException {
        if (type == Gen5Type.Binary)
            encodeBinary(buffer);
        else if (type == Gen5Type.String)
            encodeString(buffer);
        else
            throw new CommException("Cannot encode undefined property group path.", 112);
    }

    public void decodePath(ASNBuffer buffer) throws CommException {
        // Type is cleared first so that a decode which throws leaves this path Undefined; the
        // earlier path object itself is not cleared.
        type = Gen5Type.Undefined;
        if (buffer.isContext(0))
            decodeBinary(buffer);
        else if (buffer.isContext(1))
            decodeString(buffer);
        else
            throw new CommException("Cannot decode undefined property group path. Unknown context " + buffer.getContext(), 112);
    }

    private void encodeBinary(ASNBuffer buffer) throws CommException {
        // Each index is written as an unsigned value inside the open/close pair, so [3, 7] becomes
        // open 0, 3, 7, close 0.
        buffer.encodeOpen(0);
        List<Integer> path = (List<Integer>) this.path;
        for (Integer index : path)
            buffer.encodeUnsigned(-1, index);
        buffer.encodeClose(0);
    }

    private void decodeBinary(ASNBuffer buffer) throws CommException {
        List<Integer> pathList = new ArrayList<Integer>();
        buffer.decodeOpen(0);
        // Reads unsigned values until the closing tag 0 appears; an open tag followed directly by
        // its close yields an empty list.
        while (!buffer.isClose(0))
            pathList.add(buffer.decodeUnsigned(-1));
        buffer.decodeClose(0);
        path = pathList;
        type = Gen5Type.Binary;
    }

    private void encodeString(ASNBuffer buffer) throws CommException {
        buffer.encodeCharacterString(1, (String) path, (byte) BACnet.ANSI_X34);
    }

    private void decodeString(ASNBuffer buffer) throws CommException {
        path = buffer.decodeCharacterString(1);
        type = Gen5Type.String;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyGroupPath)) return false;

        Gen5PropertyGroupPath that = (Gen5PropertyGroupPath) o;

        // An Undefined path never equals another instance, even another Undefined one, yet
        // hashCode still gives both the same hash.
        if (type != that.type) return false;
        if (type == Gen5Type.Binary)
            return binaryEquals(that);
        else if (type == Gen5Type.String)
            return path.equals(that.path);
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Equal paths hash alike because both combine the type's hash with the list's or string's
        // own hash; decoding into a path already used as a map key changes its hash.
        int result = type.hashCode();
        if (type == Gen5Type.Binary)
            result = binaryHash(result);
        else if (type == Gen5Type.String)
            result = 31 * result + path.hashCode();
        return result;
    }

    private boolean binaryEquals(Gen5PropertyGroupPath that) {
        List<Integer> thisPath = (List<Integer>) path;
        List<Integer> thatPath = (List<Integer>) that.path;
        if (thisPath == null) return false;
        if (!thisPath.equals(thatPath)) return false;
        return true;
    }

    private int binaryHash(int result) {
        List<Integer> thisPath = (List<Integer>) path;
        result = 31 * result + thisPath.hashCode();
        return result;
    }

    public Object getPath() {
        return path;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each index gets its own brackets, so [3, 7] prints as <3><7>, a string path abc as
        // <abc>, and an undefined path as <???>.
        if (type == Gen5Type.Binary) {
            List<Integer> path = (List<Integer>) this.path;
            for (Integer index : path)
                builder.append("<").append(index).append(">");
        } else if (type == Gen5Type.String) {
            builder.append("<").append(path).append(">");
        } else {
            builder.append("<").append("???").append(">");

        }
        return builder.toString();
    }
}
