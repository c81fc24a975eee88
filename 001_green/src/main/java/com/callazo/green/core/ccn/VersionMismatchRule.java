/*
 * Decides whether a device's stored equipment disagrees with its newly discovered definition, and
 * which equipment is the outdated one. Scanning only ever sets the flags and the first-generic
 * field and never resets them, so a reused instance carries the results of earlier scans.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class VersionMismatchRule
{
	private boolean hasProperPIC = false;
	private boolean hasGenericPIC = false;
	private String newDef = "";
	private CoreEquipmentNode firstGenericEquipment = null;

	/**
	 * Return true if there is a need to resolve the disagreement.
	 */
	boolean isMismatchDetected( CcnDevice device, CvuDiscoveryContext context )
		throws CoreNotFoundException
	{
		newDef = device.new_eq_def;

		if ( newDef.length() == 0 ) return false;

		List<CoreEquipmentNode> eqs = device.getEquipments( context.getSession() );
		for ( CoreEquipmentNode eq : eqs ) {
			if ( isEquipmentMismatched( eq ) ) return true;
		}

		// With no proper equipment but some generic one, a lone generic equipment decides through
		// shouldChangeDefinition, while two or more generic ones count as a mismatch; any proper
		// equipment that needs no change gives false.
		return ( !hasProperPIC && hasGenericPIC
				&& eqs.size() == 1
				? eqs.get( 0 ).shouldChangeDefinition( newDef )
				: !hasProperPIC && hasGenericPIC );
	}

	private boolean isEquipmentMismatched( CoreEquipmentNode eq )
	{
		if ( eq.isGeneric() ) {
			hasGenericPIC = true;
			if ( firstGenericEquipment == null ) {
				firstGenericEquipment = eq;
			}
		}
		else {
			hasProperPIC = true;
			if ( eq.shouldChangeDefinition( newDef ) ) {
				return true;
			}
		}
		return false;
	}

	CoreEquipmentNode findOldEquipment( List<CoreEquipmentNode> eqs,
										String new_eq_def )
	{
		for ( CoreEquipmentNode eq : eqs ) {
			if ( isEquipmentMismatched( eq ) ) {
				return eq;
			}
		}

		// Reached when no proper equipment needs a change: null if any proper equipment exists,
		// otherwise the first generic one, or null if there was none.
		return hasProperPIC ? null : firstGenericEquipment;
	}
}
