package com.callazo.green.common.ui.print;

/**
 * The print dialogs' name for com.callazo.green.common.ui.SpringUtilities.
 */
public class SpringUtilities extends com.callazo.green.common.ui.SpringUtilities
{
}
