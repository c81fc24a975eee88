/*
 * Defines the line-based words exchanged with the equipment builder server: request tokens a
 * client sends and response tokens it can get back. EquipmentBuilderSocket sends CONNECT and
 * treats READY, compared ignoring case, as a successful handshake.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

public interface EquipmentBuilderServerMessages {

	static final String PING_REQUEST = "PING";
	static final String CONNECT_REQUEST = "CONNECT";
	static final String START_REQUEST = "START";
	static final String STOP_REQUEST = "STOP";
	static final String GET_CCN_PROPERTIES_REQUEST = "GET_CCN_PROPERTIES";
	static final String RENDER_REQUEST = "RENDER";
	static final String RESET_CONNECTION_REQUEST = "RESET_CONNECTION";
	static final String OPEN_CONNECTION = "OPEN_CONNECTION";
	static final String CLOSE_CONNECTION = "CLOSE_CONNECTION";
	static final String ADD_LIBRARY = "ADD_LIBRARY";
	
	/**
	 * Response tokens start here; the constants above are requests.
	 */
	static final String ACCEPT_RESPONSE = "ACCEPT";
	static final String DENY_RESPONSE = "DENY";
	static final String READY_RESPONSE = "READY";
	static final String CONTINUE_RESPONSE = "CONTINUE";
	static final String BUSY_RESPONSE = "BUSY";
	static final String BYE_RESPONSE = "BYE";
	static final String SUCCESS_RESPONSE = "SUCCESS";
	static final String NOTHING_TO_DO_RESPONSE = "NOTHING_TO_DO";
}
