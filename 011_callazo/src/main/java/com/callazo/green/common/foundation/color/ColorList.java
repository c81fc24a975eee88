package com.callazo.green.common.foundation.color;

import java.awt.Color;
import java.util.ArrayList;

/**
 * An ordered list of colours, as a colour list control edits it.
 */
public class ColorList extends ArrayList<Color>
{
}
