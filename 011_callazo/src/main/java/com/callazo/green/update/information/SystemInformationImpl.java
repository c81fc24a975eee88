/*
 * Routes each SystemInformation call to a per-type handler chosen by the manifest's update type.
 * The constructor fills the map once. Patch and ServicePack share one PatchSystemInformation
 * object, so both types reach the same handler state.
 */
package com.callazo.green.update.information;

import com.callazo.green.common.CJProduct;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.types.drivers.DriversSystemInformation;
import com.callazo.green.update.types.help.HelpSystemInformation;
import com.callazo.green.update.types.imagelibrary.ImageLibrarySystemInformation;
import com.callazo.green.update.types.langpack.LangPackSystemInformation;
import com.callazo.green.update.types.patch.PatchSystemInformation;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SystemInformationImpl implements SystemInformation {

	/**
	 * Keyed by update type. The two patch-style types map to the same instance.
	 */
	Map<UpdateType, SystemInformation> systemInformationMap;

	public SystemInformationImpl() {

		systemInformationMap = new HashMap<>();

		PatchSystemInformation patchSystemInformation = new PatchSystemInformation();
		systemInformationMap.put(UpdateType.Patch, patchSystemInformation);
		systemInformationMap.put(UpdateType.ServicePack, patchSystemInformation);

		systemInformationMap.put(UpdateType.LangPack, new LangPackSystemInformation());
		systemInformationMap.put(UpdateType.Image, new ImageLibrarySystemInformation());
		systemInformationMap.put(UpdateType.Help, new HelpSystemInformation());
		systemInformationMap.put(UpdateType.Drivers, new DriversSystemInformation());
	}

	@Override
	public boolean haveAnyUpdatesBeenApplied() {

		boolean updatesHaveBeenApplied = false;

		// The non-short-circuit |= asks every handler, even after one has already reported true.
		for(SystemInformation systemInformation : systemInformationMap.values())
			updatesHaveBeenApplied |= systemInformation.haveAnyUpdatesBeenApplied();

		return updatesHaveBeenApplied;
	}

	@Override
	public boolean hasUpdateBeenApplied(@NotNull Manifest manifest) {
		// Dispatches on the manifest's type. The chosen handler decides how "applied" is judged.
		return systemInformationMap.get(manifest.getType()).hasUpdateBeenApplied(manifest);
	}

	@Override
	public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException {
		try {
			// Only UpdateException is caught here; other exceptions reach the caller without being
			// logged.
			systemInformationMap.get(update.getManifest().getType()).applyUpdate(update);
		} catch (UpdateException ue) {
			// Failures are logged and then passed on to the caller.
			CJProduct.logFault(ue.getMessage(), ue);
			throw ue;
		}
	}
}
