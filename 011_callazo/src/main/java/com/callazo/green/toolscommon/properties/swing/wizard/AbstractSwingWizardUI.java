/*
 * Hosts a sequence of wizard steps in a Swing window. A subclass creates the window, intialize
 * builds a content panel with a swapping centre area and a Help/Previous/Next/Cancel button row,
 * and setStep replaces the centre with the given step's component. Button enabled states come from
 * the step's foundation step. Next, Previous and Cancel hand control back to that foundation step,
 * with Next and Previous running on a background worker. The window field must be assigned before
 * intialize runs, because setupUI registers a listener on it and hands it the main panel.
 */
package com.callazo.green.toolscommon.properties.swing.wizard;

import com.callazo.green.toolscommon.properties.foundation.wizard.WizardFoundationStep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class AbstractSwingWizardUI<D extends Window> implements WizardFoundationStep.WizardUIInteraction
{
	/**
	 * Assigned by the subclass constructor; almost every method here dereferences it, so it must
	 * be set before intialize or show is called.
	 */
	protected D window;

	protected JButton nextButton;
	protected JButton previousButton;
	protected JButton cancelButton;
    protected JButton helpButton;
	private WizardInteraction interaction;
	private JPanel mainPanel;
	private JPanel swappingPanel;
	/**
	 * Null until the first setStep; updateButtonStates dereferences it without a check.
	 */
	private WizardStep currentWizardStep;

	public AbstractSwingWizardUI(WizardInteraction interaction)
	{
		this.interaction = interaction;
	}

	public void intialize()
	{
		setupUI();
	}

	private void setupUI()
	{
		// Once a step with a foundation step is showing, closing the window acts like Cancel and
		// is ignored while Cancel is disabled; with no step, or a step lacking a foundation step,
		// the window is simply hidden.
		window.addWindowListener(
			new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					if ((currentWizardStep == null) || (currentWizardStep.getWizardFoundationStep() == null))
						close();
					else if (cancelButton.isEnabled())
						cancelStep();
				}
			}
		);

		mainPanel = new JPanel(new BorderLayout());
		swappingPanel = new JPanel(new BorderLayout());
		swappingPanel.setBorder(BorderFactory.createEtchedBorder());
		mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
		mainPanel.add(swappingPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Each subclass decides where the panel is placed in its window.
		addMainPanelToWindow(mainPanel);
	}

    protected abstract void addMainPanelToWindow(JPanel mainPanel);

    private Component getBottomPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		helpButton = new JButton(
			new AbstractAction("Help")
			{
				public void actionPerformed(ActionEvent e)
				{
					interaction.helpInvoked();
				}
			}
		);

		nextButton = new JButton(
			new AbstractAction("Next")
			{
				public void actionPerformed(ActionEvent e)
				{
					goToNext();
				}
			}
		);


		previousButton = new JButton(
			new AbstractAction("Previous")
			{
				public void actionPerformed(ActionEvent e)
				{
					goToPrevious();
				}
			}
		);


		cancelButton = new JButton(
			new AbstractAction("Cancel")
			{
				public void actionPerformed(ActionEvent e)
				{
					cancelStep();
				}
			}
		);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // The glue pushes Help to the left edge and the Previous, Next and Cancel group to the
        // right, with 10-pixel struts between those three.
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());
		panel.add(previousButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(nextButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cancelButton);

		return panel;
	}

	public void show(final int width, final int height)
	{
		window.setSize(width, height);
		// setLocationRelativeTo centres the window over its parent, or on screen when getParent
		// returns null.
		window.setLocationRelativeTo(window.getParent());
        window.setVisible(true);
	}

	public void close()
	{
		window.setVisible(false);
	}

	public void setStep(final WizardStep step)
	{
		// Swing components must be changed on the event dispatch thread. A call from another
		// thread, such as a foundation step's next() running in the SwingWorker, blocks in
		// invokeAndWait until the swap has finished.
		if (SwingUtilities.isEventDispatchThread())
			setStepInternal(step);
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(
					new Runnable()
					{
						public void run()
						{
							setStepInternal(step);
						}
					}
				);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				setStepInternal(step);
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				setStepInternal(step);
			}
		}
	}

	private void setStepInternal(WizardStep step)
	{
		// Kept so that the outgoing step's component can be invalidated after the swap.
		WizardStep previousStep = currentWizardStep;
		currentWizardStep = step;


		// The step is notified before its button states are read, so any foundation state it
		// changes here is shown in the buttons.
		step.aboutToBeDisplayed();
		updateButtonStates();
		swappingPanel.removeAll();
		swappingPanel.add(step.getComponent(), BorderLayout.CENTER);

		// Invalidating the panels and then validating the window makes the layout recompute for
		// the new component, and the repaint redraws the swapped area.
		mainPanel.invalidate();

		if (previousStep != null)
			previousStep.getComponent().invalidate();

		window.validate();
		swappingPanel.repaint();
	}

	public WizardStep getCurrentStep()
	{
		return currentWizardStep;
	}

	public void aboutToBeHidden()
	{
		if (currentWizardStep != null)
			currentWizardStep.aboutToBeHidden();
	}

	public void enablePreviousButton(boolean enabled)
	{
		previousButton.setEnabled(enabled);
	}

	public void enableNextButton(boolean enabled)
	{
		nextButton.setEnabled(enabled);
	}

	public void enableCancelButton(boolean enabled)
	{
		cancelButton.setEnabled(enabled);
	}

	public void updateButtonStates()
	{
		// Requires a current step with a non-null foundation step. Each navigation button mirrors
		// the matching flag, and Help is left untouched.
		WizardFoundationStep wizardStep = currentWizardStep.getWizardFoundationStep();

		previousButton.setEnabled(wizardStep.isPreviousEnabled());
		nextButton.setEnabled(wizardStep.isNextEnabled());
		cancelButton.setEnabled(wizardStep.isCancelEnabled());
	}

	public Window getWindow()
	{
		return window;
	}

	protected void goToNext()
	{
		// This guard also covers the Enter key binding in the dialog subclass, which calls this
		// method directly.
		if (!nextButton.isEnabled())
			return;

		if (currentWizardStep != null)
			currentWizardStep.aboutToBeHidden();

		// next() runs off the event dispatch thread, on the step current when Next was pressed.
		// Any later setStep call from that work is marshalled back through setStep.
		final WizardStep step = currentWizardStep;
		SwingWorker worker = new SwingWorker()
		{
			@Override
			protected Object doInBackground() throws Exception
			{
				step.getWizardFoundationStep().next();
				return null;
			}
		};
		worker.execute();
	}

	protected void goToPrevious()
	{
		// Uses the same guard and order as goToNext: the current step is told it is being hidden
		// on the calling thread, then previous() runs on a worker against the step captured here.
		if (!previousButton.isEnabled())
			return;

		if (currentWizardStep != null)
			currentWizardStep.aboutToBeHidden();

		final WizardStep step = currentWizardStep;
		SwingWorker worker = new SwingWorker()
		{
			@Override
			protected Object doInBackground() throws Exception
			{
				step.getWizardFoundationStep().previous();
				return null;
			}
		};
		worker.execute();
	}

	protected void cancelStep()
	{
		// Unlike Next and Previous, cancel() runs on the calling thread, which is the event
		// dispatch thread when it comes from the button, the Escape key or the window close.
		if (currentWizardStep != null)
			currentWizardStep.aboutToBeHidden();

		currentWizardStep.getWizardFoundationStep().cancel();
	}

	public static interface WizardInteraction
	{
		public void helpInvoked();
	}

	/**
	 * A step pairs a Swing component with its foundation step of type E. The UI calls
	 * aboutToBeDisplayed before showing the step and aboutToBeHidden before leaving it through
	 * Next, Previous or Cancel.
	 */
	public static interface WizardStep<E extends WizardFoundationStep>
	{
		public void aboutToBeDisplayed();

		public String getHelpID();

		public java.awt.Component getComponent();

		public void initialize(E wizardFoundationStep);

		public E getWizardFoundationStep();

		public void aboutToBeHidden();
	}
}
