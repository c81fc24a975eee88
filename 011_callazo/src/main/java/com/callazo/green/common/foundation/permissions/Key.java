package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Permissions and information about the Permissions file that is used to
 * filter the permissions, and to specify the authorUserID/Name, ownerId/name,
 * and extra users that can be targeted by this key.
 */
public class Key extends Permissions
{
	/**
	 * Constructs a new Key instance, filling it with field values from the provided
	 * Permissions object.
	 * 
	 * @param	permissions The permissions information for the new key.  
	 */
    Key(Permissions permissions)
    {
        super(permissions);
    }

    /**
     * Constructs a new, empty Key instance.
     */
    Key()
    {
    }

    /**
     * Keys can be loaded and saved to disk.
     * Until the key has a file, its temporary name is used as its name.
     */
    private File file = null;
    /**
     * Null until setTempName is called, so getName can return null for a key that has no file.
     */
    private String tempName;

    /**
     * Sets the file associated to the Key.
     * 
     * @param	file The file to be associated with this key.
     */
    void setFile(File file)
    {
        this.file = file;
        notifyChanged();
    }

    /**
     * @return	Returns the file associated with this key, or null if the key
     * 			is not yet associated with a file.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * This returns the name of the file without the extension on
     * the file. If this key is unnamed, the temporary name is returned.
     */
    public String getName()
    {
        // Removes the extension length from the end of the file name without checking the suffix.
        // "a.key" gives "a", but a shorter name such as "ab" throws an exception.
        String name = tempName;
        if (file != null)
        {
            StringBuffer nameBuffer = new StringBuffer(file.getName());
            name = nameBuffer.delete(nameBuffer.length() - FoundationConstants.PermissionsKeyExtension.length(),
                             nameBuffer.length()).toString();
        }
        return name;
    }

    /**
     * Sets the temporary name for this key.
     * 
     * @param	tempName The name to associate with this key.
     */
    public void setTempName(String tempName)
    {
        this.tempName = tempName;
    }

    /**
     * This method determines if the Key has been given a name
     * by the user. If it has it returns true, false if otherwise.
     * @return	Returns true if the key has a user-defined name.
     */
    public boolean isUserNamed()
    {
        return file != null;
    }
    
    private PermissionsId authorId = null;
    String authorName;
    
    /**
     * Sets the author Id for the key.
     * 
     * @param	authorId The ID for the author.
     */
    void setAuthorId(PermissionsId authorId)
    {
    	this.authorId = authorId;
    }

    /**
     * @return	Returns the key's author Id.
     */
    PermissionsId getAuthorId()
    {
    	return authorId;
    }

    /**
     * @return	Gets the author ID in a displayable format.
     */
    public String getAuthorIdDisplay()
    {
    	return PermissionsType.getDisplayableId(getAuthorId()).toString();
    }
    
    /**
     * Sets the authors name.
     * 
     * @param	name The author's name.
     */
    void setAuthorName(String name)
    {
    	authorName = name;
    }

    /**
     * @return	Returns the author's name.
     */
    String getAuthorName()
    {
    	return authorName;
    }
    
    /**
     * @return	Returns the author's name in a displayable format.
     */
    public String getAuthorNameDisplay()
    {
        return PermissionsType.getDisplayableName(getAuthorId(), getAuthorName());
    }

    /**
     * Ids of the key's owners.
     */
    private ArrayList<Id> ownerIds = new ArrayList<Id>();
    
    /**
     * Sets the owner Id for this key.
     * 
     * @param	ownerId The owner Id.
     */
    void setOwnerId(Id ownerId)
    {
    	// Replaces every owner with a single one; the modified flag is only raised if addOwnerId
    	// actually adds it.
    	ownerIds.clear();
    	addOwnerId(ownerId);
    }    

    void setOwnerIds(Id [] ids)
    {
    	ownerIds.clear();
    	ownerIds.addAll(Arrays.asList(ids));
    	isModified = true;
        notifyChanged();
    }
    
    /**
     * Adds an owner's Id.
     * 
     * @param	ownerId The owner Id.
     */
    void addOwnerId(Id ownerId)
    {
    	// Duplicate owners are ignored and raise no change notification.
    	if (!ownerIds.contains(ownerId))
    	{
	    	ownerIds.add(ownerId);
	    	isModified = true;
            notifyChanged();
    	}
    }
    
    /**
     * @return	Returns an ArrayList containing the owners Ids.
     */
    public List<Id> getOwnerIds()
    {
    	// Returns a copy, so callers can change the list without touching the key.
    	List<Id> ownerIds = new ArrayList<Id>(this.ownerIds);
    	return ownerIds;
    }
    
    /**
     * Determines if a Key has all VendorIds as ownerIds and no DeviceIds.
     * 
     * @return	Returns true if all of the ownerIds are VendorIds and false
     * 			otherwise.
     */
    boolean isSuperKey()
    {
    	// An empty owner list counts as a super key, because the flag starts true.
    	boolean isSuperKey = true;
    	for (Id ownerId:ownerIds)
    		isSuperKey &= (ownerId instanceof VendorId);
    	return isSuperKey;
    }

    /**
     * Ids of the devices the permissions are targeted at. setAllowId
     * replaces them with a single Id.
     */
    private ArrayList<Id> allowIds = new ArrayList<Id>();

    void setAllowId(Id allowId)
    {
    	allowIds.clear();
    	addAllowId(allowId);
    }

    void addAllowId(Id allowId)
    {
    	// Null and duplicate allow ids are ignored silently, so setAllowId(null) leaves the list
    	// empty.
    	if (!allowIds.contains(allowId) && allowId != null)
    	{
    		allowIds.add(allowId);
	    	isModified = true;
            notifyChanged();
    	}
    }
    
    public List<Id> getAllowIds()
    {
    	List<Id> allowIds = new ArrayList<Id>(this.allowIds);
    	return allowIds; 
    }

    public boolean isAllowedId(Id id)
    {
    	return allowIds.contains(id);
    }
    
    private String notes;

    void setNotes(String notes)
    {
        this.notes = notes;
        isModified = true;
        notifyChanged();
    }

    public String getNotes()
    {
        return notes;
    }

    /**
     * Private field for the expiration calender.
     * This Calendar is set at time 23:59:59 of the delivered date.
     */
    private Calendar expiration;

    /**
     * Moves the time of the passed Calendar itself to 23:59:59 and keeps that reference, so later
     * changes by the caller also change the key's expiration. Milliseconds are left as they were.
     */
    void setExpiration(Calendar expiration)
    {
    	// this sets the time on the expiration date to be 11:59:59 PM
        if (expiration != null)
        {
            expiration.set(Calendar.HOUR, 11);
            expiration.set(Calendar.MINUTE, 59);
            expiration.set(Calendar.SECOND, 59);
            expiration.set(Calendar.AM_PM, Calendar.PM);
        }
        this.expiration = expiration;
        isModified = true;
        notifyChanged();
    }

    public Calendar getExpiration()
    {
        return expiration;
    }


    // the types of source files this key allows to be modified
    private List<SourceType> sourceTypes = new ArrayList<SourceType>();

    /**
     * @return	Returns an array of all the source (file) types associated with this key.
     */
    public SourceType [] getSourceTypes()
    {
    	SourceType [] fileTypeArray= new SourceType[sourceTypes.size()];
    	return sourceTypes.toArray(fileTypeArray);
    }

    /**
     * Sets the source (file) types this key allows perissions to be made on.
     * 
     * @param	fileTypes The file types that are allowed.
     */
    void setSourceTypes(SourceType [] fileTypes)
    {
    	// Arrays.asList wraps the caller's array in a fixed-size list, so changes to that array
    	// still show through.
    	sourceTypes = Arrays.asList(fileTypes);
    	isModified = true;
        notifyChanged();
    }

    /**
     * A file targeted by the key, together with its uuid.
     */
    public static class KeyFile
    {
        private File file;
        private UUID uuid;

        public KeyFile(File file, UUID uuid)
        {
            this.file = file;
            this.uuid = uuid;
        }

        public File getFile()
        {
            return file;
        }

        public UUID getUUID()
        {
            return uuid;
        }

        /**
         * This returns recreate-able information. This is currently used for
         * equals.
         * @return file name and uuid string = key file name : key id
         */
        @Override
        public String toString()
        {
            // Throws a NullPointerException if the file is null. Equality compares this string, so
            // two KeyFiles with the same file name are equal even when their directories differ.
            // hashCode is not overridden.
            return "file name = " + getFile().getName() + " : " +
                   "file id = " + (getUUID() != null ? getUUID().toString() : "null");
        }

        @Override
        public boolean equals(Object o)
        {
            return (o instanceof KeyFile) && toString().equals(o.toString());
        }

        public static boolean containsUUID(KeyFile[] keyFiles, UUID uuid)
        {
            for (KeyFile keyFile : keyFiles)
            {
                // Throws a NullPointerException if any entry has a null UUID.
                if (keyFile.getUUID().equals(uuid))
                    return true;
            }
            return false;
        }
    }

    private List<KeyFile> keyFiles = new ArrayList<KeyFile>();

    /**
     * @return	Returns an array of all the target source (file) ids associated with this key.
     */
    public KeyFile [] getKeyFiles()
    {
        KeyFile [] keyFilesArray = new KeyFile[keyFiles.size()];
        return keyFiles.toArray(keyFilesArray);
    }

    void setKeyFiles(KeyFile [] newKeyFiles)
    {
        this.keyFiles = Arrays.asList(newKeyFiles);
        isModified = true;
        notifyChanged();
    }

    /**
     * This does not set the expired field; the static hasExpired(Key) does that.
     * 
     * @return	True if the key is marked expired or its expiration has passed,
     * 			and false otherwise.
     */
    private boolean hasExpired()
    {
    	// Once marked, a key stays expired even if its expiration is later moved forward, until
    	// unExpire is called.
    	if (isExpired)
    		return isExpired;
    	
        if (expiration != null)
        {
            Date expirationDate = expiration.getTime();
            Date currentDate = Calendar.getInstance().getTime();

            // Compared against the current time on every call. A key expires the moment after
            // 23:59:59 on its expiration day.
            return expirationDate.before(currentDate);
        }

        // if the expiration date is null, then the date has not expired
        return false;
    }

    /**
     * True once the key has been marked as expired.
     */
    private boolean isExpired = false;
    
    void unExpire()
    {
    	isExpired = false;
    }

    void expire()
    {
    	isExpired = true;
    }
    
    boolean isExpired()
    {
    	return isExpired;
    }
    
    public boolean sameSourceFile(Key key)
    {
        return sameSourceFile(key.getFile());
    }

    public boolean sameSourceFile(File keyFile)
    {
        return (getFile() != null) && (keyFile != null) && getFile().equals(keyFile);
    }

	/**
	 * Determines equality between two key objects. This compares the name,
	 * expiration, notes, author, owner and allowed ids, source types, key
	 * files and permissions of the keys.
	 */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof Key)
        {
            final Key key = (Key) obj;
            // Throws a NullPointerException when this key has neither a file nor a temporary name,
            // or when the author id is null.
            if (this.getName().equals(key.getName()))
            {
            	// Each nested if must pass in turn; only when all checks pass is the comparison
            	// passed on to the Permissions fields.
            	if ((this.getExpiration() != null && this.getExpiration().equals(key.getExpiration())) ||
            		 (this.getExpiration() == null && key.getExpiration() == null))
                if ((this.getNotes() != null && this.getNotes().equals(key.getNotes())) ||
                    (this.getNotes() == null && key.getNotes() == null))
                if (this.getAuthorId().equals(key.getAuthorId()))
                if (this.getOwnerIds().equals(key.getOwnerIds()))
                if (this.getAllowIds().equals(key.getAllowIds()))
                if (sourceTypes.equals(key.sourceTypes))
                if (keyFiles.equals(key.keyFiles))
                return super.equals(key);
            }
        }
        
        return false;
    }
    
    /**
     * @return	Returns true if the license's permissions id is the author of this key.
     */
    @Override
	public boolean canModify()
    {
    	// Only the license holder who authored the key may modify it.
    	return License.getPermissionsId().equals(getAuthorId());
    }
    
    /**
     * Determines if the key has expired and, if it was not yet marked as expired,
     * marks it as expired and saves it to its file. A null key counts as expired.
     * 
     * @param key the key to check
     * @return true if the key is null or has expired
     */
    public static boolean hasExpired(Key key)
    {
        if (key != null)
        {
            // Unexpired keys return here, so only newly expired keys are written back to disk.
            if (!key.hasExpired())
                return false;

            if (!key.isExpired())
            {
                key.expire();
                try
                {
					// Save errors are only printed, so the key stays marked expired in memory even
					// if its file was not updated.
					Manager.saveKeyPrivate(key, key.getFile());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
            }
        }
        // A null key counts as expired, so callers filter it out as invalid.
        return true;
    }
    
    public static boolean hasExpiration(Key key)
    {
    	return (key != null && key.expiration != null);
    }

    /**
     * @return	Returns a summary of the key. This summary will list all of the 
     * 			relevant targeting information as well as a list of the permissions the
     * 			Key allows.
     */
    String toSummaryString()
    {
        try
    	{
	        CharArrayWriter charArrayWriter = new CharArrayWriter();
	        final BufferedWriter bufferedWriter = new BufferedWriter(charArrayWriter);
	        
	        // the author.
	        String authorName = getAuthorNameDisplay();
	        bufferedWriter.write("Author Name = " + authorName);
	        bufferedWriter.newLine();
	        
	        // the author id.
	        String authorId = getAuthorIdDisplay();
	        bufferedWriter.write("Author Id = " + authorId);
	        bufferedWriter.newLine();
	        
	        // the owners.
	        List<Id> ownerIds = this.getOwnerIds();
	        bufferedWriter.write("Owner Id = ");
            
	        for (int i = 0; i < ownerIds.size(); i++)
	        {
	        	Id id = ownerIds.get(i);
	        	bufferedWriter.write(id.toString());
	        	// this checks to see if the next element is still in the arraylist, so that
	        	// comma separators make sense.
	        	if (i+1 < ownerIds.size())
	        		bufferedWriter.write(",");
	        }  
	        bufferedWriter.newLine();
			
	        // the allowed devices.
	        List<Id> allowIds = this.getAllowIds();
			bufferedWriter.write("Allow Id = ");
		    
		    for (int i = 0; i < allowIds.size(); i++)
		    {
		    	Id id = allowIds.get(i);
		    	bufferedWriter.write(id.toString());
		    	// this checks to see if the next element is still in the arraylist, so that
		    	// comma separators make sense.
		    	if (i+1 < allowIds.size())
		    		bufferedWriter.write(",");
		    }  
		    bufferedWriter.newLine();
	        		   
			// permissions
			PermissionsType[] permissionsTypes = this.getPermissionsTypes();
	        for (PermissionsType permissionsType:permissionsTypes)
	        {
	            bufferedWriter.write(permissionsType.getDisplay() + " = " + getPermissionsValue(permissionsType));
	        	bufferedWriter.newLine();
	        }
	
            if (getExpiration() != null)
            {
                // Uses Date.toString, so the text depends on the default time zone.
                bufferedWriter.write("Expiration = " + getExpiration().getTime().toString());
                bufferedWriter.newLine();
            }
	        
	        SourceType [] sourceTypes = getSourceTypes();
	        if (sourceTypes.length > 0)
	        {
	        	bufferedWriter.write("Source Files of Type = ");
	        	for (int i = 0; i < sourceTypes.length; i++)
	        	{
	        		bufferedWriter.write(sourceTypes[i].toString());
	        		if (i+1 < sourceTypes.length)
	        			bufferedWriter.write(", ");
	        	}
	            bufferedWriter.newLine();
	        }
            
            KeyFile [] keyFiles = getKeyFiles();
            if (keyFiles.length > 0)
            {
                bufferedWriter.write("Specific Source Files = ");
                for (int index = 0; index < keyFiles.length; index++)
                {
                    bufferedWriter.write(keyFiles[index].toString());
                    if (index + 1 < keyFiles.length)
                    {
                        bufferedWriter.write(", ");
                        bufferedWriter.newLine();
                        // The spaces line up the next key file under the first, after the
                        // "Specific Source Files = " label.
                        bufferedWriter.write("                        ");
                    }
                }
                bufferedWriter.newLine();
            }

	        bufferedWriter.write("Version = " + Serializer.currentVersion);
            bufferedWriter.newLine();

            bufferedWriter.flush();
	        bufferedWriter.close();
	        
            return charArrayWriter.toString();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	
    	// Reached only if writing fails, so callers may get null.
    	return null;
    }
}
