/*
 * Layers in-memory edits over another DataInputter: overridden names are served from byte arrays,
 * removed names are hidden, and extra names are marked encrypted. Reads, listings and encryption
 * checks apply these edits before falling back to the wrapped inputter, and close passes straight
 * through to it.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OverridingDataInputter implements DataInputter{
    private DataInputter originalDataInputter;
    
    private List<String> removedEntries = new ArrayList<String>();

    private List<String> encryptedEntries = new ArrayList<String>();
    
    private HashMap<String, byte[]> overriddenEntries = new HashMap<String, byte[]>();

    public OverridingDataInputter(DataInputter originalDataInputter) {
        this.originalDataInputter = originalDataInputter;
    }
    
    public void overrideEntry(String entryName, byte[] buffer){
        overriddenEntries.put(entryName, buffer);
        removedEntries.remove(entryName);
        // Keeps the encryption mark only when the name already reports encrypted, from the wrapped
        // inputter or an earlier override.
        if(isEncrypted(entryName))
            encryptedEntries.add(entryName);
    }

    public void overrideEntry(String entryName, byte[] buffer, boolean isEncrypted){
        overriddenEntries.put(entryName, buffer);
        removedEntries.remove(entryName);
        if(isEncrypted)
            encryptedEntries.add(entryName);
    }
    
    public void overrideEntry(String entryName, EntryInputStreamInfo entry){
        try{
            // Reads exactly entry.size bytes; a short stream or read error becomes a
            // RuntimeException naming the entry.
            byte[] bytes = DataIOUtility.getEntryBytes(entry);
            overrideEntry(entryName, bytes);
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException("Failed to override entry '"+entryName+"'");
        }
    }

    public void overrideEntry(String entryName, EntryInputStreamInfo entry, boolean isEncrypted){
        try{
            byte[] bytes = DataIOUtility.getEntryBytes(entry);
            overrideEntry(entryName, bytes, isEncrypted);
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException("Failed to override entry '"+entryName+"'");
        }
    }

    public void removeEntry(String entryName){
        // Also clears any override and encryption mark; a later overrideEntry takes the name back
        // out of the removed list.
        removedEntries.add(entryName);
        overriddenEntries.remove(entryName);
        encryptedEntries.remove(entryName);
    }
    
    public EntryInputStreamInfo getInputStream(String entryName) {
        // Removal wins over an override, and an override wins over the wrapped inputter. Example:
        // after overrideEntry("a", a 3-byte array), the result is a fresh stream of size 3.
        if(removedEntries.contains(entryName))
            return null;

        byte[] buffer = overriddenEntries.get(entryName);
        if(buffer != null)
            return new EntryInputStreamInfo(new ByteArrayInputStream(buffer), buffer.length);

        return originalDataInputter.getInputStream(entryName);
    }

    public boolean isEncrypted(String entryName) {
        return originalDataInputter.isEncrypted(entryName) || encryptedEntries.contains(entryName);
    }

    public boolean hasEncryptedEntries() {
        return originalDataInputter.hasEncryptedEntries() || encryptedEntries.size() > 0;
    }

    public List<String> getEntryNames() {
        List<String> entries = new ArrayList<String>();
        
        // Wrapped names keep their order, override-only names are appended once, and removed names
        // are dropped last.
        for(String entry : originalDataInputter.getEntryNames())
            entries.add(entry);

        for(String entry : overriddenEntries.keySet())
            if(!entries.contains(entry))
                entries.add(entry);

        for(String entryName : removedEntries)
            entries.remove(entryName);

        return entries;
    }

    public boolean isValid() {
        // Reports valid regardless of the wrapped inputter's own isValid.
        return true;
    }

    public void close() {
        originalDataInputter.close();
    }
}
