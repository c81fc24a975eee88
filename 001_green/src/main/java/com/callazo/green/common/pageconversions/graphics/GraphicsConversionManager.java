package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

/**
 * Graphics conversion: the view file written for a converted page takes its view information from
 * the conversion's interaction.
 */
public class GraphicsConversionManager
{
	/**
	 * What the user chose for the view the conversion creates.
	 */
	public interface GraphicsConversionInteraction
	{
		/**
		 * This is the internal view type written into the view file for the converted page.
		 */
		SerializedViewInfo.ViewType getInternalViewType();

		boolean isLockedFromUser();

		/**
		 * These names are recorded as the view's creator and last editor.
		 */
		String getCreatedBy();

		String getLastEditedBy();
	}
}
