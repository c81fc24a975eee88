/*
 * Converts controller graphics files between their binary layout and a JDOM tree, in either
 * direction, over files or streams. Reading loads the whole input into one DomAwareLegacyBuffer
 * and walks it in order: a file header, an optional file-info block, then a run of size-prefixed
 * objects, each field becoming a child element. Writing walks the same tree in the same order into
 * a growing buffer and saves it at the end. The fileType field picks microblock definitions for
 * icon keywords. Warnings end up in the output and set exit code 1. A static round-trip self test
 * reuses the converter.
 */
package com.callazo.green.xeikon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Xeikon converts between the binary graphics formats (.eik, .eiw and, for reading, .sym)
 * and an XML representation built with JDOM.
 * <p/>
 * The format specific code is kept in this class, while the buffer and JDOMHelper
 * code stays in reusable classes that know nothing about the format.
 */
public class Xeikon
{


    /**
     * constants
     */
    public final static int FILETYPE_UNKNOWN = 0;
    /**
     * File kinds held in fileType. The file-name overloads of loadBinary and saveBinary set them
     * from the extension, and the header code derives or checks them against the low byte of
     * FileFlags: 0 or 1 for INTEROP, 2 for WEBCTRL.
     */
    public final static int FILETYPE_INTEROP = 1;
    public final static int FILETYPE_WEBCTRL = 2;

    /**
     * Object type numbers, stored in the two bytes after each object's size word. loadObject and
     * saveObject dispatch on them, and several numbers share one struct layout; for example BOX,
     * WINDOW, FILLEDBOX and PANEL are all read and written as DPOBOX.
     */
    public static final int PIC_LINES                = 1;
    public static final int PIC_BOX                  = 2;
    public static final int PIC_CIRCLE               = 3;
    public static final int PIC_ARC                  = 4;
    public static final int PIC_POINTS               = 5;
    public static final int PIC_VTEXT                = 6;
    public static final int PIC_WINDOW               = 9;
    public static final int PIC_FILL                 = 10;
    public static final int PIC_FILLEDBOX            = 11;
    public static final int PIC_FILLEDCIRCLE         = 12;
    public static final int PIC_FILLEDPIE            = 13;
    public static final int PIC_FILLEDPOLY           = 14;
    public static final int PIC_INSTANCE             = 15;
    public static final int PIC_TEXT                 = 16;
    public static final int PIC_BITMAP               = 17;
    public static final int PIC_SHADOWBOX            = 18;
    public static final int PIC_FILLEDSHADOWBOX      = 19;
    public static final int PIC_CFTEXT               = 20;
    public static final int PIC_CFVTEXT              = 21;
    public static final int PIC_DESCRIPTION          = 22;
    public static final int PIC_LAYER                = 99;
    public static final int PIC_BEGINSYMBOL          = 100;
    public static final int PIC_ENDSYMBOL            = 101;

    /**
     * Microblock object numbers. GMB_ICON carries a keyword block sized by its MicroblockDef,
     * while the IN/OUT, WIRE and LABEL kinds use fixed struct layouts.
     */
    public static final int GMB_ICON                 = 50;
    public static final int GMB_DIN                  = 51;
    public static final int GMB_AIN                  = 52;
    public static final int GMB_DOUT                 = 53;
    public static final int GMB_AOUT                 = 54;
    public static final int GMB_DWIRE                = 55;
    public static final int GMB_AWIRE                = 56;
    public static final int GMB_LABEL                = 57;

    /**
     * These five numbers are read and written with the same layout as PIC_BOX.
     */
    public static final int PIC_SCORE                = 60;
    public static final int PIC_LNIB                 = 61;
    public static final int PIC_RNIB                 = 62;
    public static final int PIC_PICT                 = 63;
    public static final int PIC_PANEL                = 64;

    /**
     * loadObject reports these numbers as unsupported after reading a few leading fields, and
     * saveObject refuses them outright.
     */
    public static final int PIC_NUMERIC            = 70;
    public static final int PIC_PCOTEXT            = 71;
    public static final int PIC_RADIOBUTTON        = 72;
    public static final int PIC_PUSHBUTTON         = 73;
    public static final int PIC_TOGGLEBUTTON       = 74;
    public static final int PIC_ENUM               = 75;
    public static final int PIC_LIST               = 76;
    public static final int PIC_DATE               = 77;
    public static final int PIC_ENUMX              = 78;

    /**
     * Keyword value types taken from KeywordDef.type. loadKeyword and saveKeyword switch on INT,
     * BYTE, FLOAT, TEXT, PTEXT, ENUM and the literal 11 for single bits; any other type produces
     * an "unknown keyword type" warning.
     */
    public static final int KWT_SEPARATOR    = 0xff;
    public static final int KWT_INT    =  1;
    public static final int KWT_BYTE   =  2;
    public static final int KWT_FLOAT  =  3;
    public static final int KWT_TEXT   =  4;
    public static final int KWT_PTEXT  =  5;
    public static final int KWT_ENUM   =  6;
    public static final int KWT_BITS   = 10;

    /**
     * Bit masks for the PFlags byte that opens DPOHEAD. loadPFlagsHelper and savePFlagsHelper map
     * five of them to boolean elements; the three SHOWPROP bits are not carried into the XML, and
     * savePFlagsHelper writes them as zero.
     */
    public static final int VARCOLOR    = 0x01;
    public static final int PICKWIND    = 0x02;
    public static final int VARTEXT     = 0x04;
    public static final int ISERRTYPE   = 0x08;
    public static final int SHOWPROP_S  = 0x10;
    public static final int SHOWPROP_M  = 0x20;
    public static final int SHOWPROP_L  = 0x40;
    public static final int TPARENTBMP  = 0x80; //transparent

    /**
     * loadObjectMBICON treats this as the length of the fixed DPOMBICON part of a microblock, and
     * any MicroblockDef size beyond it as the keyword block. DPOMBICON_SIZE + 7 = 41 is the
     * keyword offset at which that block begins in loadKeyword and saveKeyword.
     */
    public static final int DPOMBICON_SIZE = 0x22;

    /**
     * LAYER_SIZE only feeds the debug output in loadObject. FILEINFO_SIZE is the objsize value
     * that, together with PIC_DESCRIPTION, marks the optional file-info block.
     */
    public static final int LAYER_SIZE = 0x0c;
    public static final int FILEINFO_SIZE = 0x011a;


    /**
     * member variables
     */

    private PrintStream debugStream = null;
    /**
     * One buffer per instance, reused by every load and save. Its read position, limit, debug map
     * and fill byte carry state between the steps of a conversion, so calls on one instance must
     * not overlap.
     */
    private DomAwareLegacyBuffer buffer = new DomAwareLegacyBuffer();
    /**
     * Warning strings for the current conversion. Each load or save clears the list, emitWarning
     * appends to it, and main checks it to choose the exit code.
     */
    private List warnings = new ArrayList( );
    /**
     * Kept across calls: a value set by a file-name overload stays in force for later stream calls
     * on the same instance. With FILETYPE_UNKNOWN the header flags decide the type.
     */
    private int fileType = FILETYPE_UNKNOWN;
    /**
     * At least one and at most ten fraction digits, so a float keyword of 3 becomes "3.0" and 2.5
     * becomes "2.5".
     */
    private NumberFormat floatNumberFormat = new DecimalFormat("##################0.0#########");


    /**
     * main.  either runs a self test or performs a conversion.
     *
     * @param args command line arguments, see usageExit
     */
    public static void main(String[] args)
    {
        // Options are positional: --debug, if present, must come before --keep. Each option
        // consumed moves argsIndex past it, and the remaining arguments are read relative to that
        // index.
        int argsIndex = 0;
        boolean keepFiles = false;
        boolean wantsDebug = false;

        //check --help
        if (args.length == 0 || args[argsIndex].equals("--help") || args[argsIndex].equals("/?") || args[argsIndex].equals("-?") || args[argsIndex].equals("-h"))
            usageExit();

        //check for --debug
        if (args[argsIndex].equals("--debug"))
        {
            argsIndex++;
            wantsDebug=  true;
        }

        //check for --keep
        if (args[argsIndex].equals("--keep"))
        {
            argsIndex++;
            keepFiles = true;
        }

        try
        {
            //check for  --testdir <indir> <outdir>,  --testfile <indir> <outdir> <filename>
            if (args[argsIndex].equals("--testdir"))
            {
                // --testdir needs the option plus two directories, so at least three arguments
                // from argsIndex. With "--debug --keep --testdir in out", argsIndex is 2 and
                // args.length - 2 = 3.
                if (args.length - argsIndex >= 3)
                    doSelfTestDir(args[argsIndex+1], args[argsIndex+2], keepFiles, wantsDebug);
                else
                    usageExit();
            }
            else if (args[argsIndex].equals("--testfile"))
            {
                // --testfile needs four arguments from argsIndex: the option, two directories and
                // the file name.
                if (args.length - argsIndex >= 4)
                    doSelfTestFile(args[argsIndex+1], args[argsIndex+2], args[argsIndex+3], keepFiles, wantsDebug);
                else
                    usageExit();
            }

            //else <inputfile> <outputfile> normal conversion
            else
            {
                // A single worker performs one conversion here. If debug was requested, output
                // goes to standard output through both the worker and its buffer.
                Xeikon worker = new Xeikon();
                if (wantsDebug)
                    worker.assignDebugStream(System.out);

                if (args.length - argsIndex >= 2)
                {
                    //determine if in or out are binary (.eik, .eiw)
                    String inputFileName = args[argsIndex];
                    String outputFileName = args[argsIndex+1];

                    // The direction comes from the extensions alone. A binary input extension
                    // wins, so a .eik input is read as binary whatever the output is called;
                    // otherwise a binary output extension selects XML-to-binary.
                    boolean binaryIn =  inputFileName.toLowerCase().endsWith(".eiw") ||
                                        inputFileName.toLowerCase().endsWith(".eik") ||
                                        inputFileName.toLowerCase().endsWith(".sym");

                    boolean binaryOut =  outputFileName.toLowerCase().endsWith(".eiw") ||
                                         outputFileName.toLowerCase().endsWith(".eik") ||
                                         inputFileName.toLowerCase().endsWith(".sym");

                    //return based on result
                    if (binaryIn)
                    {
                        // argsIndex+0 and argsIndex+1 are the input and output names just
                        // examined.
                        worker.convertBinaryToXML(args[argsIndex+0], args[argsIndex+1]);
                    }
                    else if (binaryOut)
                    {
                        worker.convertXMLToBinary(args[argsIndex+0], args[argsIndex+1]);
                    }
                    else
                    {
                        //one of the files must be eiw or eik
                        errorExit("input or output file name must end with .eiw or eik: " + inputFileName + " " + outputFileName);
                    }

                    // Exit codes are 0 with no warnings and 1 with any. XeikonException, caught
                    // below, gives 2, and usageExit gives 3.
                    if (!worker.warnings.isEmpty())
                        warningExit();
                    else
                        normalExit();
                }
                else
                {
                    usageExit();
                }
            }

        }
        catch (XeikonException e)
        {
            // Errors thrown by either conversion or by the self tests end here with exit code 2.
            // Exceptions of other types, such as the RuntimeExceptions raised for keyword
            // problems, are not caught here.
            errorExit(e.getMessage());
        }
    }

    private static void normalExit()
    {
        System.out.println("Process completed successfully.");
        // System.exit ends the process, so no code after a call to an exit helper runs.
        System.exit(0);
    }

    private static void warningExit()
    {
        System.out.println("Process completed with warnings.");
        System.exit(1);
    }

    private static void errorExit(String reason)
    {
        System.out.println("\nError: " + reason);
        System.exit(2);
    }

    private static void usageExit()
    {
        System.out.println("Usage: Xeikon [--debug] <inputfile> <outputfile>");
        System.out.println("or:    Xeikon [--debug] [--keep] --testdir  <inputdir> <outputdir> ");
        System.out.println("or:    Xeikon [--debug] [--keep] --testfile <inputdir> <outputdir> <filename> ");
        System.out.println("Options:  ");
        System.out.println("       --debug  produce an enormous amount of debug data");
        System.out.println("       --keep   keep intermediate files generated by --testfile and --testdir");
        System.out.println("File names must end in .eiw .eik or .xml");

        // Reached for an empty or malformed command line.
        System.exit(3);
    }




    /**
     * conversion methods
     */


    public void convertBinaryToXML(String inFileName, String outFileName) throws XeikonException
    {
        // Conversion runs in two phases, each with its own catch. The prefix of the error says
        // whether reading the binary or writing the XML failed, and the inner message is kept.
        Document document;
        try
        {
            // The file-name overload of loadBinary also sets fileType from the extension.
            document = loadBinary(inFileName);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("reading input file failed: " + e.getMessage());
        }

        try
        {
            JDOMHelper.saveXML(document, outFileName);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("generating output file failed: " + e.getMessage());
        }
    }
    /**
     * Same two phases as above, with the XML going to a stream supplied by the caller.
     */
    public void convertBinaryToXML(String inFileName, OutputStream outStream) throws XeikonException
    {
        Document document;
        try
        {
            document = loadBinary(inFileName);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("reading input file failed: " + e.getMessage());
        }

        try
        {
            JDOMHelper.saveXML(document, outStream);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("generating output stream  failed: " + e.getMessage());
        }
    }
    /**
     * Stream input carries no extension. The file type therefore comes from the header flags,
     * unless an earlier call on this worker already set fileType.
     */
    public void convertBinaryToXML(InputStream inStream, String outFileName) throws XeikonException
    {
        Document document;
        try
        {
            document = loadBinary(inStream);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("reading input stream failed: " + e.getMessage());
        }

        try
        {
            JDOMHelper.saveXML(document, outFileName);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("generating output file failed: " + e.getMessage());
        }
    }
    /**
     * Stream in and stream out. fileType is left as it stands, so a fresh worker takes it from the
     * binary header.
     */
    public void convertBinaryToXML(InputStream inStream, OutputStream outStream) throws XeikonException
    {
        Document document;
        try
        {
            document = loadBinary(inStream);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("reading input stream failed: " + e.getMessage());
        }

        try
        {
            JDOMHelper.saveXML(document, outStream);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("generating output stream  failed: " + e.getMessage());
        }
    }

    public void convertXMLToBinary(String inFileName, String outFileName) throws XeikonException
    {
        // The list is cleared here and again inside saveBinary. Warnings raised while saving
        // objects are what remain afterwards for main to inspect.
        warnings.clear();
        Document document;
        try
        {
            document = JDOMHelper.loadXML(inFileName);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("parsing XML input file failed: " + e.getMessage());
        }

        try
        {
            // saveBinary can throw LegacyBufferException as well as XeikonException; both are
            // rewrapped with the same prefix.
            saveBinary(document, outFileName);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("producing binary output file failed: " + e.getMessage());
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("producing binary output file failed: " + e.getMessage());
        }
    }

    /**
     * Stream input, file output: saveBinary sets fileType from the output extension.
     */
    public void convertXMLToBinary(InputStream inStream, String outFileName) throws XeikonException
    {
        warnings.clear();
        Document document;
        try
        {
            document = JDOMHelper.loadXML(inStream);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("parsing XML input stream failed: " + e.getMessage());
        }

        try
        {
            saveBinary(document, outFileName);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("producing binary output file failed: " + e.getMessage());
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("producing binary output file failed: " + e.getMessage());
        }
    }

    /**
     * File input, stream output: with no output name, fileType keeps its current value. On a fresh
     * worker it is then derived from the header flags found in the XML.
     */
    public void convertXMLToBinary(String inFileName, OutputStream outStream) throws XeikonException
    {
        warnings.clear();
        Document document;
        try
        {
            document = JDOMHelper.loadXML(inFileName);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("parsing XML input file failed: " + e.getMessage());
        }

        try
        {
            saveBinary(document, outStream);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("producing binary output stream failed: " + e.getMessage());
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("producing binary output stream failed: " + e.getMessage());
        }
    }


    /**
     * Stream in and stream out, so fileType is settled only by the FileHeader element or by an
     * earlier call.
     */
    public void convertXMLToBinary(InputStream inStream, OutputStream outStream) throws XeikonException
    {
        warnings.clear();
        Document document;
        try
        {
            document = JDOMHelper.loadXML(inStream);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("parsing XML input stream failed: " + e.getMessage());
        }

        try
        {
            saveBinary(document, outStream);
        }
        catch (XeikonException e)
        {
            throw new XeikonException("producing binary output stream failed: " + e.getMessage());
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("producing binary output stream failed: " + e.getMessage());
        }
    }








    /**
     * Conversion routines.
     */
    public Document loadBinary(String filename) throws XeikonException
    {
        // The extension decides fileType before reading: .eik is INTEROP, while .eiw and .sym are
        // both WEBCTRL. loadFileHeader then rejects the file if the header flags disagree.
        if (filename.toLowerCase().endsWith(".eik"))
            fileType = FILETYPE_INTEROP;
        else if (filename.toLowerCase().endsWith(".eiw"))
            fileType = FILETYPE_WEBCTRL;
        else if (filename.toLowerCase().endsWith(".sym"))
            fileType = FILETYPE_WEBCTRL;
        else
            throw new XeikonException("input file must end in .eik, .eiw, or .sym");

        try
        {
            // The actual reading and parsing is done by the stream overload.
            FileInputStream inputStream = new FileInputStream(filename);
            Document result = loadBinary(inputStream);
            inputStream.close();
            return result;
        }
        catch (IOException e)
        {
            throw new XeikonException("error reading input file \"" + filename + "\":"+e.getMessage());
        }
    }

    public Document loadBinary(InputStream inStream) throws XeikonException
    {
        // Warnings are cleared and the debug stream re-attached. The buffer then loads the entire
        // stream before any parsing, and every later read works on that in-memory copy.
        warnings.clear();
        buffer.assignDebugStream(debugStream);
        try
        {
            buffer.load(inStream);
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("error reading input stream "+e.getMessage());
        }

        // The order below follows the file layout: header, optional file info, objects. Warnings
        // raised while parsing are added last, as a Warnings element.
        Document document = new Document();
        Element root= new Element("Xeikon");
        document.setRootElement(root);

        loadFileHeader(root, buffer);
        loadFileInfo(root, buffer);
        loadObjects(root, buffer);
        saveWarningsToDom(root, warnings);
        return document;
    }

    /**
     * Parses only the header and the optional file-info block. Objects are left unread and no
     * Warnings element is added.
     */
    public Document loadFileInfo(InputStream inStream) throws XeikonException
    {
        warnings.clear();
        buffer.assignDebugStream(debugStream);
        try
        {
            buffer.load(inStream);
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("error reading input stream "+e.getMessage());
        }

        Document document = new Document();
        Element root= new Element("Xeikon");
        document.setRootElement(root);

        loadFileHeader(root, buffer);
        loadFileInfo(root, buffer);
        return document;
    }

    public void saveBinary(Document document, String filename) throws XeikonException, LegacyBufferException
    {
        // Only .eik and .eiw are accepted for output; a .sym name is readable by loadBinary but
        // rejected here.
        if (filename.toLowerCase().endsWith(".eik"))
            fileType = FILETYPE_INTEROP;
        else if (filename.toLowerCase().endsWith(".eiw"))
            fileType = FILETYPE_WEBCTRL;
        else
            throw new XeikonException("output file must end in .eik or .eiw");

        try
        {
            // The stream overload fills the buffer and writes it out.
            FileOutputStream outputStream = new FileOutputStream(filename);
            saveBinary(document, outputStream);
            outputStream.close();
        }
        catch (IOException e)
        {
            throw new XeikonException("error writing output file \"" + filename + "\":" +e.getMessage());
        }

    }

    public void saveBinary(Document document, OutputStream outStream) throws XeikonException, LegacyBufferException
    {
        // Warnings and the buffer are cleared, and autogrow is turned on so that writes past the
        // current end extend the buffer instead of failing.
        warnings.clear();
        buffer.clear();
        buffer.setAutogrow(true);

        // The root element's name is not checked; only its FileHeader, FileInfo and Objects
        // children are used.
        Element root = document.getRootElement();

        try
        {
            // Order matters here. saveFileHeader peeks at index 3 of what it just wrote, so the
            // header must be the first bytes of the freshly cleared buffer.
            saveFileHeader(root, buffer);
            saveFileInfo(root, buffer);
            saveObjects(root, buffer);
        }
        catch (JDOMException e)
        {
            throw new XeikonException("error saving objects: " + e.getMessage());
        }

        // Warnings raised while saving objects are written after them as extra CFTEXT objects, so
        // they show up inside the converted drawing.
        saveWarningsToBinary(warnings, buffer);

        try
        {
            // Nothing reaches the output stream until the whole buffer is complete.
            buffer.save(outStream);
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("error writing stream" + e.getMessage());
        }
    }


    /**
     * helpers
     */


    private void assignDebugStream(PrintStream debugStream)
    {
        // Both the converter and its buffer print debug output to the same stream; null turns it
        // off.
        this.debugStream = debugStream;
        buffer.assignDebugStream(debugStream);
    }

    private void emitWarning(String message)
    {
        // Each warning is stored and also printed at once on standard output.
        warnings.add(message);
        System.out.println("warning: "+message);
    }

    private void debug(String s)
    {
        // Prints without a newline; callers add their own separators.
        if (debugStream != null)
            debugStream.print(s);
    }

    /**
     * method run tests on all files in the input directory
     *
     * @param inputDirName input directory name
     * @param outputDirName output directory name
     * @throws XeikonException on error
     */
    private static void doSelfTestDir(String inputDirName, String outputDirName, boolean keepFiles, boolean wantsDebug) throws XeikonException
    {
        // Runs doSelfTestFile on each .eik and .eiw file directly inside inputDirName. It reports
        // overall success only if every file passed; .sym files are not tested.
        boolean success = true;

        File inputDir = new File(inputDirName);
        if (!inputDir.isDirectory())
            throw new XeikonException(inputDirName + " is not a directory");

        // These are file names only, not paths; doSelfTestFile joins each one with the directory
        // again.
        String[] fileNames = inputDir.list();
        for (int i = 0; i < fileNames.length; i++)
        {
            if (fileNames[i].toLowerCase().endsWith(".eiw")
                || fileNames[i].toLowerCase().endsWith(".eik"))
            {
                // A failing file does not stop the loop, so every file gets its own report.
                if (!doSelfTestFile(inputDirName, outputDirName, fileNames[i], keepFiles, wantsDebug))
                    success = false;
            }
        }
        if (wantsDebug)
            System.out.println("******");

        if (success)
            System.out.println("All Passed.");
        else
            System.out.println("There were Failures.");
    }


    /**
     * round trip test for a single binary file
     *
     * in short:
     * 1) convert inputdir/file to outputdir/_pass1_file.xml
     * 2) convert outputdir/_pass1_file.xml to outputdir/_pass2_file (binary)
     * 3) convert outputdir/_pass2_file to outputdir/_pass2_file.xml
     * 4) compare the two binaries and the two xml files
     *
     * @return true if both comparisons succeeded
     * @throws XeikonException
     */
    private static boolean doSelfTestFile(String inputDirName, String outputDirName, String fileName, boolean keepFiles, boolean wantsDebug) throws XeikonException
    {
        // The round trip uses three fresh Xeikon instances, so no fileType, warnings or buffer
        // state carry over from one pass to the next.
        boolean success = true;

        System.out.println("Self test with "+fileName+" in " +inputDirName+ " to " +outputDirName+(keepFiles?" (keep)":" (no keep)") );

        File inputDir = new File(inputDirName);
        File outputDir = new File(outputDirName);

        if (!inputDir.isDirectory())
            throw new XeikonException(inputDirName + " is not a directory");

        // A missing output directory is created, but an existing plain file with that name is an
        // error.
        if (outputDir.exists() && !outputDir.isDirectory())
            throw new XeikonException(outputDirName + " is not a directory");
        else if (!outputDir.exists())
            outputDir.mkdirs();


        //break into component strings (preparing file names)
        int dotIndex = fileName.lastIndexOf(".");
        // The last dot separates the extension: "a.b.eiw" gives base "a.b" and ext ".eiw". The
        // extension is reused for the pass-2 binary so that saveBinary picks the same file type.
        if (dotIndex == -1)
            throw new XeikonException("input file missing extension: must be either *.eik or *.eiw");

        String ext = fileName.substring(dotIndex);
        String base = fileName.substring(0, dotIndex);

        String originalBinary = inputDir+ File.separator + base + ext;
        // Intermediate files go in outputDir. For base "plant" and ext ".eiw" they are
        // _pass1_plant.xml, _pass2_plant.eiw and _pass2_plant.xml.
        String pass1XML = outputDir + File.separator + "_pass1_" + base + ".xml";
        String pass2Binary = outputDir + File.separator + "_pass2_" + base + ext;
        String pass2XML = outputDir + File.separator + "_pass2_" + base + ".xml";

        // Leftovers from an earlier run are removed first, so a pass that fails cannot be mistaken
        // for fresh output.
        new File(pass1XML).delete();
        new File(pass2Binary).delete();
        new File(pass2XML).delete();

        try
        {
            //binary --> xml
            if (wantsDebug)
                System.out.println("\n********** Convert \"" + originalBinary + "\" to \"" + pass1XML + "\"\n");

            Xeikon worker = new Xeikon();
            if (wantsDebug)
                worker.assignDebugStream(System.out);

            // A debug map attached for the first read records a field name per byte index.
            // Detaching it with null returns that map, which compareFiles uses to label differing
            // bytes.
            worker.buffer.assignDebugMap(new HashMap());
            worker.convertBinaryToXML(originalBinary, pass1XML);
            Map originalDebugMap = worker.buffer.assignDebugMap(null);

            //xml --> binary
            if (wantsDebug)
                System.out.println("\n********** Convert \"" + pass1XML + "\" to \"" + pass2Binary + "\"\n");

            worker = new Xeikon();
            if (wantsDebug)
                worker.assignDebugStream(System.out);

            // The second pass fills untouched bytes with 0xff. compareFiles skips bytes that are
            // 0xff in the rebuilt file, so bytes the converter never writes do not count as
            // differences.
            worker.buffer.setFillByte(0xff);
            worker.convertXMLToBinary(pass1XML, pass2Binary);

            //binary --> xml
            if (wantsDebug)
                System.out.println("\n********** Convert \"" + pass2Binary + "\" to \"" + pass2XML + "\"\n");

            worker = new Xeikon();
            if (wantsDebug)
                worker.assignDebugStream(System.out);

            // Converting the rebuilt binary back to XML lets the two XML files be compared as
            // well.
            worker.convertBinaryToXML(pass2Binary, pass2XML);

            if (wantsDebug)
                System.out.println("\n********** Done with test conversions.\n");

            //compare generated binary and xml
            if (compareFiles(originalBinary, pass2Binary, originalDebugMap, wantsDebug))
                System.out.println("Binaries files compare OK");
            else
            {
                success = false;
                System.out.println("Binaries file differ.");
            }

            if (compareFiles(pass1XML, pass2XML, null, wantsDebug))
                System.out.println("XML files compare OK");
            else
            {
                success = false;
                System.out.println("XML files differ");
            }
        }
        finally
        {
            // Runs on success and on exception alike: the intermediates are removed unless --keep
            // was given.
            if (!keepFiles)
            {
                //remove created files unless asked to keep them
                new File(pass1XML).delete();
                new File(pass2Binary).delete();
                new File(pass2XML).delete();
            }
        }

        System.out.println();
        return success;
    }

    private static boolean compareFiles(String originalFileName, String reconstructedFileName, Map debugMap, boolean wantsDebug) throws XeikonException
    {
        boolean success = true;
        FileInputStream originalStream = null;
        FileInputStream reconstructedStream = null;
        int errorCount = 0;

        try
        {
            File originalFile = new File(originalFileName);
            File reconstructedFile = new File(reconstructedFileName);

            originalStream = new FileInputStream(originalFile);
            reconstructedStream = new FileInputStream(reconstructedFile);

            // Only the common prefix is compared byte by byte; a length difference is checked
            // separately afterwards and also fails. For example, files of 100 and 96 bytes compare
            // 96 bytes and then fail on length.
            int length = Math.min((int)originalFile.length(), (int)reconstructedFile.length());
            byte[] originalBytes = new byte[length];
            byte[] reconstructedBytes = new byte[length];

            // Each file is read with one read call into an array sized to the common length.
            originalStream.read(originalBytes);
            reconstructedStream.read(reconstructedBytes);

            for (int i = 0; i < length; i++)
            {
                // A byte counts as different only when it differs and the rebuilt byte is not
                // 0xff. Original 0x12 against rebuilt 0xff passes; original 0xff against rebuilt
                // 0x12 fails.
                if ((originalBytes[i]&0xff) != (reconstructedBytes[i]&0xff)
                        && (reconstructedBytes[i]&0xff) != 0xff) //0xff bytes in the reconstructed file are fill bytes and are not compared
                {
                    errorCount++;
                    success = false;

                    // The file names are printed once, on the first difference, whether or not
                    // debug is on.
                    if (errorCount == 1)
                        System.out.println("files " + originalFileName + " and "+ reconstructedFileName +" differ");

                    if (wantsDebug)
                    {
                        // In debug mode at most 49 differences are listed, with index, hex values
                        // and, if a debug map exists, the field name stored for that index. The
                        // 50th difference ends the loop. Without debug the loop runs to the end.
                        if (errorCount < 50)
                        {
                            if (debugMap != null)
                                System.out.print("field \"" + debugMap.get(new Integer(i)) + "\" at ");

                            System.out.println("index "+i +"(0x"+Integer.toHexString(i)+"): 0x"+Integer.toHexString(originalBytes[i]&0xff) + " != 0x" + Integer.toHexString(reconstructedBytes[i]&0xff));
                        }
                        else
                        {
                            System.out.println("too many differences");
                            break;

                        }
                    }

                }
            }
            // Checked after the loop, so it applies even when the debug listing broke off early.
            if (originalFile.length() != reconstructedFile.length())
            {
                success = false;
                System.out.println("files are different length: "+originalFileName + "="+originalFile.length() + ", " + reconstructedFileName + "=" + reconstructedFile.length());
            }
        }
        catch (IOException e)
        {
            throw new XeikonException("problem reading file: " + e.getMessage());
        }
        finally
        {
            // Both streams are closed whether reading succeeded or not. A close failure thrown
            // here replaces any exception already in flight.
            try
            {
                if (originalStream != null)
                    originalStream.close();
                if (reconstructedStream != null)
                    reconstructedStream.close();
            }
            catch (IOException e)
            {
                throw new XeikonException("problem closing file: " + e.getMessage());
            }

        }

        return success;
    }

    /**
     * saves warnings list to dom
     * @param parent parent element to save to
     * @param warnings list of strings
     */
    private static void saveWarningsToDom( Element parent, List warnings )
    {
        // An empty list adds nothing, so a conversion without warnings has no Warnings element.
        // Otherwise each message becomes a Warning child, in list order.
        if ( warnings.size() == 0 )
            return;

        Element warningsElement = new Element( "Warnings" );
        for (int i = 0; i < warnings.size(); i++)
            warningsElement.addContent( new Element( "Warning" ).addContent( (String)warnings.get( i ) ) );

        parent.addContent( warningsElement );
    }


    private void saveWarningsToBinary(List warnings, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Each warning becomes a whole object framed like those from saveObjects: a placeholder
        // size word, the PIC_CFTEXT number and a CFTEXT body. They stack down the page at y = 20,
        // 40, 60 for warnings 0, 1, 2.
        for (int i = 0; i < warnings.size(); i++)
        {
            int indexOfSize = buffer.getIndex();
            buffer.writeSkip("objsize", 2);
            buffer.writeUnsigned16("picNo", PIC_CFTEXT);
            createObjectCFTEXT(buffer, 0, 20+(i*20), "Conversion warning: "+(String)warnings.get(i), 39, 57, 20);
            // The stored size leaves out the size word itself. If the size word is at index 500
            // and the object ends at 620, then 618 is stored at 500.
            buffer.pokeUnsigned16(indexOfSize, buffer.getIndex()-indexOfSize-2);
        }

    }


    /**
     * code for loading and saving file-level structures
     */


    private void loadFileHeader(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException
    {


        // Header layout: one cookie byte, then 16-bit FileVersion and FileFlags. Only the low 8
        // bits of each 16-bit value are checked.
        Element fileheader = new Element("FileHeader");
        parent.addContent(fileheader);

        try
        {
            //read cookie
            if (buffer.readByte("FileCookie") != 0x55)
                throw new XeikonException("Unsupported input file format (first byte is not 0x55)");

            //read version
            int fileVersion = buffer.readUnsigned16(fileheader, "FileVersion") & 0xff;
            // The masked version must be 1; a stored value of 0x0101 also passes, since 0x0101 &
            // 0xff = 1.
            if (fileVersion != 1)
                throw new XeikonException("Unsupported input file format (version=0x"+ Integer.toHexString(fileVersion) + ")");


            //based on fileFlags, validates file type
            int fileFlagsLow = buffer.readUnsigned16(fileheader, "FileFlags") & 0xff;

            // With an unknown type the flags choose one. With a type already set from the
            // extension they must match it, so a .eik file whose low flag byte is 2 is rejected.
            switch (fileType)
            {
                case FILETYPE_UNKNOWN:
                    //from unknown, derive type from the flags
                    if (fileFlagsLow == 0 || fileFlagsLow == 1)
                    {
                        fileType = FILETYPE_INTEROP;
                    }
                    else if (fileFlagsLow == 2)
                    {
                        fileType = FILETYPE_WEBCTRL;
                    }
                    else
                        throw new XeikonException("unsupported file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                case FILETYPE_INTEROP:
                    //confirm type (lowFlags == 0 or lowFlags == 1)
                    if (fileFlagsLow != 0 && fileFlagsLow != 1)
                        throw new XeikonException("unsupported InterOp file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                case FILETYPE_WEBCTRL:
                    //confirm type (lowFlags == 2)
                    if (fileFlagsLow != 2)
                        throw new XeikonException("unsupported WebCTRL file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                default:
                    throw new XeikonException("internal error: fileType is not set correctly");
            }
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("Can't read file header:"+e.getMessage());
        }
    }

    private void saveFileHeader(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException, XeikonException
    {
        // With no FileHeader element the flags come from fileType: 1 for INTEROP, and 2 for
        // anything else, FILETYPE_UNKNOWN included.
        Element fileheader = parent.getChild("FileHeader");
        if (fileheader == null)
        {
            buffer.writeByte("FileCookie", 0x55);
            buffer.writeUnsigned16("FileVersion", 1);
            buffer.writeUnsigned16("FileFlags", fileType == FILETYPE_INTEROP ?1:2);
        }
        else
        {


            // With a FileHeader element, a missing FileVersion is written as 1 and missing
            // FileFlags as 2. The flags actually written are then checked against fileType.
            buffer.writeByte("FileCookie", 0x55);
            buffer.writeOptionalUnsigned16(fileheader, "FileVersion", 1);
            buffer.writeOptionalUnsigned16(fileheader, "FileFlags", 2 );

            //based on fileFlags, validates file type
            int fileFlagsLow = buffer.peekUnsigned16(3) & 0xff;

            switch (fileType)
            {
                case FILETYPE_UNKNOWN:
                    //from unknown, derive type from the flags
                    if (fileFlagsLow == 0 || fileFlagsLow == 1)
                    {
                        fileType = FILETYPE_INTEROP;
                    }
                    else if (fileFlagsLow == 2)
                    {
                        fileType = FILETYPE_WEBCTRL;
                    }
                    else
                        throw new XeikonException("unsupported file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                case FILETYPE_INTEROP:
                    //confirm type (lowFlags == 0 or lowFlags == 1)
                    if (fileFlagsLow != 0 && fileFlagsLow != 1)
                        throw new XeikonException("unsupported InterOp file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                case FILETYPE_WEBCTRL:
                    //confirm type (lowFlags == 2)
                    if (fileFlagsLow != 2)
                        throw new XeikonException("unsupported WebCTRL file format (flags=0x"+Integer.toHexString(fileFlagsLow)+")");
                    break;

                default:
                    throw new XeikonException("internal error: fileType is not set correctly");
            }
        }
    }

    private void loadFileInfo(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException
    {
        // The block is recognised only by peeking: its size word must be FILEINFO_SIZE and the
        // next word PIC_DESCRIPTION. Any other pair leaves the index untouched for loadObjects.
        try
        {
            //file info is optional. includes a fixed objsize (0x11a) and picno (0x16) that identify it.
            if (buffer.peekUnsigned16( buffer.getIndex()) == FILEINFO_SIZE && buffer.peekUnsigned16( buffer.getIndex()+2) == PIC_DESCRIPTION)
            {
                Element fileinfo = new Element( "FileInfo" );
                parent.addContent( fileinfo );

                // Both leading words are consumed here, so loadObjects never treats this block as
                // an object.
                buffer.readSkip( "objsize", 2 );
                buffer.readSkip( "picno", 2 );
                buffer.readByte( fileinfo, "FileVersion" );
                buffer.readByte( fileinfo, "FileCompatibility" );
                buffer.readString( fileinfo, "FileDescription", 256 );
                // Field order mirrors saveFileInfo exactly; a change on one side needs the same
                // change on the other.
                buffer.readOptionalUnsigned32(fileinfo, "FileSize",0L);
                buffer.readTimestamp( fileinfo, "FileCreationTime" );
                buffer.readTimestamp( fileinfo, "FileModificationTime" );
                buffer.readByte( fileinfo, "EikonVersionMajor" );
                buffer.readByte( fileinfo, "EikonVersionMinor" );
                buffer.readByte( fileinfo, "EikonVersionBuild" );
                // The seven spare bytes are skipped so that the index lands on the first object.
                buffer.readSkip( "spare", 7 );
            }
        }
        catch ( LegacyBufferException e )
        {
            throw new XeikonException( "Can't read file info:" + e.getMessage() );
        }
    }

    private void saveFileInfo(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // With no FileInfo element no block is written, which matches the optional detection in
        // loadFileInfo.
        Element fileinfo = parent.getChild( "FileInfo" );
        if (fileinfo == null)
            return;

        // The fixed FILEINFO_SIZE is written rather than a measured length, so the fields that
        // follow must add up to it after the size word.
        buffer.writeUnsigned16( FILEINFO_SIZE );
        buffer.writeUnsigned16( PIC_DESCRIPTION );
        buffer.writeOptionalByte( fileinfo, "FileVersion", 1 );
        buffer.writeOptionalByte( fileinfo, "FileCompatibility", 2 );
        buffer.writeOptionalString( fileinfo, "FileDescription", 256, "" );
        buffer.writeOptionalUnsigned32(fileinfo, "FileSize",0L);
        // Missing timestamps default to the current time, so the output can differ from one run to
        // the next.
        buffer.writeOptionalTimestamp(fileinfo, "FileCreationTime",new Date());
        buffer.writeOptionalTimestamp(fileinfo, "FileModificationTime", new Date());

        // The three version bytes default to 10, 0 and 0 when their elements are missing.
        int major = JDOMHelper.getOptionalIntChild(fileinfo,  "EikonVersionMajor", 10);
        int minor = JDOMHelper.getOptionalIntChild(fileinfo, "EikonVersionMinor", 0);
        int build = JDOMHelper.getOptionalIntChild( fileinfo, "EikonVersionBuild" ,0);

        buffer.writeByte( major );
        buffer.writeByte( minor );
        buffer.writeByte( build );
        buffer.writeSkip( "spare", 7);

    }



    /**
     * methods for loading / saving objects
     */

    private void loadObjects(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException
    {
        try
        {
            Element objects = new Element("Objects");


            //load each object until we're out of bytes
            while (buffer.isAvailable(2) )
            {
                // Objects are read until fewer than two bytes remain. Each one starts with a size
                // word covering the rest of the object.
                debug("\n{");

                int size = buffer.readUnsigned16("objsize");
                // The limit bounds reads to this object's span; ensureNoneAvailable is called
                // before the limit is lifted. For example, a size of 38 read at index 100 leaves
                // the index at 102 and sets the limit to 140.
                buffer.setLimit(buffer.getIndex() + size);
                loadObject(objects, buffer);
                buffer.ensureNoneAvailable();
                buffer.clearLimit();
                debug("} ");
            }

            // The Objects element is attached only after every object loaded.
            parent.addContent(objects);
        }
        catch (LegacyBufferException e)
        {
            throw new XeikonException("Can't load objects:"+e.getMessage());
        }

    }

    private void saveObjects(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException, JDOMException, LegacyBufferException
    {
            // Each child of the Objects element is written in document order, so an Objects child
            // under the root is required.
            ListIterator iter = parent.getChild("Objects").getChildren().listIterator();
            while (iter.hasNext())
            {
                debug("\n{");

                Element object = (Element)iter.next();
                // A two-byte placeholder is reserved and patched with the body length once
                // saveObject has written the body, giving the framing that loadObjects expects.
                int indexOfSize = buffer.getIndex();
                buffer.writeSkip("objsize", 2);
                saveObject(object, buffer);
                buffer.pokeUnsigned16(indexOfSize, buffer.getIndex()-indexOfSize-2);

                debug("}\n ");
            }
    }



    private void loadObject(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException, XeikonException
    {
        int picSize;
        String picName;

        // The first switch only resolves the element name and nominal size, the size being used
        // for debug output. LAYER is resolved here without consulting XeikonDefs, and the symbol
        // begin and end markers stop the load.
        int picNo = buffer.readUnsigned16("PicNo");
        switch (picNo)
        {
            case PIC_LAYER:
                picSize = LAYER_SIZE;
                picName = "LAYER";
                break;

            case PIC_BEGINSYMBOL:
                throw new XeikonException("unhandled object type: PIC_BEGINSYMBOL");

            case PIC_ENDSYMBOL:
                throw new XeikonException("unhandled object type: PIC_ENDSYMBOL");

            default:
                ObjectDef objectDef = XeikonDefs.findObjectDef(picNo);
                picSize = objectDef.size;
                picName = objectDef.name;
                break;
        }

        debug("picname=" + picName + " size=" + picSize + " ");
        Element picElement = new Element(picName);
        parent.addContent(picElement);

        // The second switch picks the reader for the body; types that share a struct layout share
        // a reader.
        switch (picNo)
        {
            case PIC_LINES: //same as PIC_FILLEDPOLY
            case PIC_FILLEDPOLY:
                loadObjectLINE(picElement, buffer);
                break;

            case PIC_BOX:
            case PIC_WINDOW:
            case PIC_FILLEDBOX:
            case PIC_SCORE:
            case PIC_LNIB:
            case PIC_RNIB:
            case PIC_PICT:
            case PIC_PANEL:
                loadObjectBOX(picElement, buffer);
                break;

            case PIC_CIRCLE:
            case PIC_ARC:
            case PIC_FILLEDCIRCLE:
            case PIC_FILLEDPIE:
                loadObjectCIRCLE(picElement, buffer);
                break;

            case PIC_POINTS:
                loadObjectPOINT(picElement, buffer);
                break;

            case PIC_VTEXT:
                loadObjectVTEXT(picElement, buffer);
                break;

            case PIC_INSTANCE:
                loadObjectSYMBOL(picElement, buffer);
                break;

            case PIC_TEXT:
                loadObjectTEXT(picElement, buffer);
                break;

            case PIC_BITMAP:
                loadObjectBITMAP(picElement, buffer);
                break;

            case PIC_CFTEXT:
                loadObjectCFTEXT(picElement, buffer);
                break;

            case PIC_CFVTEXT:
                loadObjectCFVTEXT(picElement, buffer);
                break;

            case GMB_ICON:
                loadObjectMBICON(picElement, buffer);
                break;

            case GMB_DIN:
            case GMB_AIN:
            case GMB_DOUT:
            case GMB_AOUT:
                loadObjectINOUT(picElement, buffer);
                break;

            case GMB_DWIRE:
            case GMB_AWIRE:
                loadObjectWIRE(picElement, buffer);
                break;

            case GMB_LABEL:
                loadObjectLABEL(picElement, buffer);
                break;

            case PIC_FILL:
            case PIC_SHADOWBOX:
            case PIC_FILLEDSHADOWBOX:
            case PIC_NUMERIC:
            case PIC_PCOTEXT:
            case PIC_RADIOBUTTON:
            case PIC_PUSHBUTTON:
            case PIC_TOGGLEBUTTON:
            case PIC_ENUM:
            case PIC_LIST:
            case PIC_DATE:
            case PIC_ENUMX:
            {
                // Unsupported types still have their flags, origin and extents read, so the error
                // can say where the object sits in the drawing.
                buffer.readByte(); //pflags

                int originx = buffer.readSigned16();
                int originy = buffer.readSigned16();

                int left = buffer.readSigned16();
                int top = buffer.readSigned16();
                int right = buffer.readSigned16();
                int bottom = buffer.readSigned16();

                throw new XeikonException("Object type "+picName+" at "+originx+","+originy+"(extents:left="+left+",right="+right+",top="+top+",bottom="+bottom+") is not supported.");
            }

            case  PIC_LAYER:
                loadLAYER( picElement, buffer );
                break;

            default:
                // A number that resolves through XeikonDefs but has no reader here fails the whole
                // load.
                throw new XeikonException("Unknown object type: " + picName);
        }
    }




    private void saveObject(Element object, DomAwareLegacyBuffer buffer) throws XeikonException, JDOMException, LegacyBufferException
    {
        int picNo;

        // The element name is the reverse of the one loadObject produced. "LAYER" is matched by
        // hand; other names go through XeikonDefs.
        String elementName = object.getName();

        //map name to object type
        if (elementName.equals("LAYER"))
            picNo = PIC_LAYER;
        else
            picNo = XeikonDefs.findObjectDef(elementName).number;

        //write object type number (the size is filled in by saveObjects)
        buffer.writeUnsigned16("picNo", picNo);

        // Dispatch mirrors loadObject, so each body is written in the layout it was read in.
        switch (picNo)
        {
            case PIC_LINES:
            case PIC_FILLEDPOLY:
                saveObjectLINE(object, buffer);
                break;

            case PIC_BOX:
            case PIC_WINDOW:
            case PIC_FILLEDBOX:
            case PIC_SCORE:
            case PIC_LNIB:
            case PIC_RNIB:
            case PIC_PICT:
            case PIC_PANEL:
                saveObjectBOX(object, buffer);
                break;

            case PIC_CIRCLE:
            case PIC_ARC:
            case PIC_FILLEDCIRCLE:
            case PIC_FILLEDPIE:
                saveObjectCIRCLE(object, buffer);
                break;

            case PIC_POINTS:
                saveObjectPOINT(object, buffer);
                break;

            case PIC_VTEXT:
                saveObjectVTEXT(object, buffer);
                break;

            // loadObject refuses these types as well, so they never come out of a binary-to-XML
            // pass.
            case PIC_FILL:
            case PIC_SHADOWBOX:
            case PIC_FILLEDSHADOWBOX:
                throw new XeikonException("unprocessed object type: "+elementName);

            case PIC_INSTANCE:
                saveObjectSYMBOL(object, buffer);
                break;

            case PIC_TEXT:
                saveObjectTEXT(object, buffer);
                break;

            case PIC_BITMAP:
                saveObjectBITMAP(object, buffer);
                break;

            case PIC_LAYER:
                saveLAYER( object, buffer );
                break;

            case PIC_CFVTEXT:
                saveObjectCFVTEXT(object, buffer);
                break;

            case PIC_CFTEXT:
                saveObjectCFTEXT(object, buffer);
                break;

            case GMB_ICON:
                saveObjectMBICON(object, buffer );
                break;

            case GMB_DIN:
            case GMB_AIN:
            case GMB_DOUT:
            case GMB_AOUT:
                saveObjectINOUT(object, buffer);
                break;

            case GMB_DWIRE:
            case GMB_AWIRE:
                saveObjectWIRE(object, buffer);
                break;

            case GMB_LABEL:
                saveObjectLABEL(object, buffer);
                break;

            case PIC_NUMERIC:
            case PIC_PCOTEXT:
            case PIC_RADIOBUTTON:
            case PIC_PUSHBUTTON:
            case PIC_TOGGLEBUTTON:
            case PIC_ENUM:
            case PIC_LIST:
            case PIC_DATE:
            case PIC_ENUMX:
                throw new XeikonException("What would PCO's be doing in a GFB?  "+elementName+" is not supported.");
        }
    }






    /**
     * object specific (unique to a single object, or family of closely related objects) load/save methods
     */

    private void loadObjectMBICON(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException, LegacyBufferException
    {
        // Index just after the picNo. Keyword offsets below 41 are resolved relative to it, minus
        // 7.
        int microblockBaseIndex = buffer.getIndex();


        loadStructDPOMBICON(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        // The symbol name, together with fileType, selects the MicroblockDef, so a missing name is
        // fatal.
        String symbolName = buffer.readBString(parent, "SymbolName");
        if (symbolName == null)
            throw new XeikonException("missing symbolname on MBICON?");

        MicroblockDef mbDef = XeikonDefs.findMbDef(fileType, symbolName);

        Element keywordsParent = new Element("Keywords");
        parent.addContent(keywordsParent);

        // mbSize covers DPOMBICON plus the keyword block; an mbSize of 50 means 16 keyword bytes
        // after the two strings. When the sizes are equal no keywords are read, but an empty
        // Keywords element is still added.
        int mbSize = mbDef.size;
        if  ( mbSize < DPOMBICON_SIZE )
        {
            throw new XeikonException("Computed mbSize is less than DPOMBICON_SIZE");
        }
        else if (mbSize > DPOMBICON_SIZE)
        {
            // The block is skipped first and then read by absolute index through peeks. PTEXT
            // keywords are read sequentially with readBString, so their strings must follow the
            // block in keyword-definition order.
            int keywordBaseIndex = buffer.getIndex();
            buffer.readSkip("keywordBlock", mbSize-DPOMBICON_SIZE);
            loadKeywords(keywordsParent, mbDef, buffer, microblockBaseIndex, keywordBaseIndex, symbolName);
        }
    }

    private void saveObjectMBICON(Element parent, DomAwareLegacyBuffer buffer) throws XeikonException, JDOMException, LegacyBufferException
    {
        // Mirror of loadObjectMBICON: the fixed part, ColorText, the symbol name, then the keyword
        // block prefilled with defaults and patched by saveKeywords.
        int microblockBaseIndex = buffer.getIndex();

        saveStructDPOMBICON(parent, buffer);
        // ColorText is written as null whatever the XML holds.
        buffer.writeBString("ColorText", null);

        String symbolName = JDOMHelper.getRequiredStringChild(parent, "SymbolName");
        buffer.writeBString(symbolName);

        //the symbol name selects the microblock definition
        MicroblockDef mbDef = XeikonDefs.findMbDef(fileType, symbolName);

        int mbSize = mbDef.size;
        int keywordBaseIndex = buffer.getIndex();


        // writeBytes is given start DPOMBICON_SIZE + 7 = 41, the same offset that saveKeyword maps
        // to keywordBaseIndex. The length is mbSize - DPOMBICON_SIZE, so 16 bytes for an mbSize of
        // 50.
        byte[] defaultValues = mbDef.getDefaultValues();
        
        //when filling with 0xff, write 0xff instead of the defaults so unset bytes are skipped by the self test compare
        if (buffer.getFillByte() == 0xff)
        {
            byte[] bogusValues = new byte[defaultValues.length];
            Arrays.fill(bogusValues, (byte)0xff);
            defaultValues = bogusValues;
        }
        
        buffer.writeBytes(defaultValues, DPOMBICON_SIZE+7, mbSize-DPOMBICON_SIZE);
        // Without a Keywords element the defaults, or the 0xff fill bytes, stay as written.
        Element keywords = parent.getChild("Keywords");
        if (keywords != null)
            saveKeywords(symbolName, keywords, mbDef, buffer, microblockBaseIndex, keywordBaseIndex);

    }

    private void loadKeywords(Element parent, MicroblockDef mbdef, DomAwareLegacyBuffer buffer, int microblockBaseIndex, int keywordBaseIndex, String symbolNameForDebugPurposes)
    {
        // Keywords are loaded in definition order, which also fixes the order in which PTEXT
        // strings are read from the stream. Any exception is rethrown unchecked with the symbol
        // and keyword names added, so it bypasses the XeikonException handling in the callers.
        ListIterator keywordDefIter = mbdef.keywordDefs.listIterator();
        while (keywordDefIter.hasNext())
        {
            KeywordDef keywordDef = (KeywordDef)keywordDefIter.next();
            try
            {
                loadKeyword(parent, keywordDef, buffer, microblockBaseIndex, keywordBaseIndex);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Exception caught at symbol: "+symbolNameForDebugPurposes+" keyword: "+keywordDef.name+"\nCause: "+e.getMessage(), e);
            }

        }

    }

    private void saveKeywords(String symbolName, Element parent, MicroblockDef mbdef, DomAwareLegacyBuffer buffer, int microblockBaseIndex, int keywordBaseIndex) throws LegacyBufferException
    {
        // Every keyword definition needs a child whose name attribute matches, or an unchecked
        // exception ends the save. A child marked absent="true" is skipped, keeping its default
        // bytes and, for PTEXT, writing no string; one marked null="true" passes a null value.
        ListIterator keywordDefIter = mbdef.keywordDefs.listIterator();
        while (keywordDefIter.hasNext())
        {
            KeywordDef keywordDef = (KeywordDef)keywordDefIter.next();

            //find the child of the xmlfield which matches this keyword definition
            Element valueElement = JDOMHelper.getChildByAttribute(parent, "name", keywordDef.name);
            if (valueElement == null)
                throw new RuntimeException(symbolName + " has and unknown keyword definition '" + keywordDef.name+"'");

            if (valueElement.getAttributeValue("absent")!=null && valueElement.getAttributeValue("absent").equals("true"))
                continue;

            else if (valueElement.getAttributeValue("null")!=null && valueElement.getAttributeValue("null").equals("true"))
                valueElement = null;


            String value = valueElement==null?null:valueElement.getText();
            try
            {
                // Only NumberFormatException is turned into a warning, and the default bytes
                // written by saveObjectMBICON stay at that offset. For example, an INT keyword
                // with text "12a" gives a warning and keeps its default.
                saveKeyword(keywordDef, buffer, microblockBaseIndex, keywordBaseIndex, value);
            }
            catch (NumberFormatException e)
            {
                //report failed number parsing; the default value stays in place
                emitWarning("Keyword "+keywordDef.name+" of "+JDOMHelper.pathToString(parent)+" has bad value of \""+value+"\". Default value was used instead.");
            }

        }

    }


    private void loadKeyword(Element parent, KeywordDef keywordDef, DomAwareLegacyBuffer buffer, int microblockBaseIndex, int keywordBaseIndex)
    {
        int type = keywordDef.type;
        int offset = keywordDef.offset;
        int size = keywordDef.size;
        String name = keywordDef.name;

        // Maps a definition offset to a buffer index. Offsets of 41 and up count from the keyword
        // block, so offset 45 reads keywordBaseIndex + 4; lower ones count from the microblock
        // start, so offset 10 reads microblockBaseIndex + 3.
        int index;
        if (offset >= 41)
            index = keywordBaseIndex + offset - 41; //offsets from 41 on lie in the keyword block
        else
            index = microblockBaseIndex + offset - 7; //lower offsets lie in the microblock header

        // The element name comes from the keyword type; the name attribute is what saveKeywords
        // later matches on.
        Element result = new Element(keywordDef.getTypeName());
        result.setAttribute("name", name);

        debug("loadkey("+name+",type="+type+",offs="+offset+",idx="+index+",sz="+size+":");
        switch (type)
        {
            // Values are peeked at fixed indices, so reading them does not move the buffer index.
            // INT is read as a signed 16-bit value.
            case  KWT_INT    :
                result.addContent(Integer.toString(buffer.peekSigned16(index)));
                break;

            // BYTE and ENUM both become the peeked byte written in decimal.
            case  KWT_BYTE   :
                result.addContent(Integer.toString(buffer.peekByte(index)));
                break;

            case  KWT_FLOAT  :
                float floatValue = buffer.peekFloat(index);
                String floatString = floatNumberFormat.format(floatValue);

                result.addContent(floatString);
                break;

            case  KWT_TEXT   :
 {
     String textValue = buffer.peekString(index, size);
     result.addContent(textValue);
     break;
 }

            // PTEXT is not read at the computed index but from the current position, which it
            // advances. If the read fails the element is marked absent and, because bstring stays
            // null, null as well; a null string from a successful read is marked null only.
            case  KWT_PTEXT  :
                String bstring = null;
                try
                {
                    bstring = buffer.readBString();
                }
                catch (LegacyBufferException e)
                {
                    result.setAttribute("absent", "true");
                }

                if (bstring == null)
                    result.setAttribute("null", "true");
                else
                {
                    // Control characters other than tab, CR and LF are dropped before the text
                    // goes into the XML.
                    bstring = removeIllegalCharacters(bstring);
                    result.addContent(bstring);
                }

                break;

            case  KWT_ENUM   :
                result.addContent(Integer.toString(buffer.peekByte(index)));
                break;

                
            // Literal 11 is the packed-bit type: size is passed to peekBit along with the byte
            // index. Definitions marked invert store the opposite of the value shown.
            case  11   : //packed bit field
                boolean state = buffer.peekBit(index, size);

                //some bit fields are stored inverted
                if (keywordDef.invert)
                    state = !state;

                result.addContent(Boolean.toString(state));
                break;

            default:
                // An unknown type adds no element, only a warning.
                emitWarning("unknown keyword type: " + type);
                result = null;
                break;
        }

        if (result != null)
        {
            parent.addContent(result);
            debug(result.getText()+") ");
        }
        else
            debug("null) ");

    }


    /**
     * filters out illegal characters (e.g. text with a 0x15 (nack) characeter in it)
     * @param domText text string from DOM, may have illegal characters
     * @return sting with only legal characters in it
     */
    private String removeIllegalCharacters(String domText)
    {
        StringBuffer buffer = new StringBuffer(domText);
        // The index advances only when a character is kept, because deleting one shifts the next
        // character into the same slot. Two adjacent control characters are both removed, so "a",
        // two 0x15 characters and "b" become "ab".
        int index = 0;
        while (index < buffer.length())
        {
            char character = buffer.charAt(index);
            if (!isLegalCharacter(character))
                buffer.deleteCharAt(index);
            else
                index++;
        }
        return buffer.toString();
    }


    /**
     * returns true if input character is a legal character (printable or tab, newline, etc), false otherwise
     * @param character character
     * @return true or false
     */
    private boolean isLegalCharacter(char character)
    {
        // Tab, CR and LF are kept although they are ISO control characters. Every other character
        // in U+0000 to U+001F and U+007F to U+009F is rejected.
        if (character == '\n' || character == '\r' || character == '\t')
            return true;

        return !Character.isISOControl(character);
    }


    private void saveKeyword(KeywordDef keywordDef, DomAwareLegacyBuffer buffer, int microblockBaseIndex, int keywordBaseIndex, String value) throws LegacyBufferException
    {
        int type = keywordDef.type;
        int offset = keywordDef.offset;
        int size = keywordDef.size;
        String name = keywordDef.name;



        // Same offset mapping as in loadKeyword; the two must change together.
        int index;
        if (offset >= 41)
            index = keywordBaseIndex + offset - 41; //offsets from 41 on lie in the keyword block
        else
            index = microblockBaseIndex + offset - 7; //lower offsets lie in the microblock header


        debug("savekey("+name+",type="+type+",offs="+offset+",idx="+index+",sz="+size+":");

        switch (type)
        {
            // A null value leaves whatever the block already holds, either the defaults or the
            // 0xff fill. Integer.parseInt accepts only plain decimal text, so "1.0" for an INT
            // throws NumberFormatException, which saveKeywords turns into a warning.
            case  KWT_INT    :
                if (value != null)
                    buffer.pokeSigned16(index, Integer.parseInt(value));
                break;

            case  KWT_BYTE   :
                if (value != null)
                    buffer.pokeByte(index, Integer.parseInt(value));
                break;

            case  KWT_FLOAT  :
                if (value != null)
                    buffer.pokeFloat(index, Float.parseFloat(value));
                break;

            case  KWT_TEXT   :
                if (value != null)
                    buffer.pokeString(index, value, size);
                break;

            // PTEXT writes all-ones into its 4-byte slot and appends the string at the current end
            // of the object, after the keyword block. A null value is passed on to
            // writeKeywordBString unchanged.
            case  KWT_PTEXT  :
                buffer.pokeUnsigned32(index, 0xffffffffL);
                buffer.writeKeywordBString(value);
                break;

            case  KWT_ENUM   :
                if (value != null)
                    buffer.pokeByte(index, Integer.parseInt(value));
                break;

            // A bit byte still holding 0xff fill is zeroed before the bit is set, so bits not
            // named in the XML read back as false rather than as fill.
            case  11   : //packed bit field
                //a byte still holding the 0xff fill starts out cleared before its bits are set
                if (buffer.getFillByte() == 0xff && buffer.peekByte(index) == 0xff)
                    buffer.pokeByte(index, 0);


                if (value != null)
                {
                    // Only the exact text "true" sets the state; "TRUE" or "1" count as false
                    // before any inversion.
                    boolean state = value.equals("true");

                    if (keywordDef.invert)
                        state = !state;

                    buffer.pokeBit(index, size, state);
                }
                break;

            default:
                emitWarning("unknown keyword type: " + type);
                break;
        }
        debug(") ");

    }

    private void loadLAYER( Element parent, DomAwareLegacyBuffer buffer ) throws LegacyBufferException
    {
        //size and object type are read in loadObjects / loadObject
        buffer.readUnsigned16( parent, "LayerId" );
        // The layer body is an id, flags and an 8-byte name, which adds up to LAYER_SIZE: 2 + 2 +
        // 8 = 12 bytes.
        buffer.readUnsigned16( parent, "LayerFlags" );
        buffer.readString( parent, "LayerName", 8 );
    }

    private void saveLAYER( Element parent, DomAwareLegacyBuffer buffer ) throws JDOMException, LegacyBufferException
    {
        //picSize and picNo are written by saveObjects / saveObject
        buffer.writeRequiredUnsigned16( parent, "LayerId" );
        // LayerId is required. A missing LayerName defaults to "L" followed by the id, so LayerId
        // 3 gives "L3".
        buffer.writeOptionalUnsigned16( parent, "LayerFlags", 0 );
        buffer.writeOptionalString( parent, "LayerName", 8, "L"+JDOMHelper.getRequiredIntChild( parent, "LayerId" ) );
    }

    private void loadObjectPOINT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Points and the GMB IN/OUT objects share this layout: DPOHEAD with a foreground default
        // of 87, followed by an optional ColorText string.
        loadStructDPOHEAD(parent, buffer, 87); //default foreground value of 87
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectPOINT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 87);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }


    private void loadObjectLINE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Lines and filled polygons use DPOLINE, which allows up to 15 endpoints, followed by
        // ColorText.
        loadStructDPOLINE(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectLINE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOLINE(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }

    private void loadObjectWIRE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Wires are lines plus a DirFlags word, then ColorText.
        loadStructDPOWIRE(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectWIRE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOWIRE(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }

    private void loadObjectBOX(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOBOX(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectBOX(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOBOX(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }

    private void loadObjectBITMAP(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Bitmaps reuse the box layout, with a FileName string where other objects have ColorText.
        loadStructDPOBOX(parent, buffer);
        buffer.readOptionalBString(parent, "FileName");
    }

    private void saveObjectBITMAP(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOBOX(parent, buffer);
        buffer.writeOptionalBString(parent, "FileName", null);
    }

    private void loadObjectCIRCLE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOCIRCLE(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectCIRCLE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOCIRCLE(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }


    private void loadObjectLABEL(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOLABEL(parent, buffer);
        // The label's ColorText is read but not stored in the XML; saveObjectLABEL writes it back
        // as null.
        buffer.readBString("ColorText");
    }

    private void saveObjectLABEL(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOLABEL(parent, buffer);
        buffer.writeBString("ColorText", null); //required
    }

    private void loadObjectSYMBOL(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOSYMBOL(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        // SymbolName is read as a required string, and saveObjectSYMBOL also requires it in the
        // XML.
        buffer.readBString(parent, "SymbolName");
    }

    private void saveObjectSYMBOL(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOSYMBOL(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
        buffer.writeRequiredBString(parent, "SymbolName");
    }

    private void loadObjectTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOTEXT(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        buffer.readBString(parent, "Text");
    }

    private void saveObjectTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOTEXT(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
        // Text is optional when saving and defaults to an empty string, while loading reads it
        // unconditionally.
        buffer.writeOptionalBString(parent, "Text", "");
    }

    private void loadObjectVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOVTEXT(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        buffer.readBString(parent, "Text");
        buffer.readOptionalBString(parent, "Expression");
    }

    private void saveObjectVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOVTEXT(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
        buffer.writeOptionalBString(parent, "Text", "");
        // Expression, like Text, defaults to an empty string when the element is missing.
        buffer.writeOptionalBString(parent, "Expression", "");
    }

    private void loadObjectCFTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOCFTEXT(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        buffer.readBString(parent, "Text");
    }

    private void saveObjectCFTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOCFTEXT(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
        // CFTEXT saves require Text, unlike plain TEXT.
        buffer.writeRequiredBString(parent, "Text");
    }

    private void createObjectCFTEXT(DomAwareLegacyBuffer buffer, int x, int y, String text,  int foreground, int background, int height) throws LegacyBufferException
    {
        // Builds a CFTEXT body directly, without XML, in the same byte order as
        // saveStructDPOCFTEXT followed by ColorText and Text, so loadObjectCFTEXT reads it like
        // any other object. Extents are left as skipped bytes, and the font is fixed apart from
        // the height passed in.
        buffer.writeByte("PFlags", 0);
        buffer.writeUnsigned16("Origin.X", x);
        buffer.writeUnsigned16("Origin.Y", y);
        buffer.writeSkip("Extents",8 );
        buffer.writeByte("Foreground",foreground);
        buffer.writeByte("Background",background);
        buffer.writeByte("Direction",0);
        buffer.writeSkip( "colortext",4 );
        buffer.writeSigned16("lfHeight", height);
        buffer.writeSigned16("lfWidth", 8);
        buffer.writeSigned16("lfEscapement", 0);
        buffer.writeSigned16("lfOrientation", 0);
        buffer.writeSigned16("lfWeight", 400);
        buffer.writeByte("lfItalic", 0);
        buffer.writeByte("lfUnderline", 0);
        buffer.writeByte("lfStrikeOut", 0);
        buffer.writeByte("lfCharSet",0);
        buffer.writeByte("lfOutPrecision", 0);
        buffer.writeByte("lfClipPrecision",0);
        buffer.writeByte("lfQuality",0);
        buffer.writeByte("lfPitchAndFamily", 0);
        buffer.writeString("lfFaceName", "WAFER", 32);
        buffer.writeSkip( "ptext",4);
        buffer.writeByte("Justification",0);
        buffer.writeByte("Flags",0);
        buffer.writeSkip("Spare",10);
        buffer.writeBString("ColorText", null);
        buffer.writeBString("Text", text);
    }

    private void loadObjectCFVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOCFVTEXT(parent, buffer);
        buffer.readOptionalBString(parent, "ColorText");
        buffer.readBString(parent, "Text");
        buffer.readBString(parent, "Expression");
    }

    private void saveObjectCFVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOCFVTEXT(parent, buffer);
        buffer.writeOptionalBString(parent, "ColorText", null);
        buffer.writeRequiredBString(parent, "Text");
        // CFVTEXT saves need both Text and Expression elements.
        buffer.writeRequiredBString(parent, "Expression");
    }
    
    private void loadObjectINOUT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Same layout as points: DPOHEAD with a foreground default of 87, then an optional
        // ColorText.
        loadStructDPOHEAD(parent, buffer, 87); //default foreground value of 87
        buffer.readOptionalBString(parent, "ColorText");
    }

    private void saveObjectINOUT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 87);
        buffer.writeOptionalBString(parent, "ColorText", null);
    }



    /**
     * struct load/save methods for structures shared by several objects
     */

    private void loadStructDPOHEAD(Element parent, DomAwareLegacyBuffer buffer, int foreground) throws LegacyBufferException
    {
        // The three-argument overload names the third byte Pattern; CFTEXT uses the four-argument
        // form to call it Direction.
        loadStructDPOHEAD(parent, buffer, foreground, "Pattern");
    }
    private void loadStructDPOHEAD(Element parent, DomAwareLegacyBuffer buffer, int foreground, String dirpatName) throws LegacyBufferException
    {
        // Shared header for every drawn object: PFlags, origin, extents, foreground, background,
        // the pattern or direction byte, and 4 skipped bytes. The foreground default depends on
        // the caller: 0, 1 or 87.
        loadPFlagsHelper(parent, buffer);
        buffer.readXY(parent, "Origin");
        buffer.readExtents(parent,"Extents");
        buffer.readOptionalByte(parent, "Foreground", foreground);
        buffer.readOptionalByte(parent, "Background", 0);
        buffer.readOptionalByte(parent, dirpatName, 0);
        buffer.readSkip("colortext", 4);
    }

    private void saveStructDPOHEAD(Element parent, DomAwareLegacyBuffer buffer, int foreground) throws LegacyBufferException, JDOMException
    {
        saveStructDPOHEAD(parent, buffer, foreground, "Pattern");
    }
    private void saveStructDPOHEAD(Element parent, DomAwareLegacyBuffer buffer, int foreground, String dirpatName) throws LegacyBufferException, JDOMException
    {
        savePFlagsHelper(parent, buffer);
        buffer.writeRequiredXY(parent, "Origin");
        // Origin is required; missing extents are written as -1 on all four sides.
        buffer.writeOptionalExtents(parent, "Extents",-1,-1,-1,-1);
        buffer.writeOptionalByte(parent, "Foreground", foreground);
        buffer.writeOptionalByte(parent, "Background", 0);
        buffer.writeOptionalByte(parent, dirpatName, 0);
        buffer.writeSkip("colortext", 4);
    }

    private void loadStructDPOMBICON(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Symbol layout followed by a 2-byte skipped index and the MbId word.
        loadStructDPOSYMBOL(parent, buffer);
        buffer.readSkip("mbindex", 2);
        buffer.readUnsigned16(parent, "MbId");
    }

    private void saveStructDPOMBICON(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOSYMBOL(parent, buffer);
        buffer.writeSkip("mbindex", 2);
        buffer.writeRequiredUnsigned16(parent, "MbId");
    }

    private void loadStructDPOLINE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 0); //default foreground value of 0
        // The endpoint slot counts differ by struct: 15 for lines, 1 for boxes, 2 for circles.
        loadEndpointsHelper(parent, buffer, 15);
    }

    private void saveStructDPOLINE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 0); //default foreground value of 0
        saveEndpointsHelper(parent, buffer, 15);
    }

    private void loadStructDPOWIRE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOLINE(parent, buffer);
        // DirFlags follows the line struct and is required on save.
        buffer.readUnsigned16(parent, "DirFlags");
    }

    private void saveStructDPOWIRE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOLINE(parent, buffer);
        buffer.writeRequiredUnsigned16(parent, "DirFlags");
    }

    private void loadStructDPOBOX(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 0); //default foreground value of 0
        loadEndpointsHelper(parent, buffer, 1);
    }

    private void saveStructDPOBOX(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 0); //default foreground value of 0
        saveEndpointsHelper(parent, buffer, 1);
    }

    private void loadStructDPOCIRCLE(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 87); //default foreground value of 87
        loadEndpointsHelper(parent, buffer, 2);
    }

    private void saveStructDPOCIRCLE(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 87); //default foreground value of 87
        saveEndpointsHelper(parent, buffer, 2);
    }

    private void loadStructDPOLABEL(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 87);  //default foreground value of 87
        // The npts byte and one 4-byte point slot are skipped on load; on save they are written as
        // a 0 byte and 4 skip bytes.
        buffer.readSkip("npts", 1);
        buffer.readSkip("points[1]", 4);
        buffer.readUnsigned16(parent, "Alignment");
        buffer.readString(parent, "Label", 8);
    }

    private void saveStructDPOLABEL(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 87);  //default foreground value of 87
        buffer.writeByte(0);
        buffer.writeSkip(4);
        buffer.writeRequiredUnsigned16(parent, "Alignment");
        buffer.writeRequiredString(parent, "Label", 8);
    }

    private void loadStructDPOSYMBOL(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 1); //default foreground value of 1
        // Rotation defaults to 0 and Scale to 100 on both axes; 4 unused bytes follow.
        buffer.readOptionalSigned16(parent, "Rotation", 0);
        buffer.readOptionalXY(parent, "Scale", 100, 100);
        buffer.readSkip(4);
    }

    private void saveStructDPOSYMBOL(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 1); //default foreground value of 1
        buffer.writeOptionalSigned16(parent, "Rotation", 0);
        buffer.writeOptionalXY(parent, "Scale", 100, 100);
        buffer.writeSkip(4);
    }

    private void loadStructDPOTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOHEAD(parent, buffer, 1); //default foreground value of 1
        // A font byte and 4 skipped bytes follow the header; VTEXT adds 4 more.
        buffer.readOptionalByte(parent, "Fnt", 0);
        buffer.readSkip(4);
    }

    private void saveStructDPOTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD(parent, buffer, 1); //default foreground value of 1
        buffer.writeOptionalByte(parent, "Fnt", 1);
        buffer.writeSkip(4);
    }

    private void loadStructDPOVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOTEXT(parent, buffer);
        buffer.readSkip(4);
    }

    private void saveStructDPOVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOTEXT(parent, buffer);
        buffer.writeSkip(4);
    }

    private void loadStructDPOCFTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Header, font block, a 4-byte ptext slot, Justification, Flags and 10 spare bytes.
        // CFVTEXT appends a 4-byte expression slot.
        loadStructDPOHEAD(parent, buffer, 87, "Direction"); //default foreground value of 87, direction instead of pattern
        loadStructLOGFONT(parent, buffer);
        buffer.readSkip( "ptext",4 );
        buffer.readOptionalByte( parent, "Justification", 0 );
        buffer.readOptionalByte( parent, "Flags", 0 );
        buffer.readSkip( "Spare", 10 );
    }

    private void saveStructDPOCFTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOHEAD( parent, buffer, 87, "Direction"); //default foreground value of 87, direction instead of pattern
        saveStructLOGFONT( parent, buffer );
        buffer.writeSkip("ptext", 4);
        buffer.writeOptionalByte(parent, "Justification", 0);
        buffer.writeOptionalByte(parent, "Flags", 0);
        buffer.writeSkip("Spare", 10 );
    }

    private void loadStructDPOCFVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        loadStructDPOCFTEXT(parent, buffer);
        buffer.readSkip("expression",4 );
    }

    private void saveStructDPOCFVTEXT(Element parent, DomAwareLegacyBuffer buffer) throws JDOMException, LegacyBufferException
    {
        saveStructDPOCFTEXT( parent, buffer );
        buffer.writeSkip( "expression", 4 );
    }

    private void loadStructLOGFONT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Fields are read into a detached Font element, which is attached only if at least one of
        // them produced a child.
        Element font = new Element("Font");
        buffer.readOptionalSigned16( font, "lfHeight", 8 );
        buffer.readOptionalSigned16( font, "lfWidth", 6 );
        buffer.readOptionalSigned16( font, "lfEscapement", 0 );
        buffer.readOptionalSigned16( font, "lfOrientation", 0 );
        buffer.readOptionalSigned16( font, "lfWeight", 400 );
        buffer.readOptionalByte( font, "lfItalic", 0 );
        buffer.readOptionalByte( font, "lfUnderline", 0 );
        buffer.readOptionalByte( font, "lfStrikeOut", 0 );
        buffer.readOptionalByte( font, "lfCharSet", 0 );
        buffer.readOptionalByte( font, "lfOutPrecision", 0 );
        buffer.readOptionalByte( font, "lfClipPrecision", 0 );
        buffer.readOptionalByte( font, "lfQuality", 0 );
        buffer.readOptionalByte( font, "lfPitchAndFamily", 0 );
        buffer.readOptionalString( font, "lfFaceName", 32, "WAFER" );

        if (!font.getChildren().isEmpty())
            parent.addContent(font);
    }

    private void saveStructLOGFONT(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Without a Font element the same default values are written directly, so the byte layout
        // is the same either way.
        if (parent != null && parent.getChild("Font") != null)
        {
            Element font = parent.getChild( "Font" );
            buffer.writeOptionalSigned16(font, "lfHeight",8);
            buffer.writeOptionalSigned16(font, "lfWidth",6);
            buffer.writeOptionalSigned16(font, "lfEscapement",0);
            buffer.writeOptionalSigned16(font, "lfOrientation",0);
            buffer.writeOptionalSigned16(font, "lfWeight",400);
            buffer.writeOptionalByte(font, "lfItalic",0);
            buffer.writeOptionalByte(font, "lfUnderline",0);
            buffer.writeOptionalByte(font, "lfStrikeOut",0);
            buffer.writeOptionalByte(font, "lfCharSet",0);
            buffer.writeOptionalByte(font, "lfOutPrecision",0);
            buffer.writeOptionalByte(font, "lfClipPrecision",0);
            buffer.writeOptionalByte(font, "lfQuality",0);
            buffer.writeOptionalByte(font, "lfPitchAndFamily",0);
            buffer.writeOptionalString(font, "lfFaceName", 32, "WAFER");
        }
        else
        {
            buffer.writeSigned16("lfHeight",8);
            buffer.writeSigned16("lfWidth",6);
            buffer.writeSigned16("lfEscapement",0);
            buffer.writeSigned16("lfOrientation",0);
            buffer.writeSigned16("lfWeight",400);
            buffer.writeByte("lfItalic",0);
            buffer.writeByte("lfUnderline",0);
            buffer.writeByte("lfStrikeOut",0);
            buffer.writeByte("lfCharSet",0);
            buffer.writeByte("lfOutPrecision",0);
            buffer.writeByte("lfClipPrecision",0);
            buffer.writeByte("lfQuality",0);
            buffer.writeByte("lfPitchAndFamily",0);
            buffer.writeString("lfFaceName", "WAFER", 32);
        }
    }


    private void loadPFlagsHelper(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Each of the five mapped bits becomes a child containing "true", and clear bits create no
        // element. For example, PFlags 0x05 yields VarColor and VarText.
        int pflags = buffer.readByte("PFlags");

        if ((pflags&VARCOLOR) != 0)
            parent.addContent(new Element("VarColor").addContent("true"));

        if ((pflags&TPARENTBMP) != 0)
            parent.addContent(new Element("Transparent").addContent("true"));

        if ((pflags&ISERRTYPE) != 0)
            parent.addContent(new Element("IsErrType").addContent("true"));

        if ((pflags&VARTEXT) != 0)
            parent.addContent(new Element("VarText").addContent("true"));

        if ((pflags&PICKWIND) != 0)
            parent.addContent(new Element("PickWind").addContent("true"));
    }

    private void savePFlagsHelper(Element parent, DomAwareLegacyBuffer buffer) throws LegacyBufferException
    {
        // Rebuilt from zero, so bits outside the five mapped ones are written as 0. VarColor and
        // PickWind set to true give 0x03.
        int pflags = 0;

        if (JDOMHelper.getOptionalBooleanChild(parent, "VarColor", false))
            pflags |= VARCOLOR;
        if (JDOMHelper.getOptionalBooleanChild(parent, "Transparent", false))
            pflags |= TPARENTBMP;
        if (JDOMHelper.getOptionalBooleanChild(parent, "IsErrType", false))
            pflags |= ISERRTYPE;
        if (JDOMHelper.getOptionalBooleanChild(parent, "VarText", false))
            pflags |= VARTEXT;
        if (JDOMHelper.getOptionalBooleanChild(parent, "PickWind", false))
            pflags |= PICKWIND;

        buffer.writeByte("PFlags", pflags);
    }

    private void loadEndpointsHelper(Element parent, DomAwareLegacyBuffer buffer, int maxPoints) throws LegacyBufferException
    {
        Element points = new Element("Endpoints");

        // npts stores the count minus one, so npts 2 means 3 points. Unused slots are skipped at 4
        // bytes each: (15 - 3) * 4 = 48 bytes for a line.
        int numPoints = buffer.readByte("npts")+1;
        for (int i = 0; i < numPoints; i++)
            buffer.readXY(points, "Endpoint");

        buffer.readSkip("unusedPoints", (maxPoints-numPoints)*4);

        parent.addContent(points);
    }

    private void saveEndpointsHelper(Element parent, DomAwareLegacyBuffer buffer, int maxPoints) throws LegacyBufferException
    {
        // An Endpoints element with at least one Endpoint child is needed, since the count is
        // written as size minus one. Each X and Y child must hold decimal text.
        Element points = parent.getChild("Endpoints");

        List children = points.getChildren("Endpoint");
        int numPoints = children.size();

        buffer.writeByte("npts", numPoints-1);
        ListIterator iter = children.listIterator();
        while (iter.hasNext())
        {
            Element child = (Element)iter.next();
            buffer.writeUnsigned16("x", Integer.parseInt(child.getChild("X").getText()));
            buffer.writeUnsigned16("y", Integer.parseInt(child.getChild("Y").getText()));
        }


        // Skips the same number of bytes as loading does, keeping the struct at its fixed size.
        buffer.writeSkip("unusedPoints", (maxPoints-numPoints)*4);
    }







}
