/*
 * Shows the wizard in a document-modal dialog whose close box does nothing by itself, which leaves
 * closing to the base class's window listener. Enter is bound to Next and Escape to Cancel, and
 * Next is registered as the root pane's default button.
 */
package com.callazo.green.toolscommon.properties.swing.wizard;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class SwingWizardDialog extends AbstractSwingWizardUI<JDialog>
{
	public SwingWizardDialog(Window parent, WizardInteraction interaction, String title)
	{
		super(interaction);
		window = new JDialog(parent, title, Dialog.ModalityType.DOCUMENT_MODAL);
		setupListeners();
		setNextAsDefaultButton();
	}

	private void setupListeners()
	{
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// WHEN_IN_FOCUSED_WINDOW fires no matter which child has focus; goToNext ignores the key
		// while Next is disabled.
		window.getRootPane().registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					goToNext();
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW
		);

		window.getRootPane().registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					// Escape checks the Cancel state here because cancelStep has no such guard of
					// its own.
					if (cancelButton.isEnabled())
						cancelStep();
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW
		);

	}

    @Override
    protected void addMainPanelToWindow(JPanel mainPanel)
    {
        window.getContentPane().add(mainPanel);
    }

    public void setNextAsDefaultButton()
	{
		window.getRootPane().setDefaultButton(nextButton);
	}

	public void clearDefaultButton()
	{
		window.getRootPane().setDefaultButton(null);
	}
}
