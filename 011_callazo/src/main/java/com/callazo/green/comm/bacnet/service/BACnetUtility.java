/*
 * Declares a BACnet utility class that has no members.
 */
package com.callazo.green.comm.bacnet.service;

public class BACnetUtility
{
}
