package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The CheckoutHelper is used to export and import the checkout information.
 */
public class CheckoutHelper {
	private static final CJTrace trace = new CJTrace(CheckoutHelper.class);

	/**
	 * Handles exporting the nodes in locations. 
	 * @param locations - the list of nodes to export.
	 * @param towhere - the file to write the information into.
	 * @throws IOException
	 * @throws CJException - if anything unexpected happens.
	 */
	public static void doExport(List locations, File towhere) throws IOException, CJException {
		// create the file
		BufferedWriter writer = new BufferedWriter(new FileWriter(towhere));
		Document doc = new Document();
		doc.setRootElement(new Element("CHECKOUT"));

		ExportTreeWalker test = new ExportTreeWalker(doc);
		for (Iterator iter = locations.iterator(); iter.hasNext();) {
			try {
				CoreNode node = (CoreNode) iter.next();
				// tree type 1 is the GEO tree
				if (node.getTreeType() != TreeType.GEO)
					throw new CJException("Export of checkout is only valid from the GEO tree.");
				// Each location is walked by the same walker, so all equipment lands under one
				// CHECKOUT root; a node outside tree type 1 stops the whole export with nothing
				// written.
				test.start(node);
			} catch (TreeWalkerException e) {
				throw new CJException("Could not finish export of checkout details.", e);
			}
		}

		// now write the file
		XMLOutputter xmlout = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
		xmlout.output(doc, writer);
		writer.close();
	}


	/**
	 * This handles the import of checkout information from the specified file.
	 * @param fromWhere - the file containing the checkout information to import.
	 * @param errorsFound - the list of String errors that occurred during import.
	 * @param session - the session used to look up the equipment.
	 * @throws CJException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws JDOMException
	 */
	public static void doImport(File fromWhere, List errorsFound, CoreDataSession session) throws CJException,
			IOException, FileNotFoundException, JDOMException {
		InputStream inputstream = new FileInputStream(fromWhere);
		Document doc = XmlDataExtractor.loadDocument(inputstream);

		// Verify it is the correct document - no point if it is not formatted correctly
		Element root = doc.getRootElement();
		if (!root.getName().equalsIgnoreCase("CHECKOUT")) {
			throw new CJException("Input file is not of correct format to import checkout information");
		}

		List equipmentlist = doc.getRootElement().getChildren("EQUIPMENT");
		for (Iterator iter = equipmentlist.iterator(); iter.hasNext();) {
			Element e = (Element) iter.next();

			// A missing path or name attribute throws a NullPointerException, which is not caught
			// here and stops the whole import.
			String path = e.getAttribute("path").getValue();
			String displayName = e.getAttribute("name").getValue();
			try {
				CoreNode equipment = session.getRoot().evalToNode(path);
				List pointlist = e.getChildren("POINT");
				importPointChildren(pointlist, equipment);
			} catch (CJException e1) {
				String msg = "Could not apply checkout information to " + displayName + "(" + path + ")"
						+ " Error: " + e1.getMessage();
				errorsFound.add(msg);
			}
		}

		inputstream.close();
	}


	private static void importPointChildren(List pointlist, CoreNode equipment) throws CJException {
		for (Iterator iter2 = pointlist.iterator(); iter2.hasNext();) {
			Element p = (Element) iter2.next();
			CoreNode point = equipment.evalToNode(p.getAttribute("ref").getValue());
			// Points without a ~checkout child are skipped without any error.
			if (point.hasChild("~checkout")) {
				CoreNode tilde = point.getChild("~checkout");
				updateValues(tilde, p);
			}
		}
	}


	private static void updateValues(CoreNode tilde, Element p) throws CoreNotFoundException, CJDataValueException {
		boolean done = (isCheckOutDone(tilde));

		// Only want to replace if the value in the database is not
		// already done, or if the value in the database is done
		// and the XML date is after the date in the database.
		if (!(done)
				|| ((done) && (checkoutAfter(p, tilde)))) {
			List children = p.getChildren();
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				Element child = (Element) iter.next();
				CoreNode childnode = tilde.getChild(child.getName());
				// Each XML child must name an existing ~checkout child; an unknown name fails the
				// whole equipment entry.
				childnode.setValueString(child.getText());
			}
		} else {
			if (trace.on)
				trace.info("XML date before database date, not replacing.");
		}
	}


	private static boolean checkoutAfter(Element p, CoreNode tilde) throws CoreNotFoundException,
			CJDataValueException {
		String date = p.getChild("date").getTextTrim();
		String time = p.getChild("time").getTextTrim();

		CJDateContent dc1 = new CJDateContent();
		dc1.parse(date);

		CJTimeContent tc1 = new CJTimeContent();
		tc1.parse(time);

		CJTimeStamp ts1 = new CJTimeStamp(dc1, tc1);
		Date xmldate = ts1.getDate();

		// get the date from the database
		CoreDateNode datenode = (CoreDateNode) tilde.getChild("date");
		CoreTimeNode timenode = (CoreTimeNode) tilde.getChild("time");

		CJDateContent dc = datenode.getValue();
		CJTimeContent tc = timenode.getValue();
		CJTimeStamp ts = new CJTimeStamp(dc, tc);
		Date dbdate = ts.getDate();

		if (xmldate.after(dbdate))
			return true;
		else
			return false;
	}

	private static class ExportTreeWalker extends TreeWalker {
		private Element root;
		private Element currentRoot;

		public ExportTreeWalker(Document doc) {
			root = doc.getRootElement();
			currentRoot = root;
		}

		@Override
		protected void process(CoreNode node) throws Exception {
			int type = node.getNodeType();
			switch (type) {
			// BACnet equipment
			case 207:
				CoreBACnetEquipmentNode equ = (CoreBACnetEquipmentNode) node;

				Element equip = new Element("EQUIPMENT");
				equip.setAttribute("path", equ.getFullPath());
				equip.setAttribute("name", equ.getDisplayName());

				// Get the list of points for the equipment (category 64)
				List points = equ.getChildrenByCategory(64);
				// plus the device time node (type 228)
				CoreNode deviceTimeNode = null;
				try {
					deviceTimeNode = equ.getChildByType((short) 228);
				} catch (CoreNotFoundException e) {
					// no device time node, so nothing is added
				}
				if (deviceTimeNode != null)
					points.add(deviceTimeNode);
				for (Iterator iter = points.iterator(); iter.hasNext();) {
					CoreNode point = (CoreNode) iter.next();
					processPoint(equ, point, equip);

					// Check the children of the point if it is a microblock
					List childPoints = point.getChildrenByCategory(64);
					if (childPoints.size() > 0) {
						// Points found below a microblock are written into this equipment element
						// through currentRoot.
						currentRoot = equip;
						walkChildrenList(childPoints);
					}
				}

				// if count is 0, throw equipment out
				if (equip.getChildren().size() != 0) {
					root.addContent(equip);
				}

				break;

			// network nodes
			case 5:
			case 9:
				walkChildrenList(node.getChildren());
				break;

			default:
				break;
			}

			// Category-64 nodes reached by walking below a microblock are written here, relative
			// to their own equipment.
			if (node.isInCategory(64)) {
				processPoint(node.findMyEquipment(), node, currentRoot);
			}
		}

		private void processPoint(CoreNode equ, CoreNode point, Element equip) throws CoreNotFoundException,
				CJDataValueException {
			if (point.hasChild("~checkout")) {
				CoreNode tilde = point.getChild("~checkout");
				boolean done = isCheckOutDone(tilde);
				if (done) {
					// Only checkouts marked done are exported, with one child element per
					// ~checkout child named by its reference name.
					Element microbelem = new Element("POINT");
					microbelem.setAttribute("ref", point.getRelativePath(equ));

					equip.addContent(microbelem);
					List children = tilde.getChildren();
					for (Iterator iter2 = children.iterator(); iter2.hasNext();) {
						CoreNode child = (CoreNode) iter2.next();
						Element newelem = new Element(child.getReferenceName());
						newelem.setText(child.getValueString());
						microbelem.addContent(newelem);
					}
				}
			}
		}
	}


	private static boolean isCheckOutDone(CoreNode node) throws CoreNotFoundException, CJDataValueException {
		CoreBooleanNode done = (CoreBooleanNode) node.getChild("done");
		boolean b = done.getValue();
		return b;
	}

}
