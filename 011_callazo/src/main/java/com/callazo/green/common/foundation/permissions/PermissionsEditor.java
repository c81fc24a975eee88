package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ObserverLord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * abstract class which builds off of the permissions manager in order to provide a simplified
 * interface to permissions. 
 * 
 * This class can be subclassed to create different points of view for modifications to the Permissions
 * objects. 
 * 
 *
 */
public abstract class PermissionsEditor {
	private ManagerInstance manager;
	private ProcessIdentity processIdentity; 
	private LicensingConfiguration licensingConfiguration;
	
	/**
	 * constructor which takes 3 things:
	 * 
	 * 1: the manager instance which we will be working with
	 * 2: the identity of the current process which is going to use this thing
	 * 3: an object describing the configuration of the licensing
	 * 
	 * @param manager
	 * @param processIdentity
	 * @param licensingConfiguration
	 */
	public PermissionsEditor(ManagerInstance manager, ProcessIdentity processIdentity, LicensingConfiguration licensingConfiguration) {
		this.manager = manager;
		this.processIdentity = processIdentity;
		this.licensingConfiguration = licensingConfiguration;
	}


	/**
	 * loads the editor state; called after construction
	 * @param initialPermissions
	 * @param arePermissionsGloballyEnabled
	 * @param selectedVendor
	 */
	protected void initialize(VendorId selectedVendor, Permissions initialPermissions, boolean arePermissionsGloballyEnabled) {
		// When the license requires permissions, they are enabled even if globally disabled.
		this.arePermissionsEnabled = arePermissionsGloballyEnabled || this.licensingConfiguration.arePermissionsRequired(); // permissions are forced on when the license requires them
		this.initializePermissions(initialPermissions);
		this.initializeVendors(selectedVendor);
		this.canEdit = determineIfEditable(initialPermissions);
		this.observerLord.notifyObservers(new ObserverLord.ObserverNotification<PermissionsObserver>() {

			@Override
			public void notify(PermissionsObserver observer) {
				observer.vendorChanged();
				observer.permissionsEnabledChanged();
				observer.permissionsOptionsChanged();
			}
		});
	}
	
	// OBSERVABILITY:
	
	private ObserverLord<PermissionsObserver> observerLord = new ObserverLord<PermissionsObserver>();
	
	/**
	 * we only use one observer because all changes may force a redraw of the whole panel
	 *
	 */
	public static interface PermissionsObserver {
		/**
		 * the permissions enabled has changed
		 */
		public void permissionsEnabledChanged();
		
		/***
		 * One of the options within permissions has changed (this may have happened because of a different selection
		 * or because of a change of vendors)
		 */
		public void permissionsOptionsChanged();
		/**
		 * the selected vendor has changed
		 */
		public void vendorChanged();
	}
	

	public void addPermissionsObserver(PermissionsEditor.PermissionsObserver permissionsObserver, boolean inEventQueue) {
		this.observerLord.addObserver(permissionsObserver, inEventQueue);
	}

	public void removePermissionsObserver(PermissionsEditor.PermissionsObserver permissionsObserver) {
		this.observerLord.removeObserver(permissionsObserver);
	}
	
	// PERMISSIONS (AVAILABLE AND SELECTED):
	
	private List<SinglePermission> availablePermissions = new ArrayList<SinglePermission>();
	
	//this inner class will contain the permission type and its selected characteristic 
	public class SinglePermission {
		
		private PermissionsType type;
		private boolean isSelected;
		
		public SinglePermission(PermissionsType type, boolean initialState) {
			this.type = type;
			this.isSelected = initialState;
		}
		
		public boolean isSelected() {
			return this.isSelected;
		}
		
		/**
		 * This reads the editor's current flags on every call, so toggling the enabled state or
		 * canEdit changes every row at once.
		 */
		public boolean isEnabled() {
			return arePermissionsEnabled && canEdit; 
		}
		
		/**
		 * The change is ignored when the row is disabled, and no notification is sent when the
		 * value is unchanged.
		 */
		public void setSelected(boolean state) {
			if(this.isEnabled() && this.isSelected != state) {
				this.isSelected = state;
				observerLord.notifyObservers(new ObserverLord.ObserverNotification<PermissionsObserver>() {
					@Override
					public void notify(PermissionsObserver observer) {
						observer.permissionsOptionsChanged();
					}
				});
			}
		}
		
		public String getName() {
			return this.type.toString();
		}
		
		public PermissionsType getPermissionsType() {
			return this.type;
		}
		
		@Override
		public String toString() {
			return this.type + " " + this.isSelected + (this.isEnabled() ? "" : "[not enabled]");
		}
		
	}
	
	/**
	 * A type is listed only if the license permits it and it applies to this process identity.
	 * Selection comes from the initial permissions, and absent types start unselected.
	 */
	private void initializePermissions(Permissions permissionsInitToThis) {
		PermissionsType[] relevantPermissionTypes = getPermissionTypes(permissionsInitToThis); // this is the only thing up to the particulars of sub implementations of this class
		for(int i = 0; i < relevantPermissionTypes.length; i++) {
		  PermissionsType type = relevantPermissionTypes[i];
		  boolean isSelected = permissionsInitToThis.getPermissionsValue(type);
			  if(manager.getLicense().isPermitted(type)  && type.isApplicable(this.processIdentity)) {
				  // if the license permits this type of permission and the process identity can use it, we show it
				  this.availablePermissions.add(new SinglePermission(type, isSelected));
			  }
		}
	}
	
	/**
	 * supplied by subclasses to choose which permission types are edited
	 * @param initialPermissions 
	 * @return an array containing all of the permissionstypes which will be edited within the user interface 
	 */
	protected abstract PermissionsType[] getPermissionTypes(Permissions initialPermissions);
	
	public List<SinglePermission> getEditablePermissions() {
		return Collections.unmodifiableList(this.availablePermissions);
	}
	
	/**
	 * Types are compared by identity, and the method returns whatever ListUtil.find gives when
	 * nothing matches.
	 */
	public PermissionsEditor.SinglePermission getEditPermissionByType(final PermissionsType type) {
		return ListUtil.find(this.availablePermissions, new ListUtil.Criteria<PermissionsEditor.SinglePermission>() {
			@Override
			public boolean matches(SinglePermission permission) {
				return permission.type == type;
			}	
		});
	}
	

	//VENDORS:
	private List<VendorId> availableVendors = new ArrayList<VendorId>();
	private VendorId currentVendor;
	
	private void initializeVendors(VendorId initialVendor){
		// available vendors are taken from the target vendors
		for(VendorPermissions vendorPermissions: manager.getTargetVendors()){
			this.availableVendors.add(vendorPermissions.getVendorId());
		}
		this.currentVendor = initialVendor;
	}

	protected boolean determineIfEditable(Permissions initialPermissions) {
		return licensingConfiguration.doesSupportEditingPermissions() && initialPermissions.canModify(); //the permissions themselves might be locked
	}
	
	/**
	 * whether this editor offers vendor selection; not supported by default
	 * @return
	 */
	public boolean supportsVendors() {
		return false;
	}
	
	/**
	 * Returns null rather than an empty list when vendors are not supported.
	 */
	public List<VendorId> getAvailableVendors() {
		if(!this.supportsVendors()) {
			return null;
		}
		else {
			return Collections.unmodifiableList(this.availableVendors);
		}
	}
	
	public VendorId getCurrentVendor() {
		return this.currentVendor;
	}
	
	/**
	 * currentVendor must be non-null here, or equals throws. The permission rows are updated
	 * before observers hear vendorChanged, so they see consistent state.
	 */
	public void setCurrentVendor(VendorId newVendorId) {
		if(this.supportsVendors() && this.canEdit && !this.currentVendor.equals(newVendorId) ) {
			this.currentVendor = newVendorId;
			//super important, we have to actually change the information within the permissions now
			updatePermissionsBasedOnVendor();
			this.observerLord.notifyObservers(new ObserverLord.ObserverNotification<PermissionsObserver>() {
				@Override
				public void notify(PermissionsObserver observer) {
					observer.vendorChanged();
				}
			});	
		}	
	}
	
	
	/**
	 * Each setSelected call may notify observers separately, and rows that are disabled keep their
	 * old selection.
	 */
	private void updatePermissionsBasedOnVendor() {
		// here, we will use the vendor identity to figure out what the permissions should be set to. 
		final VendorPermissions vendorPermissions = getVendorPermissions(this.currentVendor);
		ListUtil.forEach(this.availablePermissions, new ListUtil.Operation<SinglePermission>() {
			@Override
			public void operate(SinglePermission editablePermission) {
				if(vendorPermissions == null) {
					editablePermission.setSelected(false); // an unknown vendor grants no permissions
				}
				else {
					editablePermission.setSelected(vendorPermissions.getPermissions().getPermissionsValue(editablePermission.type));
				}
			}
		});
		
	}
	
	
	private VendorPermissions getVendorPermissions(VendorId vendorIdToLookFor) {
		final VendorId pleasie = vendorIdToLookFor;
		return ListUtil.find(this.manager.getTargetVendors(), new ListUtil.Criteria<VendorPermissions>() {
			@Override
			public boolean matches(VendorPermissions vendorPermissionsToTest) {
				return vendorPermissionsToTest.getVendorId().equals(pleasie);
			}
		});

	}
	
	
	// USER INTERFACE:
	
	private boolean canEdit;	
	private boolean arePermissionsEnabled;
	
	/**
	 * in an unsupported environment, it might not make sense to be able to edit your permission info in the UI
	 * @return
	 */
	public boolean canEdit() {
		return canEdit;
	}
	

	public boolean arePermissionsEnabled() {
		return this.arePermissionsEnabled;
	}
	
	/**
	 * The state is locked only when editing is impossible and the license requires permissions.
	 * Otherwise the toggle is allowed even without canEdit.
	 */
	public void setArePermissionsEnabled(boolean state) {
		if(
				!(!canEdit() && this.licensingConfiguration.arePermissionsRequired()) // when editing is not possible and the license requires permissions, the state cannot change
				&& this.arePermissionsEnabled != state
				) {
			this.arePermissionsEnabled = state;
			// now due to some enable checking, this may change a lot of state in the user interface
			this.observerLord.notifyObservers(new ObserverLord.ObserverNotification<PermissionsObserver>() {
				@Override
				public void notify(PermissionsObserver observer) {
					observer.permissionsEnabledChanged();
				}
			});
		}
	}	
	
	
	/*
	 * This method takes the choices the user has made via the user interface for permissions and constructs a permission object
	 * which can be used to save, etc. Note this class does not know how to construct the permission object though, so it must call a method within
	 * the manager.
	 */
	protected Permissions buildCurrentPermissions() {
		// this method builds a permission object which describes the editing panels current state
		// first thing the method does is build a list of permissions type objects which are to be included in the permission object
		final List<PermissionsType> permissionsToBeEnabled = new ArrayList<PermissionsType>();
		List<SinglePermission> list = this.getEditablePermissions();
		ListUtil.forEach(list, new ListUtil.Operation<SinglePermission>() {
			@Override
			public void operate(SinglePermission editablePermission) {
				permissionsToBeEnabled.add(editablePermission.type);
			}	
		});
		
		// The manager must create the object before the values are set on it.
		final Permissions newPermissionsObject = manager.createPermissions(permissionsToBeEnabled); // don't rely on the permission types keeping this order
		// the next thing to do is have this editors set of permissions change to match these permissions
		ListUtil.forEach(list, new ListUtil.Operation<SinglePermission>() {
			@Override
			public void operate(SinglePermission editablePermission) {
				manager.setPermission(editablePermission.type, newPermissionsObject, editablePermission.isSelected());
			}		
		});
		return newPermissionsObject;
	}
	
	/**
	 * gives subclasses access to the licensing configuration
	 * @return
	 */
	protected LicensingConfiguration getLicensingConfiguration() {
		return this.licensingConfiguration;
	}
	
	protected boolean isArePermissionsEnabled() {
		return this.arePermissionsEnabled;
	}
	
	protected ManagerInstance getManager() {
		return this.manager;
	}

	/*
	 * describes what the license allows regarding permissions
	 */
	public static interface LicensingConfiguration {
		public boolean arePermissionsRequired();
		public boolean doesSupportEditingPermissions();
	}
	
	public static class StandardLicensingConfiguration implements LicensingConfiguration {

		@Override
		public boolean arePermissionsRequired() {
			return Feature.RequiresPermissions.isSupported();
		}

		@Override
		public boolean doesSupportEditingPermissions() {
			return CJProduct.doesSupportEditingPermissions();
		}
		
	}

	
}
