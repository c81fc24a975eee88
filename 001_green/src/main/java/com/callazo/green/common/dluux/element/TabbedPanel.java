/*
 * A panel holding one JTabbedPane, which also receives each JPanel passed to add(Component).
 */
package com.callazo.green.common.dluux.element;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

class TabbedPanel extends JPanel {
	private JTabbedPane tab = new JTabbedPane();

	public TabbedPanel() {
		super();
		add(tab);
	}

	public Component add(Component component) {
		super.add(component);
		if (component instanceof JPanel) {
			// Named panels are added with JTabbedPane.add, which uses the name as the tab title;
			// unnamed ones are titled with their toString() text.
			if (component.getName() != null) {
				tab.add(component);
			} else {
				tab.addTab(component.toString(), component);
			}
		}
		return component;
	}
}
