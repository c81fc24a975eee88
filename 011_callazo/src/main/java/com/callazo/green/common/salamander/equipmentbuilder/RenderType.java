package com.callazo.green.common.salamander.equipmentbuilder;

/**
 * Enumerates the types of rendering used
 */

public enum RenderType {

	BACNET_UPDATE, CCN_DISCOVERY, UNKNOWN
}
