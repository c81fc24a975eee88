package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.HelpLink;
import com.callazo.green.common.HelpUtility;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 *
 * Manager for on-line documentation resources.
 */
public class HelpLinks
{
    private HelpLinks() {}

    protected static String HELP_FILE_NAME = "VirtualBacviewHelp.properties";
    /**
     * Static initializers run in textual order, so these fields are set before the static block
     * below calls loadLinks.
     */
    protected static String ROOT_DIRECTORY = CJProduct.getWebrootDir().getPath();
    protected static String DEFAULT_LINK_ID = "help_main";

    protected static void initialize()
    {
        loadLinks();
    }

    private static void loadLinks()
    {
        try
        {
            Properties properties = HelpUtility.loadHelpProperties(HELP_FILE_NAME);
            //first we get the default link with our default link id
            //then we use the default link to create the root of our links.
            String defaultLink = HelpLink.buildLink(properties, DEFAULT_LINK_ID, ROOT_DIRECTORY);

            for (HelpLink helpLink : HELP_LINKS)
            {
                helpLink.loadLink(properties, ROOT_DIRECTORY, defaultLink);
            }
        }
        catch(FileNotFoundException e)
        {
            // A missing help file is only printed; the links keep whatever state they had before
            // loading.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Must stay declared above HELP_LINKS and the static block; otherwise the array would hold
     * null when loading runs.
     */
    public static HelpLink HELP_LINK_DEFAULT = new HelpLink(DEFAULT_LINK_ID);

    protected static HelpLink[] HELP_LINKS =
    {
        HELP_LINK_DEFAULT
    };

    static
    {
        initialize();
    }
}
