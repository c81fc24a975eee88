package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;

/**
 * Holds the URL, size and display name of a node's icon, with lookups by node type and for
 * alternate icons.
 */
public class Icon{
	private static Icon DEFAULT = new Icon(null, "/_common/lvl5/skin/graphics/type/unknown.gif", "16", "16", null);
	public static String BLANK = "/_common/lvl5/skin/graphics/type/blank.gif";

    private static final File DEFAULT_ALT_DIR = new File("webroot/_common/lvl5/skin/graphics/type/alt");
    /**
     * Listed once at class load relative to the working directory; listFiles returns null if the
     * directory is missing, which would make the loops below throw.
     */
    private static final File[] DEFAULT_ALT_FILES = DEFAULT_ALT_DIR.listFiles();
    private static final CJTrace trace = new CJTrace(Icon.class);

	String name;
	String url;
	String width;
	String height;
	String display;

    /**
     * Construct an Icon object using a node.
     * @param iconNode The node with information about the icon.
     */
	public Icon(CoreNode iconNode) {
		name = String.valueOf(iconNode.getDbid());
		url = iconNode.getAttribute(CoreNode.URL);
		width = iconNode.getAttribute(CoreNode.WIDTH);
		height = iconNode.getAttribute(CoreNode.HEIGHT);
		display = iconNode.getDisplayName();
	}

    /**
     * Construct an Icon object from explicit values.
     * @param name The name of the icon
     * @param url The url where we can find the file for displaying the icon.
     * @param width The width of the icon
     * @param height The height of the icon
     * @param display The display name
     */
	public Icon(String name, String url, String width, String height, String display) {
		this.name = name;
		this.url = url;
		this.width = width;
		this.height = height;
		this.display = display;
	}

	protected Icon(){

	}

    /**
     * Given an input node, get return back an icon object that is constructed using information from that node.
     * @param node The node for which the icon should be generated.
     * @return The resulting icon based on information from "node".
     */
    public static Icon getIcon(CoreNode node) {
		// Without an alternate icon the type's icon node is used; with one, the icon is named
		// after the alternate file and fixed at 16x16.
		if (!node.hasAttribute(CoreNode.ALT_ICON)) {
			try {
				return new Icon(getIconNode(node));
			} catch (CoreExpressionException e2) {
				if (trace.general)
					trace.error("Default node type icon not found.");
				// Reached only when both the type icon node and the "none" icon node are missing.
				return DEFAULT;
			}
		} else {
            String altIcon = node.getAttribute(CoreNode.ALT_ICON);
            File file = getAltIconFile(altIcon);
            return new Icon(file.getName(), getIconUrl(node), "16", "16", null);
        }
	}

    /**
     * Get the URL for the icon of a node.
     * @param node The node for which we are searching for the icon url.
     * @return The url for this node, the blank icon url if area and equipment icons are not supported,
     * or the default icon url if no icon could be found.
     */
    public static String getIconUrl(CoreNode node)
    {
        // node types 5 and 9 and category 2105344 only get icons when the product supports area and equipment icons
        if (!CJProduct.doesSupportAreaAndEquipmentIcons() && (node.getNodeType() == 5 || node.getNodeType() == 9 || node.isInCategory(2105344) ))
			return BLANK;

        try {
            String iconPath;
            iconPath = node.getAttribute(CoreNode.ALT_ICON);
            if(iconPath == null)
            {
                // Icon nodes are named after the lower-cased node type plus "_lvl5".
                String typeString = NodeType.toString(node.getNodeType()).toLowerCase();
                iconPath = "/defs/ui/graphics/nodeicon/"+typeString+"_lvl5";
                return node.evalToNode(iconPath).getAttribute(CoreNode.URL);
            }
            else
            {
                return getAltIconUrl(node.getAttribute(CoreNode.ALT_ICON));
            }
        } catch (CoreExpressionException e1) {
            if (trace.general)
                trace.error("Icon for standard node type " + NodeType.toString(node.getNodeType()) + " not found - using default");
            // Falls back first to the "none" icon node, then to the built-in unknown icon.
            try {
                return node.evalToNode("/defs/ui/graphics/nodeicon/none_lvl5").getAttribute(CoreNode.URL);
            } catch (CoreExpressionException e2) {
                if (trace.general)
                    trace.error("Default node type icon not found.");
                return DEFAULT.url;
            }
        }
    }

    /**
     * Get the URL to the icon that is appropriate for the input type.
     * @param session The session used to access the CoreNode tree.
     * @param nodeType The type of the node for which we are lookup up the associated icon.
     * @return The URL to the appropriate icon.
     */
    public static String getIconUrl(CoreDataSession session, String nodeType)
    {
        // A null type gets the built-in unknown icon.
        if (nodeType == null)
            return DEFAULT.url;
        else
        {
            String typeString = nodeType.toLowerCase();
            String iconPath = "/defs/ui/graphics/nodeicon/"+typeString+"_lvl5";
            try
            {
                return session.getRoot().evalToNode(iconPath).getAttribute(CoreNode.URL);
            }
            catch (CoreExpressionException e2)
            {
                if (trace.general)
                    trace.error("Icon for nodeType " + nodeType + " not found.");
                return DEFAULT.url;
            }
        }
    }

    /**
     * Get an array of files in the alternate icon directory.  These are the default icons.
     * @return The default files that are in the alt icon directory.
     */
    public static File[] getDefaultAltIcons()
    {
        return DEFAULT_ALT_FILES;
    }

    /**
     * Get the file based on the name that was given.
     * @param iconName The name of the file to retrieve.
     * @return A file that represents the alternate icon with the given name.
     */
    public static File getAltIconFile(String iconName)
    {
        // A bundled alternate icon wins over a generated one with the same name.
        for (int i = 0; i < DEFAULT_ALT_FILES.length; i++) {
            File defaultAltFile = DEFAULT_ALT_FILES[i];
            if(defaultAltFile.getName().equals(iconName))
            {
                return defaultAltFile;
            }
        }
        // Names not bundled are looked up among generated icons under the system directory; the
        // file may not exist.
        return new File(Core.getSystemDirectory(), "generated" + File.separator + "icons" + File.separator +iconName);
    }

    /**
     * Determine if the name of this file is represented by one of the default/common icon files.
     * @param iconName The name of the icon we are testing against.
     * @return true if this is one of the common icon files, false if not.
     */
    public static boolean isDefaultIcon(String iconName){
        for (int i = 0; i < DEFAULT_ALT_FILES.length; i++) {
            File defaultAltFile = DEFAULT_ALT_FILES[i];
            if(defaultAltFile.getName().equals(iconName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the URL that corresponds to the icon name provided.
     * @param iconName The name of the icon we are seeking the URL about.
     * @return The URL that corresponds to the icon name.
     */
    public static String getAltIconUrl(String iconName)
    {
        File iconFile = getAltIconFile(iconName);
        return PlatformUtility.getUrlFromPortablePath(PlatformUtility.makePortablePath(iconFile));
    }

    /**
     * Get the URL for the default icon that is typically used when no other icon could be found.
     * @return The URL that leads to the default icon.
     */
    public static String getDefaultIconUrl() {
		return DEFAULT.url;
	}


    /**
     * Get the node for the icon.
     * @param node The node for which we are looking for the icon node
     * @return The node that references the icon for "node", or the default icon node if none exists for its type.
     * @throws CoreExpressionException if we could not get a valid node.
     */
    private static CoreNode getIconNode(CoreNode node) throws CoreExpressionException {
		// Unlike getIconUrl, a missing "none" icon node is passed on to the caller.
		CoreNode rval = null;
		try {
			String typeString = NodeType.toString(node.getNodeType()).toLowerCase();
			rval = node.evalToNode("/defs/ui/graphics/nodeicon/"+typeString+"_lvl5");
		} catch (CoreExpressionException e1) {
			if (trace.general)
				trace.error("Icon for standard node type " + NodeType.toString(node.getNodeType()) + " not found - using default");
			rval = node.evalToNode("/defs/ui/graphics/nodeicon/none_lvl5");
		}
        return rval;
    }

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getDisplay() {
		return display;
	}

}
