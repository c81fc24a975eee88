/*
 * Declares an empty package-private class with no members.
 */
package com.callazo.green.core.upgrade.v19;

class UpgradeScheduleCategoriesClosure {
}
