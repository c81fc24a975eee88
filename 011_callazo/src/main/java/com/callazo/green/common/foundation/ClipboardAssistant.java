/*
 * Moves images, strings and raw byte arrays to and from a clipboard. It uses the system clipboard
 * when a display exists and a private in-memory one when the environment is headless. Each setter
 * wraps its value in a Transferable (ImageSelection, StringSelection or CustomByteArraySelection)
 * and places it on the clipboard returned by getClipboard. Each getter reads the current contents,
 * checks the flavor and returns the payload, or null when the contents are absent, of another
 * flavor, or fail to transfer. Byte data of different kinds is told apart by ByteArrayDataFlavor
 * names, which must match on both the writing and the reading side.
 */
package com.callazo.green.common.foundation;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClipboardAssistant
{
	/**
	 * Created lazily on the first headless call and reused afterwards, so data set in headless
	 * mode can be read back by later getters.
	 */
	private static Clipboard headlessClipboard = null;

	public static Clipboard getClipboard()
	{
		// The system clipboard is fetched fresh on each call; the headless field is not touched
		// while a display exists.
		if (!GraphicsEnvironment.isHeadless())  {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		}
		else if (headlessClipboard == null)  {
			headlessClipboard = new Clipboard("headless");
		}
		return headlessClipboard;
	}

	public static Image getImageFromClipboard()
	{
		// The contents can be null when the clipboard is empty, which is why each branch below
		// checks t before asking about flavors.
		Transferable t = getClipboard().getContents(null);
		try
		{
			if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor))  {
				Image image = (Image)t.getTransferData(DataFlavor.imageFlavor);
				return image;
			}
			else if (t != null && t.isDataFlavorSupported(ByteArraySelection.byteArrayDataFlavor))  {

			}
		}
		catch (UnsupportedFlavorException e)  {

		}
		catch (IOException e)  {

		}
		return null;
	}
	
	/**
	 * The caller must pass a flavor built with the same human-presentable name that was used with
	 * setClipboard(byte[], ...), because CustomByteArraySelection compares names as well as types;
	 * for example, a flavor named "rows" never reads data stored under "cells".
	 */
	public static byte[] getByteArrayFromClipboard(ByteArrayDataFlavor byteArrayDataFlavor)
	{
		Transferable t = getClipboard().getContents(null);
		try
		{
			if (t != null && t.isDataFlavorSupported(byteArrayDataFlavor))  {
				byte[] data = (byte[])t.getTransferData(byteArrayDataFlavor);
				return data;
			}
			else {
				return null;
			}
		}
		catch (UnsupportedFlavorException e)  {
			return null;
		}
		catch (IOException e)  {
			return null;
		}
	}
	
	public static String getStringFromClipboard()
	{
		Clipboard clipboard = ClipboardAssistant.getClipboard();
		Transferable transfer = clipboard.getContents(null);
		try
		{
			// An empty clipboard has no contents and gives a null result.
			if (transfer == null)
				return null;
			// Contents without a string flavor raise UnsupportedFlavorException here, which is
			// swallowed so the method returns null.
			return transfer.getTransferData(DataFlavor.stringFlavor).toString();
		}
		catch (UnsupportedFlavorException e)  {

		}
		catch (IOException e)  {

		}
		return null;
	}
	
	public static void setClipboard(Image image)
	{
		ImageSelection imgSel = new ImageSelection(image);
		// No clipboard owner is registered, so nothing is notified when other data later replaces
		// the image.
		getClipboard().setContents(imgSel, null);
	}
	
	public static void setClipboard(byte[] data, ByteArrayDataFlavor byteArrayDataFlavor)
	{
		CustomByteArraySelection cbas = new CustomByteArraySelection(byteArrayDataFlavor, data);
		getClipboard().setContents(cbas, null);
	}
	
	public static void setClipboard(String string)
	{
		StringSelection stringSelection = new StringSelection(string);
		// The selection doubles as its own owner, since StringSelection also implements
		// ClipboardOwner.
		getClipboard().setContents(stringSelection, stringSelection);
	}

	public static class ImageSelection implements Transferable
	{

		private Image image;

		public ImageSelection(Image image)
		{
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
		{
			if (!DataFlavor.imageFlavor.equals(flavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}

	public static class ByteArraySelection implements Transferable, Serializable
	{

		private byte[] bytes;
		/**
		 * Shared by all instances, with ByteArraySelection as its representation class.
		 */
		private static DataFlavor byteArrayDataFlavor = new DataFlavor(ByteArraySelection.class, "Byte Array");

		public ByteArraySelection(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { byteArrayDataFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return byteArrayDataFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
		{
			if (!byteArrayDataFlavor.equals(flavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}
			return bytes;
		}

		/**
		 * The length is written first so that readObject can allocate an array of exactly that
		 * size before reading the bytes.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException
		{
			out.writeInt(bytes.length);
			out.write(bytes);
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			int size = in.readInt();
			bytes = new byte[size];
			// readFully keeps reading until the whole array is filled.
			in.readFully(bytes, 0, size);
		}
	}

	public static class CustomByteArraySelection implements Transferable, Serializable
	{
		private byte[] bytes;
		/**
		 * Held per instance so that different kinds of byte data can be placed on the clipboard
		 * under different names.
		 */
		private ByteArrayDataFlavor byteArrayDataFlavor;
		
		public CustomByteArraySelection(ByteArrayDataFlavor byteArrayDataFlavor, byte[] bytes)
		{
			this.byteArrayDataFlavor = byteArrayDataFlavor;
			this.bytes = bytes;
		}
		
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { byteArrayDataFlavor };
		}
		
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			// DataFlavor.equals ignores the human-presentable name, which tells the kinds of data apart.
			return byteArrayDataFlavor.equals(flavor) && byteArrayDataFlavor.getHumanPresentableName().equals(flavor.getHumanPresentableName());

		}
		
		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
		{
			// Accepts only a flavor of the stored kind, as isDataFlavorSupported does.
			if (!isDataFlavorSupported(flavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}
			return bytes;
		}
		
		private void writeObject(java.io.ObjectOutputStream out) throws IOException
		{
			out.writeInt(bytes.length);
			out.write(bytes);
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			int size = in.readInt();
			bytes = new byte[size];
			in.readFully(bytes, 0, size);
		}
	}
	
	
	/**
	 * Every instance has CustomByteArraySelection as its representation class, so only the
	 * human-presentable name distinguishes one kind of byte data from another.
	 */
	public static class ByteArrayDataFlavor extends DataFlavor
	{
		public ByteArrayDataFlavor(String humanPresentableName)
		{
			super(CustomByteArraySelection.class, humanPresentableName);
		}
	}
}
