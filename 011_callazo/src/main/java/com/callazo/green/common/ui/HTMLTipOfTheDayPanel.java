/*
 * Builds the tip panel: an enlarged heading, a read-only HTML text pane, and a bottom row with a
 * show-on-startup check box and previous, next and close buttons. Previous and next ask
 * TipOfTheDay for a tip. displayTip renders that tip's HTML, then swaps marked text ranges for
 * images. The panel never closes anything itself: its close button calls the Interaction supplied
 * by the host, and the host reads the check box through getShowTipsCheckBox.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipInfo;
import com.callazo.green.common.foundation.tipofday.TipInfo;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLTipOfTheDayPanel
{
	private TipOfTheDay tipOfTheDay;
	private Interaction interaction;
	/**
	 * Holds the last tip passed to displayTip, or null when none was available. Only the developer
	 * tip-name popup reads it.
	 */
	private HTMLTipInfo currentTip;
	private JTextPane textPane;
	private HTMLEditorKit htmlEditorKit;
	private JCheckBox showTipsCheckBox;
	private InternationalizedButton closeButton;
	private LanguageInfo languageInfo;

	private JPanel mainPanel;
	private HTMLDocument htmlDocument;

	/**
	 * setupUI builds every component here, so the getters return non-null values once the
	 * constructor returns.
	 */
	public HTMLTipOfTheDayPanel(TipOfTheDay tipOfTheDay, Interaction interaction, LanguageInfo languageInfo)
	{
		this.tipOfTheDay = tipOfTheDay;
		this.interaction = interaction;
		setupUI(languageInfo);
	}

	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	public JCheckBox getShowTipsCheckBox()
	{
		return showTipsCheckBox;
	}

	public InternationalizedButton getCloseButton()
	{
		return closeButton;
	}

	private void setupUI(LanguageInfo languageInfo)
	{
		this.languageInfo = languageInfo;
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(getTopPanel(languageInfo), BorderLayout.NORTH);
		mainPanel.add(getEditorPane(), BorderLayout.CENTER);
		mainPanel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);
	}

	private Component getTopPanel(LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

		Font font = languageInfo.getFont();

		// The heading is six points larger than the language's base font; for example, a 12-point
		// font gives 18.
		float newSize = font.getSize() + 6;
		Font newFont = font.deriveFont(Font.PLAIN, newSize);

		JLabel label = new JLabel(languageInfo.getText("did-you-know"));
		label.setFont(newFont);
		label.setIcon(languageInfo.getImageIcon("lightbulb.png"));

		panel.add(label);

		return panel;
	}

	private Component getEditorPane()
	{
		htmlDocument = new HTMLDocument();
		textPane = new JTextPane(htmlDocument);
		htmlEditorKit = new HTMLEditorKit();
		textPane.setEditorKit(htmlEditorKit);

		textPane.setForeground(Color.black);
		textPane.setBackground(Color.WHITE);
		textPane.setOpaque(true);
		textPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		textPane.setEditable(false);

		textPane.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// In a developer build, releasing the mouse with Control held shows the current
				// tip's name.
				if (CJProduct.isDeveloper() && (e.getModifiers() & InputEvent.CTRL_MASK) != 0)
				{
					displayTipInfo();
				}
			}
		});

		JScrollPane scroll = new JScrollPane(textPane);
		return scroll;
	}

	private Component getBottomPanel(LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

		showTipsCheckBox = new JCheckBox(languageInfo.getText("show-tips-on-startup"));
		showTipsCheckBox.setFont(languageInfo.getFont());
		// Starts from the stored startup preference, so leaving the box unchanged writes the same
		// value back on close.
		showTipsCheckBox.setSelected(tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup());

		InternationalizedButton previousTipButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "previous-tip")
		{
			public void actionPerformed(ActionEvent e)
			{
				previousTip();
			}
		},languageInfo);

		InternationalizedButton nextTipButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "next-tip")
		{
			public void actionPerformed(ActionEvent e)
			{
				nextTip();
			}
		},languageInfo);

		// Only delegates to the Interaction. Calling this panel's close is left to the host.
		closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "general-close")
		{
			public void actionPerformed(ActionEvent e)
			{
				interaction.close();
			}
		},languageInfo);

		panel.add(showTipsCheckBox);
		panel.add(Box.createHorizontalGlue());
		panel.add(previousTipButton);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(nextTipButton);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(closeButton);

		return panel;
	}

	public void nextTip()
	{
		displayTip(tipOfTheDay.next());
	}

	public void previousTip()
	{
		displayTip(tipOfTheDay.previous());
	}

	/**
	 * Stores the check box state in the tip preferences; nothing is disposed here.
	 */
	public void close()
	{
		tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(showTipsCheckBox.isSelected());
	}

	/**
	 * Every tip must be an HTMLTipInfo, because the cast throws for any other TipInfo. A null tip
	 * shows a placeholder page instead.
	 */
	private void displayTip(TipInfo tip)
	{
		// Clearing first makes the insert at offset 0 replace the previous tip rather than prepend
		// to it.
		textPane.setText("");
		HTMLTipInfo htmlTip = (HTMLTipInfo)tip;
		currentTip = htmlTip;

		String htmlText = null;

		if (htmlTip == null)
		{
			htmlText = "<HTML>Missing Tips</HTML>";
		}
		else
		{
			htmlText = htmlTip.getTipText();
		}

		// Insertion failures are printed, not rethrown, so the image step below still runs.
		try
		{
			((HTMLEditorKit)textPane.getEditorKit()).insertHTML((HTMLDocument)textPane.getDocument(),0,htmlText,0,0,HTML.Tag.HTML);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (htmlTip != null)
		{
			Iterator<HTMLTipInfo.ImageReplacement> replacementIterator = htmlTip.getImages().iterator();
			while (replacementIterator.hasNext())
			{
				HTMLTipInfo.ImageReplacement imageReplacement = replacementIterator.next();
				// Each replacement selects its start-to-end range, and insertIcon replaces that
				// text with the image. The indices apply to the document as earlier replacements
				// left it.
				textPane.setSelectionStart(imageReplacement.getReplacementStartingIndex());
				textPane.setSelectionEnd(imageReplacement.getReplacementEndingingIndex());
				textPane.insertIcon(new ImageIcon(imageReplacement.getImage()));
			}
		}

		// Collapses the selection so that the last replaced range is not left highlighted.
		textPane.setSelectionStart(-1);
		textPane.setSelectionEnd(-1);
	}

	private void displayTipInfo()
	{
		if (currentTip == null) return;

		JOptionPane.showMessageDialog(textPane, "Current Tip Name: '" + currentTip.getTipName() + "'");
	}

	/**
	 * Callback through which the panel asks its host to close. HTMLTipOfTheDayDialog passes one
	 * that calls its closeDialog.
	 */
	public interface Interaction
	{
		void close();
	}
}
