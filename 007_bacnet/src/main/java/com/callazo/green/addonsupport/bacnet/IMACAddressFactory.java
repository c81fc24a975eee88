/*
 * Package-private contract that builds non-null MACAddress values for IPv4, Ethernet, ARCNET,
 * MS/TP and Rnet links from raw bytes, an int or a string. Only the string and int forms declare
 * IllegalArgumentException. The raw-byte forms declare no exception.
 */
package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

interface IMACAddressFactory {
    @NotNull
    MACAddress createIPv4Address(byte octet0, byte octet1, byte octet2, byte octet3);

    /**
     * Takes the same four IPv4 octets as the form above, plus a port given as an int.
     */
    @NotNull
    MACAddress createIPv4Address(byte octet0, byte octet1, byte octet2, byte octet3, int port);

    @NotNull
    MACAddress createIPv4Address(@NotNull String address) throws IllegalArgumentException;

    @NotNull
    MACAddress createEthernetAddress(byte octet0, byte octet1, byte octet2, byte octet3, byte octet4, byte octet5);

    @NotNull
    MACAddress createEthernetAddress(@NotNull String address) throws IllegalArgumentException;

    /**
     * The single-byte link types take an int, so they declare IllegalArgumentException for values
     * they cannot accept.
     */
    @NotNull
    MACAddress createArcnetAddress(int address) throws IllegalArgumentException;

    @NotNull
    MACAddress createArcnetAddress(String address) throws IllegalArgumentException;

    @NotNull
    MACAddress createMSTPAddress(int address) throws IllegalArgumentException;

    @NotNull
    MACAddress createMSTPAddress(String address) throws IllegalArgumentException;

    @NotNull
    MACAddress createRnetAddress(int address) throws IllegalArgumentException;

    @NotNull
    MACAddress createRnetAddress(String address) throws IllegalArgumentException;
}
