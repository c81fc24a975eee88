/*
 * Lets a tree node supply its icon, text and custom-painted decoration, each resolved against the
 * given language information.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.Icon;

public interface DecorativeTreeNode
{
	public Icon getIcon(LanguageInfo languageInfo);

	public void paintDecoration(Graphics2D graphics, float x, Color color, LanguageInfo languageInfo);

	public String getText(LanguageInfo languageInfo);
}
