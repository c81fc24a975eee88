/*
 * Builds the output document of a conversion by cloning the root of a skeleton document that is
 * parsed once from disk. It then hands out that copy's static-traits, runtime-traits, screen body
 * and attachment-info elements for other code to fill in. Attachment-info properties (width,
 * height, background color, instance) are written onto children of the skeleton, and raw-markup
 * resources go into one small region under the screen body, created when the first resource is
 * added. Running main with -flattenSkeleton writes the skeleton file from its source by trimming
 * and joining lines.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Collects the target elements of a conversion in a copy of the skeleton document.
 *
 * todo: making thread safe.
 */
public class TargetElementCollector implements ITargetCollector
{
	/**
	 * Hand-edited skeleton under xmlfilesDir/cjv; only main reads it.
	 */
	private static final File sourceSkeletonFile = new File(CJProduct.xmlfilesDir, new StringBuffer("cjv").append(File.separator).append("2_0.skeleton.source").toString());
	/**
	 * Flattened skeleton beside the source file; the static initializer parses this one, so it
	 * must exist before any collector is built.
	 */
	private static final File skeletonFile = new File(sourceSkeletonFile.getParentFile(), "2_0.skeleton");

	/**
	 * Shared template; the constructor clones its root, so each instance edits its own copy.
	 */
	public static Document skeleton;
	private static final String DEFAULT_WIDTH = "741";
	private static final String DEFAULT_HEIGHT = "654";

	/**
	 * Parse or read errors are swallowed and leave skeleton null, which makes every later
	 * constructor call throw.
	 */
	static
	{
		Document temp = null;
		try
		{
			temp = new SAXBuilder().build(skeletonFile);
		}
		catch(JDOMException ignored) {}
		catch(IOException ignored) {}

		skeleton = temp;
	}

	/**
	 * The source type must equal one of these strings exactly, case included: "legacy" passes and
	 * "Legacy" is rejected. The accepted value is written to the theme element's type.
	 */
	private static final List allowedTypes = Arrays.asList(new Object[]{"front-page", "legacy"});

	private final Element cjvElement;
	private final Element staticTraits;
	private final Element runtimeTraits;
	private final Element screen;
	private final Element attachmentInfo;
	private final List supportedLocales = new ArrayList();

	// raw-markup for any imported xml resources
	private Element rawMarkupElement; 

	public TargetElementCollector(final String sourceType, final Locale defaultLocale)
	{
		super();

		if (!allowedTypes.contains(sourceType))
		{
	  	  throw new IllegalArgumentException("Invalid source type " + sourceType + " for TargetElementCollector");
	    }

		if (skeleton == null)
		{
			//TODO: This should log an error from CJCommon
			throw new NullPointerException();
		}

		// JDOM's clone gives a detached deep copy, so edits never reach the shared skeleton.
		cjvElement = (Element)skeleton.getRootElement().clone();

// any missing skeleton element is reported as a DOM problem
		try
		{
			// The three explicit null checks below cover children that are only looked up later,
			// in setAttachmentInfoProperty. A skeleton lacking them therefore fails at
			// construction rather than on first use.
			this.staticTraits = OutputElementUtilities.getOutputChild(cjvElement, "static-traits");
			this.runtimeTraits = OutputElementUtilities.getOutputChild(cjvElement, "runtime-traits");
			Element realScreen = OutputElementUtilities.getOutputChild(cjvElement, "screen");
			this.screen = OutputElementUtilities.getOutputChild(realScreen, "body");
			this.attachmentInfo = OutputElementUtilities.getOutputChild(cjvElement, "attachment-info");
			OutputElementUtilities.getOutputChild(attachmentInfo, "theme").setAttribute("type", sourceType);
			OutputElementUtilities.getOutputChild(attachmentInfo, "supported-locale").setAttribute("lang", defaultLocale.toString());
			if (OutputElementUtilities.getOutputChild(attachmentInfo, "target-resolution") == null)
				throw new NullPointerException("missing target-resolution from skeleton");
			if (OutputElementUtilities.getOutputChild(attachmentInfo, "background-color") == null)
				throw new NullPointerException("missing background-color from skeleton");
			if (OutputElementUtilities.getOutputChild(attachmentInfo, "instance") == null)
				throw new NullPointerException("missing instance from skeleton");
		}
		catch (NullPointerException e)
		{
			throw new CJRuntimeException("DOM problem " + e.getMessage() );
		}

		supportedLocales.add(defaultLocale);
	}


	public Locale getDefaultLocale()
	{
		return (Locale)supportedLocales.get(0);
	}


	public void setAttachmentInfoProperties(final Map properties)
	{
		// A null map is a no-op. Entries are applied in iteration order, so a bad value throws
		// midway and leaves the earlier entries already applied.
		if (properties == null)
			return;

		for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();

			setAttachmentInfoProperty((String)entry.getKey(), (String)entry.getValue());
		}

	}

	public Element getAttachmentInfo()
	{
		return this.attachmentInfo;
	}

	/**
	 * Names match case-insensitively and unknown names are ignored, but null or empty values are
	 * rejected even for unknown names.
	 */
	public void setAttachmentInfoProperty(final String name, final String value)
	{
		if (value == null)
			throw new NullPointerException("cannot set attachment info property to null");
		if (value.length()==0)
			throw new IllegalArgumentException("Cannot set attachment info property to empty");

		if (name.equalsIgnoreCase("width"))
		{
			try
			{
				// The converted size is compared as a string with the default. When it matches,
				// the skeleton's own target-resolution is left as is. Any other value is written
				// together with size "2". Any exception in this block, including a missing child,
				// is rethrown as an invalid width.
				String width  = String.valueOf(StyleUtilities.convertUnits(value));
				if (!DEFAULT_WIDTH.equals(width))
				{
					Element targetResolution = OutputElementUtilities.getOutputChild(attachmentInfo, "target-resolution");
					targetResolution.setAttribute("width", width); //NON-NLS
					targetResolution.setAttribute("size", "2"); //NON-NLS
				}
			}
			catch (Exception _e)
			{
				throw new IllegalArgumentException("Value " + value +  " is an invalid width");
			}
		}
		else if (name.equalsIgnoreCase("height"))
		{
			try
			{
				String height  = String.valueOf(StyleUtilities.convertUnits(value));
				if (!DEFAULT_HEIGHT.equals(height))
				{
					Element targetResolution = OutputElementUtilities.getOutputChild(attachmentInfo, "target-resolution");
					targetResolution.setAttribute("height", height); //NON-NLS
					targetResolution.setAttribute("size", "2"); //NON-NLS
				}
			}
			catch (Exception _e)
			{
				throw new IllegalArgumentException("Value " + value +  " is an invalid height");
			}
		}
		else if (name.equalsIgnoreCase("background-color"))
		{
			// convert the source color reference to a color value
			String color = StyleUtilities.findColorValue(value);
			// The color reference is resolved by StyleUtilities.findColorValue before it is
			// stored.
			OutputElementUtilities.getOutputChild(attachmentInfo, "background-color").setAttribute("value", color); //NON-NLS
		}
		else if (name.equalsIgnoreCase("instance"))
		{
			OutputElementUtilities.getOutputChild(attachmentInfo, "instance").setAttribute("type", value); //NON-NLS
		}
	}


	public Element getRootElement()
	{
		return this.cjvElement;
	}


	public Element getScreenElement()
	{
		return this.screen;
	}


	public Element getStaticTraitsElement()
	{
		return this.staticTraits;
	}


	public Element getRuntimeTraitsElement()
	{
		return this.runtimeTraits;
	}

	// flattens the skeleton source file into the skeleton file
	public static void main(String[] args) throws Exception
	{
		// Any other argument, or none, exits without doing anything.
		if (args.length > 0 && args[0].equals("-flattenSkeleton"))
		{
		  BufferedReader reader = null;
		  PrintWriter writer = null;
		  StringBuffer xmlfileContent = new StringBuffer();

			try 
	    	{
				reader = new BufferedReader(new FileReader(sourceSkeletonFile));

				String s = null;
				while((s = reader.readLine()) != null)
				{
					// Each line is trimmed and joined with no separator, so "<a>\n  <b/>" becomes
					// "<a><b/>". Whitespace at line ends inside text content is lost as well.
					xmlfileContent.append(s.trim());
				}
	     	}
			finally
	    	{
				if (reader != null)
				{
	        		reader.close();
				}
	      	}

			try
	    	{
				// Overwrites any existing skeleton file, using FileWriter's platform default
				// encoding.
				writer = new PrintWriter(new BufferedWriter(new FileWriter(skeletonFile)));
	      		writer.println(xmlfileContent.toString());
	    	}
			finally
			{
				if (writer != null)
				{
					writer.close();
				}
			}
		}
	}

	/**
	 * Adds a file resource to a raw-markup element so that the resource will load.
	 */
	public void addRawMarkupResource(Element resourceRef) {

		// The region and raw-markup element are built only on the first call; later calls reuse
		// rawMarkupElement.
		if ( this.rawMarkupElement == null ) {
			// there are no raw file imports yet so add a new region and rawmarkup element
			// with way off location so the region does not affect layout
			Element region = OutputElementUtilities.generateCjvElement("region");
			this.getScreenElement().addContent(region);

			region.setAttribute("id", OutputElementUtilities.generateId("region"));
			region.setAttribute("layout", "reflow");
			region.setAttribute("height", "1");
			region.setAttribute("width", "1");
			region.setAttribute("y-position", "-25");
			region.setAttribute("x-position", "-25");

			this.rawMarkupElement = OutputElementUtilities.generateCjvElement("raw-markup");

			this.rawMarkupElement.setAttribute("id", OutputElementUtilities.generateId("raw-markup"));
			this.rawMarkupElement.setAttribute("height", "1");
			this.rawMarkupElement.setAttribute("width", "1");

			region.addContent(this.rawMarkupElement);
			// always have a content child for raw markup
			this.rawMarkupElement.addContent(OutputElementUtilities.generateCjvElement("content"));
		}

		// with all this in place we can now add any imported file so that they will load
		Element resource = OutputElementUtilities.generateCjvElement("resource");
		// Copies the reference's path and bundled values, such as those ResourceManager.handle
		// sets, onto a new file resource.
		resource.setAttribute("path", resourceRef.getAttributeValue("path"));
		resource.setAttribute("bundled", resourceRef.getAttributeValue("bundled"));
		resource.setAttribute("type", "file");
		// Inserting at index 0 keeps resources ahead of the content child but reverses their
		// order: adding A and then B gives B, A, content.
		this.rawMarkupElement.addContent(0, resource);

	}
}
