/*
 * Defines the one-line text commands a client sends to the equipment builder server and the
 * one-word replies it expects, so that implementing classes such as EquipmentBuilderSocket can use
 * the constants without qualifying them.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

public interface EquipmentBuilderServerMessages
{
    /**
     * Each request is written to the socket as a single line, and the client then reads reply
     * lines for it.
     */
    public final static String PING_REQUEST = "PING";
    public final static String CONNECT_REQUEST = "CONNECT";
    public final static String START_REQUEST = "START";
    public final static String STOP_REQUEST = "STOP";
    public final static String GET_CCN_PROPERTIES_REQUEST = "GET_CCN_PROPERTIES";
    public final static String RENDER_REQUEST = "RENDER";
    public final static String RESET_CONNECTION_REQUEST = "RESET_CONNECTION";
    public final static String OPEN_CONNECTION = "OPEN_CONNECTION";
    public final static String CLOSE_CONNECTION = "CLOSE_CONNECTION";

    /**
     * Most callers compare replies with equalsIgnoreCase; the CONTINUE reply that ends a stream of
     * status lines is instead matched case-sensitively as a prefix or suffix.
     */
    public final static String ACCEPT_RESPONSE = "ACCEPT";
    public final static String DENY_RESPONSE = "DENY";
    public final static String READY_RESPONSE = "READY";
    public final static String CONTINUE_RESPONSE = "CONTINUE";
    public final static String BUSY_RESPONSE = "BUSY";
    public final static String BYE_RESPONSE = "BYE";
}
