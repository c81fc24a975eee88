/*
 * Reads upgrade definition files and exported data archives through SAX handlers. readUpgradeXml
 * parses an upgrade file with UpgradeSaxHandler, and readUpgradeInfo pulls header details into an
 * UpgradeInfo from core.xml. readCoreImportXml and readOtherImportXml stream the archive's
 * core.xml, event.xml and trend.xml entries into a handler picked by findImportXmlHandler. That
 * pick depends on the productVersion of the UpgradeInfo the caller passes in, so the info must be
 * filled before the import readers run. Import reading checks the UpgradeContext for cancellation
 * after each entry.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.CoreSaxHandler;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.CoreXmlParsingException;
import com.callazo.green.core.xml.EventSaxHandler;
import com.callazo.green.core.xml.TrendSaxHandler;
import com.callazo.green.core.xml.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UpgradeXml
{
    /**
     * Used only to log errors, and only when its general flag is on, before they are rethrown as
     * UpgradeException.
     */
    private static final CJTrace trace = new CJTrace(UpgradeXml.class);

    /**
     * Opens the file, parses it with an UpgradeSaxHandler bound to the file and context, and
     * always closes the stream; any failure surfaces as UpgradeException carrying only the
     * original message, so the stack trace is kept only in the log.
     */
    public static void readUpgradeXml(final File location, final UpgradeContext ctx) throws UpgradeException
    {
        try
        {
            InputStream is = null;
            final UpgradeSaxHandler handler;
            try
            {
                is = FileHelper.getStreamFromFile(location);
                handler = new UpgradeSaxHandler(location, ctx);
                // The absolute file URL is passed as the document's source identifier alongside
                // the already opened stream.
                CoreXml.parse(location.getAbsoluteFile().toURL().toString(), is, handler);
            }
            finally
            {
                // Stays null when opening the file failed, so there is nothing to close.
                if(is != null)
                    is.close();
            }
        }
        catch(CJException e)
        {
            if (trace.general)
                trace.error("Encountered Exception :", e);
            // CJException and every other Exception are handled identically: logged, then wrapped
            // with the same message prefix.
            throw new UpgradeException("Encountered exception during upgrade process. "+e.getMessage());
        }
        catch(Exception e)
        {
            if (trace.general)
                trace.error("Encountered Exception :", e);
            throw new UpgradeException("Encountered exception during upgrade process. "+e.getMessage());
        }
    }

    /**
     * Treats the file as a zip and reads its core.xml entry as type 0; when the ZipFile
     * constructor throws ZipException, the whole file is read as a single core XML document
     * instead.
     */
    static void readCoreImportXml(UpgradeInfo uInfo, File location, UpgradeContext ctx) throws IOException, CoreXmlParsingException, UpgradeException
    {
        String xmlSourceString = location.getAbsoluteFile().toURL().toString();

        ZipFile zfile = null;
        InputStream is = null;
        try
        {
            // Handle prtCAD style (uncompressed single xml files) exports.
            try
            {
                zfile = new ZipFile(location);
                is = FileHelper.getStreamFromZip(zfile, "core.xml");
                readImportXmlHelper(uInfo, 0,  xmlSourceString, is, ctx);
                // Returning here skips the explicit close, but the finally block still closes both
                // the stream and the zip.
                if(ctx.upgradeCancelRequested())
                    return;
                is.close();
            }
            catch(ZipException e)
            {
                // Not a zip
                is = FileHelper.getStreamFromFile(location);
                readImportXmlHelper(uInfo, 0, xmlSourceString, is, ctx);
            }
        }
        finally
        {
            if(is != null)
                is.close();
            if(zfile != null)
                zfile.close();
        }
    }

    /**
     * Reads event.xml as type 1 and then trend.xml as type 2 from the same zip; a file that is not
     * a zip yields no event or trend import and no error.
     */
    static void readOtherImportXml(UpgradeInfo uInfo, File location, UpgradeContext ctx) throws IOException, CoreXmlParsingException, UpgradeException
    {
        String xmlSourceString = location.getAbsoluteFile().toURL().toString();

        ZipFile zfile = null;
        InputStream is = null;
        try
        {
            try
            {
                zfile = new ZipFile(location);
                is = FileHelper.getStreamFromZip(zfile, "event.xml");
                readImportXmlHelper(uInfo, 1,  xmlSourceString, is, ctx);
                // Checking between entries means a cancel raised while events are parsed stops
                // trend.xml from being read at all.
                if(ctx.upgradeCancelRequested())
                    return;
                // The event stream must be closed here because the variable is reused next, and
                // the finally block closes only the last stream assigned.
                is.close();

                is = FileHelper.getStreamFromZip(zfile, "trend.xml");
                readImportXmlHelper(uInfo, 2, xmlSourceString, is, ctx);
                if(ctx.upgradeCancelRequested())
                    return;
            }
            catch(ZipException e)
            {
                // Not a zip file, so there is no event or trend data to read
                return;
            }
        }
        finally
        {
            if(is != null)
                is.close();
            if(zfile != null)
                zfile.close();
        }
    }
    
    /**
     * Picks the handler for the entry type and parses the stream with it; the caller keeps
     * ownership of the stream and closes it.
     */
    @SuppressWarnings("deprecation")
	private static void readImportXmlHelper(UpgradeInfo uInfo, int type, String location, InputStream xmlStream, UpgradeContext ctx) throws IOException, CoreXmlParsingException, UpgradeException
    {
        XmlHandler handler = findImportXmlHandler(uInfo, type, ctx);
        CoreXml.parse(location, xmlStream, handler);
    }

    // type: 0 = core, 1 = event, 2 = trend
    @SuppressWarnings("unchecked")
	private static XmlHandler findImportXmlHandler(UpgradeInfo uInfo, int type, UpgradeContext ctx) throws UpgradeException
    {
        // Maps the exporting product version to a handler package, e.g. productVersion 9 looks up
        // property imports.from.9.
        String packageName = Core.getProperty("imports.from."+uInfo.productVersion);
        // null packageName indicates an import of the current version
        HashMap options = new HashMap(1);
        // These options reach only the current-version handlers below; reflectively built handlers
        // receive just the context.
        options.put("CHECK_DB_VERSION", Boolean.FALSE);

        // Current-version import: the core handler attaches parsed nodes under the session's root,
        // while event and trend handlers get only the options.
        if(packageName == null)
        {
            switch(type)
            {
                case 0:
                    return new CoreSaxHandler(null, null, ctx.getSession().getRoot(), options);
                case 1:
                    return new EventSaxHandler(options);
                case 2:
                    return new TrendSaxHandler(options);
                default:
                    throw new UpgradeException("Unknown XML type");
            }
        }

        // A v10 archive uses one ImportSaxHandler for every entry, so the type is ignored and an
        // unknown type is not rejected on this path.
        if(packageName.equals("v10"))
            return constructXmlHandler(packageName, "ImportSaxHandler", ctx);

        // Other older versions load
        // com.callazo.green.core.upgrade.<package>.<Core|Event|Trend>SaxHandler by reflection.
        switch(type)
        {
            case 0:
                return constructXmlHandler(packageName, "CoreSaxHandler", ctx);
            case 1:
                return constructXmlHandler(packageName, "EventSaxHandler", ctx);
            case 2:
                return constructXmlHandler(packageName, "TrendSaxHandler", ctx);
            default:
                throw new UpgradeException("Unknown XML type");
        }

    }

    /**
     * Loads com.callazo.green.core.upgrade.<pkg>.<cls> and calls its public constructor taking one
     * UpgradeContext; each reflective failure is logged and rethrown as UpgradeException naming
     * pkg.cls, without chaining the cause.
     */
    private static XmlHandler constructXmlHandler(String pkg, String cls, UpgradeContext upgradeCtx) throws UpgradeException
    {
        Class params[] = {UpgradeContext.class};
        Object args[] = {upgradeCtx};
        try
        {
            Class handler = Class.forName("com.callazo.green.core.upgrade." + pkg +"."+ cls);
            Constructor ctor = handler.getConstructor(params);
            // A loaded class that is not an XmlHandler fails at this cast and is reported by the
            // ClassCastException branch.
            return (XmlHandler)ctor.newInstance(args);
        }
        catch(ClassNotFoundException e)
        {
            String msg = "Cannot find specified parser handler ("+pkg+'.'+cls+"). ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
        catch(ClassCastException e)
        {
            String msg = "Specified class ("+pkg+'.'+cls+") is not a parser handler. ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
        catch(IllegalAccessException e)
        {
            String msg = "Cannot access specified parser handler ("+pkg+'.'+cls+"). ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
        catch(NoSuchMethodException e)
        {
            String msg = "Cannot construct parser handler ("+pkg+'.'+cls+") with given parameters ("+params+"). ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
        catch(InstantiationException e)
        {
            String msg = "Exception constructing parser handler ("+pkg+'.'+cls+"). ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
        catch(InvocationTargetException e)
        {
            // Reached when the handler's own constructor throws; the exception it threw is the
            // cause here.
            String msg = "Exception constructing parser handler ("+pkg+'.'+cls+") with given args ("+args+"). ";
            if (trace.general)
                trace.error(msg, e);
            throw new UpgradeException(msg);
        }
    }            
    
    /**
     * Uses the same zip-or-plain-file fallback as the core import and returns the UpgradeInfo the
     * handler filled.
     */
    static UpgradeInfo readUpgradeInfo(File location) throws IOException,CoreXmlParsingException
    {
        final UpgradeInfo uInfo = new UpgradeInfo();

        ZipFile zfile = null;
        InputStream is = null;
        try
        {
            // Handle prtCAD style (uncompressed single xml files) exports.
            try
            {
                zfile = new ZipFile(location);
                is = FileHelper.getStreamFromZip(zfile,"core.xml");
            }
            catch(ZipException e)
            {
                is = FileHelper.getStreamFromFile(location);
            }

            final UpgradeInfoSaxHandler handler = new UpgradeInfoSaxHandler(uInfo);
            try
            {
                // The handler may stop parsing early by throwing once it has what it needs; that
                // exception is swallowed only when the handler reports success, otherwise it
                // propagates.
                CoreXml.parse(location.getAbsoluteFile().toURL().toString(), is, handler);
            }
            catch(CoreXmlParsingException e)
            {
                // If we have a good parsed document then all we have to do is catch the stop parsing exception
                // otherwise, pass along this exception
                if(!handler.wasSuccessful())
                    throw e;
            }
        }
        finally
        {
            if(is != null)
                is.close();
            if(zfile != null)
                zfile.close();
        }
        return uInfo;
    }
}
