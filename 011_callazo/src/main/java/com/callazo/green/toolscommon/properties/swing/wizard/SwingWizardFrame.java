/*
 * Shows the wizard in a top-level frame titled by the caller, with the main panel in its content
 * pane.
 */
package com.callazo.green.toolscommon.properties.swing.wizard;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SwingWizardFrame extends AbstractSwingWizardUI<JFrame>
{
	public SwingWizardFrame(WizardInteraction interaction, String title)
	{
		super(interaction);
		window = new JFrame(title);
	}

    @Override
    protected void addMainPanelToWindow(JPanel mainPanel)
    {
        window.getContentPane().add(mainPanel);
    }
}
