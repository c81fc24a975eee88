/*
 * Builds a zipped ".report" file that holds a given .vts file together with a report.xml made from
 * a template under the web root. buildReportFile calls createXML, which parses the template, sets
 * the display name for the operator's locale, the adhoc or create flag and the category from
 * params, and writes the result to a temporary file. That file is then zipped next to the .vts
 * file and deleted. The params map must hold a non-null "type" string, because it is cast and
 * compared without a null check.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.Operator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportFileBuilder
{

	public static final String REPORT_EXT = ".report";
	public static final String VTS_EXT = ".vts";
    public static final String XLS_EXT = ".xls";
	/**
	 * Name of the XML entry inside the zipped report.
	 */
	public static final String REPORT_XML_FILE_NAME = "report.xml";
	private File xmlFile = null;
	private File vtsFile = null;
	private Map params = null;
	private InputSource template = null;
	private String templateName = "report_template.xml";
	/**
	 * Relative to CJProduct.webrootDir, where the constructor resolves it.
	 */
	private String templateDir = "_common" + File.separator + "lvl5"
			+ File.separator + "reports" + File.separator + "xml";
	private Operator operator = null;

	/**
	 * Only builds the template's InputSource from its path. The template is read later in
	 * createXML, so a missing template shows up as a SAXException or IOException wrapped there.
	 */
	public ReportFileBuilder(File vtsFile, Map params, Operator operator)
			throws ReportConfigurationException
	{
		this.vtsFile = vtsFile;
		this.params = params;
		this.operator = operator;

		try
		{
			template = new InputSource(CJProduct.webrootDir.getCanonicalPath()
					+ File.separator + templateDir + File.separator
					+ templateName);
		} catch (IOException e)
		{
			throw new ReportConfigurationException(
					"Error_finding_or_reading_report_xml", e);
		}

	}

	private void createXML() throws ReportConfigurationException
	{
		try
		{
			// parse template into Document object
			DOMParser parser = new DOMParser();
			parser.parse(template);
			Document rootDoc = parser.getDocument();
			Element rootElement = rootDoc.getDocumentElement();

			// DISPLAY NAME/description
			setDescription(rootElement, (String) params.get("description"));

			// adhoc/create
			if (((String) params.get("type")).equalsIgnoreCase("adhoc")) {
				setAdhoc(rootElement, "true");
			} else {
				setCreate(rootElement, "true");
			}

			setCategory(rootElement, (String) params.get("category"));

			// Create temp xml file
			xmlFile = File
					.createTempFile("report", ".wtmp", new File("."));

			// Write out xml to file
			FileOutputStream fos = new FileOutputStream(xmlFile);
			Writer writer = new BufferedWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			XMLSerializer serializer = new XMLSerializer(writer, null);
			serializer.serialize(rootElement);
			writer.close();

		} catch (SAXException e)
		{
			throw new ReportConfigurationException(
					"Error_creating_report_xml", e);
		} catch (IOException e)
		{
			throw new ReportConfigurationException(
					"Error_creating_report_xml", e);
		}

	}

	/**
	 * Acts only when value is "true", and sets every BOOL element whose reference-name is "adhoc",
	 * not just the first one.
	 */
	private void setAdhoc(Element rootElement, String value)
	{
		if (value.equals("true"))
		{
			NodeList nodes = rootElement.getElementsByTagName("BOOL");

			for (int x = 0; x < nodes.getLength(); x++)
			{
				Element tmp = (Element) nodes.item(x);
				if (tmp.getAttribute("reference-name").equals("adhoc"))
				{
					tmp.setAttribute("value", value);
				}
			}
		}
	}

	/**
	 * Updates only the first CHRSTR element named "default_category", then also sets the root
	 * element's action-category attribute.
	 */
	private void setCategory(Element rootElement, String value)
	{
		// set the node
		NodeList nodes = rootElement.getElementsByTagName("CHRSTR");

		for (int x = 0; x < nodes.getLength(); x++)
		{
			Element tmp = (Element) nodes.item(x);
			if (tmp.getAttribute("reference-name").equals("default_category"))
			{
				tmp.setAttribute("value", value);
				break;
			}
		}

		// set the attribute
		rootElement.setAttribute("action-category", value);
	}

	private void setCreate(Element rootElement, String value)
	{
		if (value.equals("true"))
		{
			NodeList nodes = rootElement.getElementsByTagName("BOOL");

			for (int x = 0; x < nodes.getLength(); x++)
			{
				Element tmp = (Element) nodes.item(x);
				if (tmp.getAttribute("reference-name").equals("create"))
				{
					tmp.setAttribute("value", value);
				}
			}
		}
	}

	/**
	 * The attribute name carries the locale. Locale en_US gives "display-name_en_us", and a locale
	 * with no country, such as French, gives "display-name_fr".
	 */
	private void setDescription(Element rootElement, String value)
	{
		Locale locale = operator.getUserLocale();
		String localeText = locale.getLanguage();
		String country = locale.getCountry();

		if (country != null && !country.equals(""))
		{
			localeText += "_" + country.toLowerCase();
		}

		rootElement.setAttribute("display-name_" + localeText, value);
	}

	/**
	 * The zip is a temporary file with suffix ".report"; its entries are the .vts file under its
	 * own name and the generated XML under report.xml. IOException and CJException are both
	 * wrapped with the same message key. The returned object is the ZippedFile, used as a File.
	 */
	public File buildReportFile() throws ReportConfigurationException
	{

		ZippedFile zippedFile = null;
		try
		{
			createXML();
			zippedFile = new ZippedFile(File.createTempFile("zip", ".report")
					.getCanonicalPath());
			zippedFile.addEntry(vtsFile.getName(), vtsFile);
			zippedFile.addEntry(REPORT_XML_FILE_NAME, xmlFile);
			zippedFile.commit();
			zippedFile.close();
			xmlFile.delete();
			xmlFile = null;

		} catch (IOException e)
		{
			throw new ReportConfigurationException(
					"Error_creating_report_file", e);
		} catch (CJException e)
		{
			throw new ReportConfigurationException(
					"Error_creating_report_file", e);
		} finally
		{
			// Runs on every path, so the zip is closed even when an earlier step throws.
			FileHelper.closeQuiet(zippedFile);
		}
		return zippedFile;
	}
}
