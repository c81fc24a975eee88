package com.callazo.green.addonsupport.access;

/**
 * Helper of the tree walks, made for a location or for a whole tree.
 */
interface ITreeBaseHelper {
}
