/*
 * Stores one microblock type's three registry strings: its exec name and its input and output
 * descriptor strings, all in public fields.
 */
package com.callazo.green.gcp;

public class MicroblockRegistryEntry {
    public String execName;
    public String inputDescriptors;
    public String outputDescriptors;

    public MicroblockRegistryEntry(String execName, String inputDescriptors, String outputDescriptors)
    {
        this.execName = execName;
        this.inputDescriptors = inputDescriptors;
        this.outputDescriptors = outputDescriptors;
    }
}
