/*
 * Resolves a device whose discovered equipment definition disagrees with its stored equipment,
 * then reports each equipment to the discovery context as a bean. processDeviceState picks the
 * outdated equipment through VersionMismatchRule, resolves it and commits before publishing any
 * bean, then moves the device to EXISTING. applyUserChanges applies the user's chosen usage to one
 * bean.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

public class VersionMismatchDeviceState extends DeviceState
{

	public VersionMismatchDeviceState() {
		super( "VERSION_MISMATCH" );
	}

	@Override
	void processDeviceState( CcnDevice device,
							 CvuDiscoveryContext context,
							 EquipmentBuilderDelegate ebDelegate )
		throws CJException
	{
		context.beginTimestamp( "resolve_vm", " to resolve VERSION_MISMATCH state" );

		List<CoreEquipmentNode> eqs = device.getEquipments( context.getSession() );

		VersionMismatchRule rule = new VersionMismatchRule();

		CoreEquipmentNode oldEq = rule.findOldEquipment( eqs, device.new_eq_def );

		// old equipment exists
		if ( oldEq != null ) {
			// Removed from the list so the loop below does not publish it a second time as
			// EXISTING.
			eqs.remove( oldEq );
			device.resolveVersionMismatch( oldEq, context.observer );

			if( device.shouldModelBeUpdated( context.getSession() ) ) {
				device.setModelNumber( context );
			}

			context.getSession().commit();

			DiscoveredDevice bean = createBean( device, oldEq, (short) DiscoveredDevice.EQ_DEF_MISMATCH );
			context.update( bean );
		}

		for ( CoreEquipmentNode eq : eqs ) {
			DiscoveredDevice bean = createBean( device, eq, (short) DiscoveredDevice.EXISTING );
			context.update( bean );
		}

		context.endTimestamp( "resolve_vm" );

		device.setState( CcnDevice.EXISTING );
	}

	@Override
	void applyUserChanges( CcnDevice device, DiscoveredDevice bean,
						   CvuDiscoveryContext context )
		throws CJException
	{
		int usage = bean.getUsage();
		if ( usage == DiscoveredDevice.USE_FOR_INTEGRATOR ) {
			device.change( bean, context.getSession(), context.observer );
			// An integrator change may leave the version disagreement in place; only once it is
			// gone does the bean become EXISTING.
			if ( !device.hasDifferentVersion() ) {
				bean.setState( (short) DiscoveredDevice.EXISTING );
			}
		}
		else if ( usage == DiscoveredDevice.USE_DELETE ) {
			device.deleteDevice( context.getSession() );
			bean.setState( (short) DiscoveredDevice.NEW );
		}

		bean.clearChangedFlags();
		context.update( bean );
	}

}
