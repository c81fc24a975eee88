/*
 * Collects bytes written from any thread in a blocking queue and lets the Swing event thread drain
 * that queue and pass the text to TextComponentUtility for appending to the text component. A line
 * end, flush or close each schedules one update, and each update takes everything queued so far.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.toolscommon.utility.swing.TextComponentUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Output stream that appends everything written to it to a text component,
 * refreshing the component on the Swing event thread at each line end,
 * flush or close.
 */
public class TextFieldOutputStream extends OutputStream
{
	private LinkedBlockingQueue<Character> buffer = new LinkedBlockingQueue<Character>();
	private Runnable updateUIRunnable;

	public TextFieldOutputStream(final JTextComponent textComponent, final JScrollPane parentScrollPane)
	{
        parentScrollPane.setAutoscrolls(false);
        textComponent.setAutoscrolls(false);
		TextComponentUtility.disableAutoScrollingCaret(textComponent);
		updateUIRunnable = new Runnable() {
			@Override
			public void run() {
				String newText = getText();
				// An update finds nothing when an earlier run already drained the queue, e.g. a
				// newline followed by flush.
				if (newText == null || newText.equals(""))
					return;
				TextComponentUtility.appendTextAndScrollIfAtBottom(textComponent, parentScrollPane, newText);
			}
		};
	}

	@Override
	public void write(int b) throws IOException
	{
		// Each byte becomes one char, so 0x41 is queued as 'A'.
		buffer.add((char) b);
		if (b == '\n' || b == '\r')
			SwingUtilities.invokeLater(updateUIRunnable);
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		SwingUtilities.invokeLater(updateUIRunnable);
	}

	@Override
	public void close() throws IOException {
		super.close();
		SwingUtilities.invokeLater(updateUIRunnable);
	}

	private String getText() {
		List<Character> characters = new ArrayList<Character>();
		// drainTo removes the queued chars, so text is appended only once; chars added afterwards
		// wait for the next run.
		buffer.drainTo(characters);
		if (characters.isEmpty())
			return "";
		char[] characterArray = new char[characters.size()];
		int index = 0;
		for (Character character : characters) {
			characterArray[index] = character;
			index++;
		}
		return new String(characterArray);
	}
}
