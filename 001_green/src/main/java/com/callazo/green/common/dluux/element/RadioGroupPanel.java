/*
 * A panel whose add(Component) also enrolls each JRadioButton in one ButtonGroup, so those buttons
 * are mutually exclusive.
 */
package com.callazo.green.common.dluux.element;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class RadioGroupPanel extends JPanel {
	private ButtonGroup group = new ButtonGroup();

	public ButtonGroup getButtonGroup() {
		return group;
	}

	public RadioGroupPanel() {
		super();
	}

	public Component add(Component component) {
		super.add(component);
		// Other components are laid out but not grouped.
		if (component instanceof JRadioButton)
			group.add((AbstractButton) component);
		return component;
	}
}
