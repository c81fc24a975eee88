package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * The Permissions represents a collection of permissions, mapping each permission type to whether it is allowed.
 * 
 * Listeners can be registered to be told when the permission map changes.
 */



public class Permissions {
	
	private Version version  = Serializer.currentVersion;

	/**
	 * An absent type reads as false in getPermissionsValue, but hasAnyRestrictions only counts
	 * types that are present and set to false.
	 */
	private Hashtable<PermissionsType, Boolean> permissionsMap = new Hashtable<PermissionsType, Boolean>();
	protected boolean isModified = false;
	
	Permissions(){
		
	}
	
	/**
	 * The map is copied, so the copy and the source are changed separately. Listeners are not
	 * copied; the new object gets its own ObservableOverlord.
	 */
	Permissions(Permissions permissions){
		this.permissionsMap = new Hashtable<PermissionsType, Boolean>(permissions.permissionsMap);
		this.isModified = permissions.isModified;
		this.version = permissions.version;
	}
	
	/**
	 * copies this object with the same values, including the isModified flag and the version
	 * @return
	 */
	public Permissions copy(){
		return new Permissions(this);
	}
	
	@Override
	public int hashCode(){
		return permissionsMap.hashCode();
	}
	
	/**
	 * Only the map is compared, so the version and the isModified flag do not affect equality.
	 * This matches hashCode.
	 */
	@Override
	public boolean equals(Object o){
		if ( !(o instanceof Permissions) ) return false;
		return ( ((Permissions) o).permissionsMap.equals(this.permissionsMap) );
	}
	
	public boolean isModified(){
		return isModified;
	}
	
	void resetIsModified(){
		isModified = false;
	}
	
	// returns a copy of the map (for constructing a Permissions with Serializable)
	Map<PermissionsType, Boolean> getMap(){
		return new Hashtable<PermissionsType, Boolean>(permissionsMap);
	}
	
	/**
	 * Bypasses security: only CJ Classes should be able to do this
	 * @param permissionsType
	 * @param value
	 */
	void setPermissionsValue(PermissionsType permissionsType, boolean value){
		permissionsMap.put(permissionsType, value);
		isModified = true;
		notifyChanged();
	}
	
	/**
	 * This does nothing unless the license supports target vendors. Otherwise it replaces every
	 * entry and notifies listeners once.
	 */
	void replace(Permissions package_permissions){
		if (License.supportsTargetVendors()) {
			permissionsMap.clear();
			permissionsMap.putAll(package_permissions.permissionsMap);
			isModified = true;
			notifyChanged();
		}
	}
	
	public boolean getPermissionsValue(PermissionsType permissionsType){
		if(permissionsMap.containsKey(permissionsType)) return permissionsMap.get(permissionsType);
		else return false; //default
	}
	
	public boolean hasAnyRestrictions(){
		for(PermissionsType permissionsType: permissionsMap.keySet()){
			boolean permissible = permissionsMap.get(permissionsType);
			if(!permissible){
				return true;
			}
		}
		return false;
	}
	
	public int size(){
		return permissionsMap.values().size();
	}
	
	// returns the contained permission types in the declaration order of PermissionsType
	public PermissionsType[] getPermissionsTypes() {
		// this assumes that there is no duplicates in the system (which is enforced)
		PermissionsType[] result = new PermissionsType[this.size()];
		int i = 0;
		for(PermissionsType type : PermissionsType.values()) {
			if( this.permissionsMap.containsKey(type)) {
				result[i++] = type;
			}
		}
		return result;
	}
	
	void removePermission(PermissionsType permissionsType) {
		this.permissionsMap.remove(permissionsType);
		this.isModified = true;
		notifyChanged();
	}

	/**
	 * It iterates a snapshot array, so removing entries during the loop is safe for the map. Each
	 * removal fires its own change notification.
	 */
	void keepOnlyThesePermissions(List<PermissionsType> permissionTypes) {
		// scan over existing permission types	
		PermissionsType[] existingPermissions = this.getPermissionsTypes();
		for(int i = 0; i < existingPermissions.length; i++) {
			if(!permissionTypes.contains(existingPermissions[i])) {
				// the permission is not in our list. We must remove it from our map
				this.removePermission(existingPermissions[i]);
			}
		}	
	}
	
	private static String permissionsPreferenceKeyPrefix = "permissions.";
	
	/**
	 * saves the permissions values to the provided preferences object
	 * @param preferences
	 */
	public void save(Preferences preferences){
		for(PermissionsType permissionsType: getPermissionsTypes()){
			String key = permissionsPreferenceKeyPrefix + permissionsType.getName();
			boolean value = permissionsMap.get(permissionsType);
			preferences.putBoolean(key, value);
		}
	}
	
	/**
	 * restores the permissions values from the provided preferences
	 * @param preferences
	 */
	public void restore(Preferences preferences){
		for(PermissionsType permissionsType: getPermissionsTypes()){
			if ( License.isPermitted(permissionsType) ) {
				String key = permissionsPreferenceKeyPrefix + permissionsType.getName();
				boolean defaultValue = true;
				boolean value = preferences.getBoolean(key, defaultValue);
				permissionsMap.put(permissionsType, value);
			}
		}
	}
	
	@Override
	public String toString(){
		if(permissionsMap.isEmpty()) return "<empty permissions map>";
		StringBuilder builder = new StringBuilder();
		// The output follows the map's iteration order, not the declaration order, for example
		// "A=true, B=false".
		for(Iterator<PermissionsType> iterator = permissionsMap.keySet().iterator(); iterator.hasNext();){
			PermissionsType permissionsType = iterator.next();
			builder.append(permissionsType.getName()).append("=").append(permissionsMap.get(permissionsType));
			if(iterator.hasNext()) builder.append(", ");
		}
		return builder.toString();
	}

	/*
	 * notified whenever the permission map changes
	 */
	public static interface PermissionsChangedListener{
		public void permissionsChanged(final Permissions permissions);
	}
	
	protected ObservableOverlord observableOverlord = new ObservableOverlord();

	/**
	 * registers a listener that is told about changes to these permissions
	 * @param observer
	 * @param executesInEventQueue
	 */
	public void addPermissionsChangeListener(PermissionsChangedListener observer, boolean executesInEventQueue) {
		this.observableOverlord.addObserver(observer, executesInEventQueue);
	}

	public void removePermissionsChangeListener(PermissionsChangedListener observer) {
		this.observableOverlord.removeObserver(observer);
	}

	/**
	 * Listeners receive this same instance, not a copy.
	 */
	protected void notifyChanged() {
		this.observableOverlord.notifyObservers(new ObserverNotification() {
			@Override
			public void notify(Object observer) {
				((PermissionsChangedListener) observer).permissionsChanged(Permissions.this);
			}
		});
	}

	public void manualNotifyChange() {
		notifyChanged();
	}

	/**
	 * Subclasses may return false to lock the permissions. PermissionsEditor then makes them
	 * read-only.
	 */
	public boolean canModify() {
		return true; // by default Permissions are modifiable. 
	}


	void setVersion(Version version) {
		this.version = version;
	}

	public Version getVersion() {
		return this.version;	
	}
}
