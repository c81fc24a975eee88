package com.callazo.green.core.upgrade.sr8.processor;

// Reuses the sr7 microblock resorting.
public class ResortMicroblocks extends com.callazo.green.core.upgrade.sr7.processor.ResortMicroblocks {}
