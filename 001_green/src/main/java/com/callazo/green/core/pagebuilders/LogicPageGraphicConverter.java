package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * ********* Logic Page XML files ************
 * 
 * The XML files used by this class for adding graphics to the logic page is what gets generated 
 * programatically.  For instance, the automatic layout of the device will generate these files. 
 * The following are important points on how the XML file is currently structured.
 * -Wires are made up of a group of points with multiple points per wire segment
 * -Several points are listed if the wire direction changes.  The wire needs to be drawn
 *  orthongonly and so the actual edges need to be figured out later (multiple points are
 *  listed even if the wires are not orthogonally aligned)
 * -A direction flag is set in a wire element in relation to how the wire needs to be drawn 
 *  around a corner.   The integer 
 *  direction flag is read from right to left.  A one bit means the line is drawn in the y 
 *  axis first and then on the x axis.  A zero bit is the opposite. Here are some examples:
 *   26 binary 11010 four points. Drawn as follows,(1) vertical,(0) horizontal, (1)vertical
 *      and (0) horizontal
 *   6 binary 00110 three points, two bends
 *   2 binary 00010 two points, one bend (can not tell where the bend goes)
 * -Symbol microblocks are simply listed for component devices 
 * -The OCL microblock needs to be recreated here.
 */
public class LogicPageGraphicConverter extends Component {
    private static final CJTrace trace = new CJTrace(LogicPageGraphicConverter.class);

    private BufferedImage canvasImg;

    private Image backgroundImg;
    private Element rootXMLElement = null;
    private ZipFile imageZipFile;

    private String theEquipmentName;
    private boolean didMBinitOccur = false;

    /*pre-allocate the colors used*/
    private Color EIKON_GRAY = new Color(173,173,173);
    private Color EIKON_BLACK = new Color(0,0,0);
    private Color EIKON_RED = new Color(124,0,0);

    //***** FONT information *****
    private Font MICROBLOCK_FONT = new Font("Lucida Console", Font.PLAIN, 7);
    private Font MICROBLOCK_FONT_LARGE = new Font("Lucida Console", Font.PLAIN, 9);
    private Font LABEL_FONT = new Font("Lucida Console", Font.PLAIN, 7);

    //***** misc constants used for how things are drawn
    private int EIKON_BOX_HEIGT_AND_WIDTH = 3;   
    
    private String logicPageZipFileName = "";
    private String microblockImagesFileName = "interop_microblocks.jar";
    int imageWidth;
    int imageHeight;
    
    public int getImageWidth(){return imageWidth;}
    public int getImageHeight(){return imageHeight;}
        
    List logicList = null; 
   
    Hashtable hashOfSymbolNameToFileName = new Hashtable();  //linkage between microblock name and file name 
    /**
     * A 1px stroke with a 3 on / 1 off dash, used for digital wires.
     */
    Stroke dashedStroke = new BasicStroke(1, 
                                          BasicStroke.CAP_BUTT, 
                                          BasicStroke.JOIN_BEVEL, 
                                          0.0f, 
                                          new float[] { 3.0f, 1.0f }, 
                                          0.0f);

    Stroke defaultStroke;

    public static void main(String[] args) {        
        LogicPageGraphicConverter logicPageGraphicConverter = new LogicPageGraphicConverter();

         //Check input argument: File name.
        for (int i = 0; i < args.length; i++) {
            String argument = args[i];
            if(argument.startsWith("-f")) {
                // "-f" must be followed by a value, or args[i+1] throws. Double quotes are blanked
                // and then trimmed away.
                String fileName = args[i+1];
                fileName = fileName.replace('"',' ').trim();
                logicPageGraphicConverter.logicPageZipFileName = fileName;
                i++;
            }
        }
        
        try {
            //Init microblocks and Equipment incase this may be used more then one time.
            if ((logicPageGraphicConverter.initMicroblockFiles()) && 
                (logicPageGraphicConverter.initEquipmentLogicFile())) {    
                //create an image
                BufferedImage logicImage = logicPageGraphicConverter.drawLogicImage();
                //get the directory to store the image in
                String userDir = System.getProperty("user.dir");
                String useThislogicDir = "";
                File systemDir = Core.getSystemDirectory();
                if( systemDir != null ) 
                    useThislogicDir = systemDir.getPath() + File.separator + "logic" + File.separator + "lvl5" + File.separator;
                else
                    useThislogicDir = userDir + File.separator;
                File imageFile = new File(useThislogicDir + logicPageGraphicConverter.theEquipmentName+".png");
                //dump the image to a file.
                logicPageGraphicConverter.saveImageAsFile(logicImage, imageFile); 
            }
        } catch (CJMissingImageFileException e) {
            System.out.println("Image file was missing - not creating Logic page.");
        }

        // Exits explicitly, since AWT image loading can leave non-daemon threads that would keep
        // the JVM running.
        System.exit(0);
    }
    
    private void postError(int errorNumber, String[] argsToInsertInMessage){
        String message = ErrorNumber.numberToText(errorNumber, true, argsToInsertInMessage);
        CoreDataSession.getRootSession().logError(2, message);
    }

    /**
     * Loads the symbol-to-file table and opens the microblock image jar under WEB-INF/lib. Any
     * failure posts 8100 and returns false.
     */
    private boolean initMicroblockFiles() {
        String microblockImageFilePath = CJProduct.webrootDir + File.separator + "WEB-INF" + File.separator
                + "lib" + File.separator;
        /** load the microblock XML file
         * It contains a list of all the microblocks and the files they are stored in 
         */
        String microblockXMLFileName = CJProduct.xmlfilesDir + File.separator + "interop_microblocks.xml";
        try{
            Element rootElement = initXMLFile(new FileInputStream(microblockXMLFileName));
            if (rootElement != null)  {
                loadMicroblockImageFileHashtable(rootElement);
            }
            else throw new IOException("Can not find root element of microblock xml file in "+microblockXMLFileName);

            // The jar is kept open for the life of the instance because images are read from it
            // lazily.
            this.imageZipFile = new ZipFile(microblockImageFilePath + microblockImagesFileName);
            return true;
        } catch (IOException ioe) {
            if (trace.general) trace.error(ioe.getMessage());
            postError(ErrorNumber.SYSTEM_FILES_ERROR, new String[] {} );
            return false;
        }
    }    
    
    /** 
     * get the unique file name for the equipment - one per equipment requested from this instance.
     */
    private boolean initEquipmentLogicFile() throws CJMissingImageFileException{
        String useThisProgramDir = "";
        String userDir = System.getProperty("user.dir");
        try {
            File systemDir = Core.getSystemDirectory();
            if (systemDir != null )
                useThisProgramDir = systemDir.getPath() + File.separator + "programs" + File.separator;
            else
                useThisProgramDir = userDir + File.separator;
            
            /* load the XML file for the equipment
             * A background image is only read if the logic XML names one.
             */
            
            //get equipment image file name from XML logic file
            if ((logicPageZipFileName == null) || (logicPageZipFileName.length() == 0)) {
                throw new IOException("The Given logic page xml file name is in error!");
            }
            
            //get equipment name by removing the file extension from input file name
            String equipmentName = logicPageZipFileName;
            StringBuffer equipmentNameBuffer = new StringBuffer(equipmentName);
            // Everything from the first dot on is cut, so "a.b.zip" gives the equipment name "a".
            int startOfFileExtension = equipmentName.indexOf('.');
            if (startOfFileExtension >= 0) {
                equipmentNameBuffer.delete(startOfFileExtension,equipmentName.length());
            }
            equipmentName = equipmentNameBuffer.toString();
            equipmentName = equipmentName.trim();
            
            theEquipmentName = equipmentName;
            
            ZipFile zipFile = null;
            try{
                zipFile = new ZipFile(useThisProgramDir + logicPageZipFileName);
                // The logic XML inside the zip must be named after the equipment, with the suffix
                // "_logic.xml".
                String entryName = theEquipmentName + "_logic.xml";
                ZipEntry entry = zipFile.getEntry(entryName);
                if (entry != null) {
                    InputStream logicInputStream = zipFile.getInputStream(entry);
                    this.rootXMLElement = initXMLFile(logicInputStream);
                    if (rootXMLElement != null) {
                        logicList = rootXMLElement.getChildren();
                        String backgroundImageFileName = getBackgroundImageFileName();
                        // The "img" src value only switches the background on. The entry actually
                        // read is always the fixed "<equipment>_logic_background.gif", whatever
                        // src says.
                        if( backgroundImageFileName != null && backgroundImageFileName.length() > 0 ) {
                            entryName = theEquipmentName + "_logic_background.gif";
                            entry = zipFile.getEntry(entryName);
                            if (entry != null) {
                                InputStream imageInputStream = zipFile.getInputStream(entry);
                                this.backgroundImg = getImageFromInputStream(imageInputStream, entry);
                                this.imageWidth = backgroundImg.getWidth(this);
                                this.imageHeight = backgroundImg.getHeight(this);
                            } else {
                                trace.error("Image File is missing from the "+equipmentName+".  Logic page will not be created");
                                // A named but absent background is the one case that leaves as an
                                // exception instead of a false return. main catches it and skips
                                // writing the PNG.
                                throw new CJMissingImageFileException("Can not find "+entryName+" in "+zipFile.getName());
                            }
                        } else {
                            // Without a background the page takes the width and height of the
                            // img element, the size the logic page's image is given.
                            Element imageElement = rootXMLElement.getChild("img");
                            this.imageWidth = Integer.parseInt(imageElement.getAttributeValue("width"));
                            this.imageHeight = Integer.parseInt(imageElement.getAttributeValue("height"));
                        }
                    } else throw new IOException("Can not find root element of logic xml file in "+zipFile.getName());   
                } else throw new IOException("Can not find "+entryName+" in "+zipFile.getName());   
            } finally {
                // The zip is closed on every path. Both the logic XML and the background image
                // have been fully read before this point.
                FileHelper.closeQuiet(zipFile);
            }
        } catch (IOException ioe) {
            if (trace.general) trace.error(ioe.getMessage()+" - " + useThisProgramDir+logicPageZipFileName );
            postError(ErrorNumber.CONVERTED_INTEROP_FILES_ERROR, new String[] {} );
            return false;
        }

        // The flag is set only after the equipment file loads. The microblock init itself never
        // sets it, so drawLogicImage(String) re-runs initMicroblockFiles until an equipment load
        // succeeds.
        didMBinitOccur = true;
        return true;
    }

    /**
     * Load the hash table that shows file names for each symbol name.
     * This is how microblock symbols will be drawn on the logic page image.  The image can then be pulled from this table.
     */
    private void loadMicroblockImageFileHashtable(Element rootElement) {

        // Every child element is a microblock, keyed by its element name. Children with no "file"
        // attribute are left out, and a later lookup of their name gets a null.
        List microblockList = rootElement.getChildren();
        for (int i = 0; i < microblockList.size(); i++) {
            Element element = (Element)microblockList.get(i);
            String name = element.getName();    //name of microblock
            Attribute att = element.getAttribute("file");  //file name of microblock image
            if (att != null) {
                String value = att.getValue();
                hashOfSymbolNameToFileName.put(name, value);   //hashTable of microblock and image file names
            }
        }
    }

    public BufferedImage drawLogicImage(String equipmentLogicXMLFileName) throws CJMissingImageFileException {
        logicPageZipFileName = equipmentLogicXMLFileName;
        // The microblock table and jar are loaded only once per instance, and each later call
        // reuses them and their cached images.
        if ((!didMBinitOccur) && (!initMicroblockFiles())) {
            return null;
        }
        
        if (!initEquipmentLogicFile()) {
            return null;
        }
        
        return drawLogicImage();
    }

    /**
     * Order matters here: fill with black, then the background, then the wires, labels and symbols
     * on top. defaultStroke must be captured before drawLogic so that dashed wires can restore it.
     */
    private BufferedImage drawLogicImage() {

        this.canvasImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvasGraphics = this.canvasImg.createGraphics();

        //clear the background to black
        canvasGraphics.setBackground(Color.black);
        canvasGraphics.clearRect(0, 0, imageWidth, imageHeight);
        
        canvasGraphics.setColor(Color.green.darker());
        
        //draw background image
        canvasGraphics.drawImage(backgroundImg, 0, 0, null);
        
        //draw logic wires, labels, etc.
        defaultStroke = canvasGraphics.getStroke();
        drawLogic(canvasGraphics);
               
        return canvasImg;
    }

    /**
     * Returns null when parsing fails. Callers treat that null as a missing root and raise their
     * own error.
     */
    private Element initXMLFile(InputStream logicInputStream){
        Element rootElement = null;
        try {
            Document doc = XMLHelper.JDOMParse(logicInputStream);
            rootElement = doc.getRootElement();
        } catch (Exception exception) {
            if (trace.general) trace.error(exception.getMessage());
            postError(ErrorNumber.CONVERTED_INTEROP_FILES_CONTENT_ERROR, new String[] {} );
            exception.printStackTrace();
        }
        return rootElement;
    }

    private String getBackgroundImageFileName(){
        String value = null;   
        Element element = rootXMLElement.getChild("img");
        if(element != null){
            Attribute att = element.getAttribute("src");
            if(att != null) {
                value = att.getValue();
            }
        }
        return value;
    }

    private Image getImageFromInputStream(InputStream imageInputStream, ZipEntry zipEntry) throws IOException {
        Image imageRetrieved = null;
        // The whole entry is read in a single read call sized from the zip header. A size of -1
        // (unknown) or 0 is rejected before the allocation.
        int imageSize = (int) zipEntry.getSize();
        if (imageSize < 1)
            throw new IOException("Invalid image in zip file.");
        byte[] imageBytes = new byte[imageSize];
        BufferedInputStream bufIn = new BufferedInputStream(imageInputStream);
        bufIn.read(imageBytes, 0, imageSize);
        
        // waitForAll blocks until the toolkit has decoded the bytes, so the caller gets correct
        // widths and heights right away.
        MediaTracker tracker = new MediaTracker(this);
        imageRetrieved = getToolkit().createImage(imageBytes);
        tracker.addImage(imageRetrieved,0);
        try {
            tracker.waitForAll();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        
       return imageRetrieved;
    }

    private void drawLogic(Graphics2D g2) {

        Iterator it = logicList.iterator();
        Element element = null;
        while (it.hasNext()) {
            element = (Element) it.next();
            String name = element.getName();
            if (name.compareToIgnoreCase("wire") == 0) {
                drawWire(element, g2);
            } else if (name.compareToIgnoreCase("label") == 0) {
                drawLabel(element, g2);
            } else if (name.compareToIgnoreCase("symbol") == 0) {
                drawSymbol(element, g2);
            } else {
                if (trace.general) trace.error("FYI '"+element.toString()+"' is an unrecognized element.");
            }
        }
    }

    private void drawWire(Element element, Graphics2D g2) {
        
        int y = 0;
        Attribute att;
        Point point = null;
        Point prevPoint=null;
        Point startPoint=null;
        Point endPoint=null;
        
        //get the wire type (digital ont he physical display is a different paint)
        att = element.getAttribute("type");
        // A missing "type" attribute gives a null here, and the NullPointerException is not caught
        // by this method.
        String value = att.getValue();
        if (value.compareToIgnoreCase("digital") == 0) {
           g2.setStroke(dashedStroke);
        }
        
        /** get the direction of the first wire segment direction
         *   read right to left (lsb first)
         *   sserves as info on when the wire needs to turn 90degree corners.
         */
        try {
            att = element.getAttribute("direction");
            // The direction is read before any point. A missing or non-integer value aborts the
            // whole wire and posts error 8103.
            int directionRightAngleStarts = att.getIntValue();
        
            // add original set of points (not rectilinear) as vector items
            Vector vectorOfPoints = new Vector();
            List listOfCoordinates = element.getChildren();
            // A wire with no coordinate children leaves the point vector empty, and nothing is
            // drawn for it.
            if( listOfCoordinates.size() > 0){
                Element coordinateElement = (Element)listOfCoordinates.get(0);
                att = coordinateElement.getAttribute("x");
                int x = att.getIntValue();
                att = coordinateElement.getAttribute("y");
                y = att.getIntValue();
                prevPoint = new Point(x,y);
                vectorOfPoints.add(prevPoint);   //valid start point (just one point for now)
            }
            
            /**go through the points as a pair.  If points do not line up, add turn and end points */
            for (int i = 1; i < listOfCoordinates.size(); i++) { 
                Element coordinateElement = (Element)listOfCoordinates.get(i);
                att = coordinateElement.getAttribute("x");
                int x = att.getIntValue();
                att = coordinateElement.getAttribute("y");
                y = att.getIntValue();
                point = new Point(x,y);
                // Only a diagonal step needs an added corner point. A pair that already shares an
                // x or a y is drawn straight, and the direction bit is still shifted out for it.
                // So bit n always belongs to the segment that ends at coordinate n+1.
                if ((point.x != prevPoint.x) && (point.y != prevPoint.y)){
                    // The low bit set means the vertical leg comes first. For prev (10,10) to
                    // point (40,30) the corner is (10,30); with the bit clear it is (40,10).
                    if( (directionRightAngleStarts & 0x01) == 1 ) 
                    // y goes first
                        vectorOfPoints.add(new Point(prevPoint.x, point.y));
                    else
                    // x goes first
                        vectorOfPoints.add(new Point(point.x, prevPoint.y));
                }
                vectorOfPoints.add(point);
                prevPoint = point;
                // Unsigned shift, so a negative direction value never feeds sign bits back into
                // later segments.
                directionRightAngleStarts = (directionRightAngleStarts >>> 1); //adjust for next point
            }
            
            // A single coordinate still draws a one-point polyline plus the two end squares, both
            // on the same spot.
            if (vectorOfPoints.size() > 0) {
                //populate a vector of points for wire to be drawn (poly line)
                int[] xS = new int[vectorOfPoints.size()];
                int[] yS = new int[vectorOfPoints.size()];
                startPoint = (Point)vectorOfPoints.firstElement();
                endPoint = (Point)vectorOfPoints.lastElement();
                for (int i = 0; i < vectorOfPoints.size(); i++) {
                    point = (Point)vectorOfPoints.get(i);                    
                    xS[i] = point.x;
                    yS[i] = point.y;
                }
                
                //now draw the wire picture
                g2.setColor(EIKON_GRAY);
                g2.drawPolyline(xS, yS, xS.length);
                //add small squares to end points
                g2.fillRect(startPoint.x - 1, startPoint.y - 1, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);
                g2.fillRect(endPoint.x - 1, endPoint.y - 1, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);
                // The stroke is restored only on this path. If a DataConversionException or an
                // empty wire skips it, a dashed stroke stays set for the elements drawn after it.
                g2.setStroke(defaultStroke);  //put the paint back to default.
                
            }
        } catch (DataConversionException e) {
            if (trace.general) trace.error(e.getMessage());
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"wire"} );
        }

    }

    private void drawLabel(Element element, Graphics2D g2) {
        
        /* Labels are drawn in a rectangular area that is determined by their initial placement in Eikon.  Text is 
         * justified to the right, unless the type is "output", then it is justified to the left.  Labels of type "input" are justified to the right.  
         */
        
        Attribute att;
        String nameValue;
        String typeValue;
        int top;
        int left;
        int right;
        int bottom;
        int pixel_buffer_between_text_block = 8;
        int stringWidth;
        int textUpFromBottom;
        int boxUpFromBottom;
        
        //get the label type (input, output, etc.)
        att = element.getAttribute("type");
        typeValue = att.getValue();          
        
        //get the label text
        att = element.getAttribute("name");
        nameValue = att.getValue();
        
        try {
            
            att = element.getAttribute("position-top");
            top = att.getIntValue();
            att = element.getAttribute("position-left");
            left = att.getIntValue();
            att = element.getAttribute("position-right");
            right = att.getIntValue();
            att = element.getAttribute("position-bottom");
            bottom = att.getIntValue();
            
            //now draw label
            g2.setColor(EIKON_GRAY);
            int labelHeight = bottom - top;
            g2.setFont(LABEL_FONT);
            FontMetrics fontMetrics = g2.getFontMetrics();
            stringWidth = fontMetrics.stringWidth(nameValue);
            g2.setPaintMode();
            // The baseline is raised by half the spare height above a 7pt font, plus 1. For a 15px
            // tall label that is (15-7)/2+1 = 5px up from the bottom.
            textUpFromBottom = (labelHeight - LABEL_FONT.getSize())/2 + 1;   //slight adjust
            // The box is raised by half the spare height around the 3px box, plus 3. For a 15px
            // label that is (15-3)/2+3 = 9px up from the bottom.
            boxUpFromBottom = (labelHeight - EIKON_BOX_HEIGT_AND_WIDTH)/2 + 3;  //slight adjust
            // Only "output" labels put the box on the left with the text after it. Every other
            // type, "input" included, is right justified with the box at the right edge.
            if (typeValue.compareToIgnoreCase("output") == 0) {
                //show the little square and then draw text to the right
                g2.fillRect(left + 1, bottom - boxUpFromBottom, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);
                g2.drawString(nameValue, left + pixel_buffer_between_text_block + EIKON_BOX_HEIGT_AND_WIDTH, bottom - textUpFromBottom);
            } else {
                //show the label text and then the little box 
                g2.drawString(nameValue, right - stringWidth - pixel_buffer_between_text_block - EIKON_BOX_HEIGT_AND_WIDTH, bottom - textUpFromBottom);
                g2.fillRect(right - EIKON_BOX_HEIGT_AND_WIDTH, bottom - boxUpFromBottom, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);
            }
            
        } catch (DataConversionException e) {
            if (trace.general) trace.error(e.getMessage());
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"label"} );
        }

    }

    private void drawSymbol(Element element, Graphics2D g2) {
        Image mbImage = null;
        String lookingFor = "null";
        Attribute att;
        
        att = element.getAttribute("name");
        String value = att.getValue();

        // A leading "M$" is stripped, so "M$ocl" and "ocl" both pick the same drawing path and
        // image lookup.
        if (value.startsWith("M$")) value = value.substring(2);
        
        /*
         * The OCL block and the Alert Event block are drawn specially.
         * the hot dog labels to devices need to be drawn onto the device
         */
        if (value.equals("ocl")) {
            drawOCL(element, g2);
        } else
        if (value.equals("alert")) {
            drawAlertEvent(element, g2);
        } else {
            //get the symbol microblock image from our loaded list of images 
            mbImage = getImageForSymbolName(value);
            // A symbol whose image cannot be found is skipped silently here. getImageForSymbolName
            // has already logged or posted the reason.
            if (mbImage != null) {
                try {
                    lookingFor = "position-left";
                    att = element.getAttribute("position-left");
                    int left = att.getIntValue();
                    lookingFor = "position-top";
                    att = element.getAttribute("position-top");
                    int top = att.getIntValue();
                    //drop on the microblock image
                    g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                    // Only these symbol names get the centred initial-source text drawn over their
                    // image.
                    if (value.equals("threq") || value.equals("threqa") || 
                        value.equals("trreq") || value.equals("tcreq") ||
                        value.equals("tcreqa") || value.equals("fm") ||
                        value.equals("ver")) {
                        //draw hot dog label
                        this.drawHotDogLabel(element, g2, new Point(left, top), new Dimension(mbImage.getWidth(this), mbImage.getHeight(this)));
                    }
                } catch (DataConversionException e) {
                    if (trace.general) trace.error(e.getMessage());
                    postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"microblock symbol (" + lookingFor + ")"} );
                }
            }
        }
    }
        
    private void drawHotDogLabel(Element element, Graphics2D g2, Point point, Dimension dimension){
        
        //some of these constants were found by trial and error so they are rough 
        //final product should be seen before drawing changes are made here.
        int bufferSpaceUpBottomOfGraphicToBaseline = 4;
        int bufferSpaceRightOfGraphicToStartOfLabel = 7;
        int variableTextSpaceWidth = 65;

        //determine the input/source value label length and where to start the label text
        g2.setFont(MICROBLOCK_FONT_LARGE);
        FontMetrics fontMetrics = g2.getFontMetrics();
        g2.setColor(EIKON_GRAY);
        Attribute att = element.getAttribute("initial-source");
        // A symbol without "initial-source" simply gets no label.
        if(att == null) return;
        int stringWidth = fontMetrics.stringWidth(att.getValue());
        // The text is centred in a 65px field that starts 7px right of the symbol. A 25px wide
        // string starts at x+7+(65-25)/2 = x+27. Strings wider than 65px start left of that field.
        int leftStartPosForLabel = point.x + bufferSpaceRightOfGraphicToStartOfLabel + (variableTextSpaceWidth - stringWidth)/2;
        int textBaseline = point.y + dimension.height - bufferSpaceUpBottomOfGraphicToBaseline;
        //draw the hot dog type label text on the image
        g2.drawString(att.getValue(), leftStartPosForLabel, textBaseline);
    }
    
    private void drawOCL(Element element, Graphics2D g2) {
        Attribute att;
        String lookingFor = "null";
        try{
            
            lookingFor = "position-left";
            att = element.getAttribute("position-left");
            int left = att.getIntValue();
            
            lookingFor = "position-top";
            att = element.getAttribute("position-top");
            int top = att.getIntValue();

            int inputOutputLoopCount = 0;

            lookingFor = "input";
            List listOfInputs = element.getChildren("input");

            lookingFor = "output";
            List listOfOutputs = element.getChildren("output");

            /** find the max count from either input or output sets. */
            if( listOfInputs.size() > listOfOutputs.size() )
                inputOutputLoopCount = listOfInputs.size();
            else 
                inputOutputLoopCount = listOfOutputs.size();
            
            if( inputOutputLoopCount > 0 ) {
                Image mbImage = null;
                Element inputChildElement = null;
                Element outputChildElement = null;
                int bottomType = 0;
                int INPUT_OUTPUT_BOTTOM = 0;
                int INPUT_BOTTOM = 1;
                int OUTPUT_BOTTOM = 2;
                int mbTextSpacerFromLeft = 12;  //space before text on microblock symbols 
                FontMetrics fontMetrics = null;
                int stringWidth = 0;
                String textToBeDrawn = "";
                
                 //dump on the OCL top header graphic.
                g2.setFont(MICROBLOCK_FONT);
                fontMetrics = g2.getFontMetrics();
                g2.setColor(EIKON_RED);
                lookingFor = "ocl_top";
                mbImage = getImageForSymbolName("ocl_top");
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                
                //dump on the title which centered in the graphic
                lookingFor = "title";
                att = element.getAttribute("title");  
                stringWidth = fontMetrics.stringWidth(att.getValue());
                int leftStartPosForTitle = left + ((mbImage.getWidth(this)- stringWidth)/2);
                g2.drawString(att.getValue(), leftStartPosForTitle, top + mbImage.getHeight(this) - 2);

                g2.setColor(EIKON_BLACK);
                /** pair up inputs and outputs and place them in the mblock correctly (matched to lines);
                 *  the input or output is left justified with any unpaired pts */
                for ( int index = 0; index < inputOutputLoopCount; index++) {
                    // Indexing past the end of the shorter list is caught and turned into a null.
                    // That null selects the one-sided row graphic.
                    try{
                        inputChildElement = (Element)listOfInputs.get(index);
                    } catch(IndexOutOfBoundsException iobe){
                        inputChildElement = null;
                    }
                    
                    try{
                        outputChildElement = (Element)listOfOutputs.get(index);
                    } catch(IndexOutOfBoundsException iobe){
                        outputChildElement = null;
                    }

                    if (inputChildElement != null && outputChildElement != null){
                        //dump in input_output graphic
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input_and_output";
                        mbImage = getImageForSymbolName("ocl_input_and_output");
                        g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);
                        //dump in the input name
                        textToBeDrawn = inputChildElement.getAttribute("name").getValue();
                        // Names are cut to their first 4 characters to fit the block.
                        if(textToBeDrawn.length() > 4) textToBeDrawn = textToBeDrawn.substring(0,4);
                        g2.drawString(textToBeDrawn, left + mbTextSpacerFromLeft, top + mbImage.getHeight(this));
                        //dump in the output name (right justified)
                        textToBeDrawn = outputChildElement.getAttribute("name").getValue();
                        if(textToBeDrawn.length() > 4) textToBeDrawn = textToBeDrawn.substring(0,4);
                        stringWidth = fontMetrics.stringWidth(textToBeDrawn);
                        int right = left + mbImage.getWidth(this);
                        g2.drawString(textToBeDrawn, right - stringWidth - mbTextSpacerFromLeft, top + mbImage.getHeight(this));
                        //dump on spacer 
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input_and_output_spacer";
                        mbImage = getImageForSymbolName("ocl_input_and_output_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                        bottomType = INPUT_OUTPUT_BOTTOM;
                    }else if (inputChildElement != null ){
                        //dump in input-only graphic and code the name on it.
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input";
                        mbImage = getImageForSymbolName("ocl_input");
                        g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);
                        //dump in the input name
                        textToBeDrawn = inputChildElement.getAttribute("name").getValue();
                        if(textToBeDrawn.length() > 4) textToBeDrawn = textToBeDrawn.substring(0,4);
                        g2.drawString(textToBeDrawn, left + mbTextSpacerFromLeft, top + mbImage.getHeight(this));
                        //dump on spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input_spacer";
                        mbImage = getImageForSymbolName("ocl_input_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                        bottomType = INPUT_BOTTOM;
                    }else if( outputChildElement != null ){
                        //dump in output-only graphic and code the name on it.
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_output";
                        mbImage = getImageForSymbolName("ocl_output");
                        g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);
                        //dump in the output name (right justified)
                        textToBeDrawn = outputChildElement.getAttribute("name").getValue();
                        if(textToBeDrawn.length() > 4) textToBeDrawn = textToBeDrawn.substring(0,4);
                        stringWidth = fontMetrics.stringWidth(textToBeDrawn);
                        int right = left + mbImage.getWidth(this);
                        g2.drawString(textToBeDrawn, right - stringWidth - mbTextSpacerFromLeft, top + mbImage.getHeight(this));
                        //dump on spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_output_spacer";
                        mbImage = getImageForSymbolName("ocl_output_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                        bottomType = OUTPUT_BOTTOM;
                    }
                }
                //dump in the appropriate OCL bottom graphic
                if( bottomType == INPUT_OUTPUT_BOTTOM ){
                    lookingFor = "ocl_input_and_output_bottom";
                    mbImage = getImageForSymbolName("ocl_input_and_output_bottom");
                }else if( bottomType == INPUT_BOTTOM ){
                    lookingFor = "ocl_input_bottom";
                    mbImage = getImageForSymbolName("ocl_input_bottom");
                }else if( bottomType == OUTPUT_BOTTOM ){
                    lookingFor = "ocl_output_bottom";
                    mbImage = getImageForSymbolName("ocl_output_bottom");
                }
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
            }
        } catch (DataConversionException e) {
            if (trace.general) trace.error(e.toString());
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"microblock symbol (" + lookingFor + ")"} );
        } catch (NullPointerException npe) {
            if (trace.general) trace.error(npe.toString());
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"microblock symbol (" + lookingFor + ")"} );
        }
    }
    

    private void drawAlertEvent(Element element, Graphics2D g2) {
        Attribute att;
        String lookingFor = "null";
        try{
            
            lookingFor = "position-left";
            att = element.getAttribute("position-left");
            int left = att.getIntValue();
            
            lookingFor = "position-top";
            att = element.getAttribute("position-top");
            int top = att.getIntValue();

            Element childElement = null;
            int unusedInputCount = 0;
            int mbTextSpacerFromLeft = 12;  //space before text on microblock symbols 

            lookingFor = "input";
            List listOfInputs = element.getChildren("input");

            // An Alert block with no input children draws nothing at all, not even its header.
            if(listOfInputs.size() > 0){
                Image mbImage = null;
                //dump on the Alert Event header graphic.
                lookingFor = "alert_event_top";
                mbImage = getImageForSymbolName("alert_event_top");
                g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);

                g2.setColor(EIKON_BLACK);
                g2.setFont(MICROBLOCK_FONT);
                
                /** now deal with the different inputs on the "Alert Event" microblock */
                for(int index = 0; index < listOfInputs.size(); index++){
                    childElement = (Element)listOfInputs.get(index);
                    lookingFor = "type";
                    att = childElement.getAttribute("type");
                    //ignore unused inputs 
                    if( !att.getValue().equalsIgnoreCase("unused")) {
                        if(unusedInputCount > 0) {
                            for(int count = 0; count < unusedInputCount; count++){
                                //add unused inputs (spacer symbol)
                                top = top + mbImage.getHeight(null);
                                lookingFor = "alert_event_spacer";
                                mbImage = getImageForSymbolName("alert_event_spacer");
                                g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);
                            }
                            unusedInputCount = 0; //reset count
                        }
                        //dump in normal input graphic and name it.
                        top = top + mbImage.getHeight(null);
                        lookingFor = "alert_event_input";
                        mbImage = getImageForSymbolName("alert_event_input");
                        g2.drawImage(mbImage, left, top,mbImage.getWidth(this), mbImage.getHeight(this), this);
                        //dump in the input name
                        att = childElement.getAttribute("name");
                        g2.drawString(att.getValue(), left + mbTextSpacerFromLeft, top + mbImage.getHeight(this));
                        //dump on jagged spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "alert_event_jagged_spacer";
                        mbImage = getImageForSymbolName("alert_event_jagged_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
                    }else{
                        // A missing "type" attribute ends up in the NullPointerException handler
                        // and stops the rest of the block.
                        unusedInputCount++; //total unused inputs before a used input.
                    }
                }

                lookingFor = "alert_event_bottom";
                mbImage = getImageForSymbolName("alert_event_bottom");
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
            }
        } catch (DataConversionException e) {
            if (trace.general) trace.error(e.getMessage());
            e.printStackTrace();
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"microblock symbol (" + lookingFor + ")"} );
        } catch (NullPointerException npe) {
            if (trace.general) trace.error(npe.toString());
            npe.printStackTrace();
            postError(ErrorNumber.DRAWING_ELEMENT_ERROR, new String[] {"microblock symbol (" + lookingFor + ")"} );
        }
    }

    /**
     * The table starts as name to zip entry name. After the first successful load the entry is
     * replaced by the decoded Image, so later lookups skip the zip.
     */
    private Image getImageForSymbolName(String symbolName){
        Image mbImage = null;

        /**
         * if the microblock image has been loaded already (as an object), just return that.
         */
        Object object = hashOfSymbolNameToFileName.get(symbolName);
        if(object instanceof Image) {
            mbImage = (Image)object;
        }else if(!"UNSUPPORTED".equals(symbolName)){
            try{
                // A name missing from the table gives a null here, and the NullPointerException
                // handler posts 8105 and returns null.
                String entryName = object.toString();
                ZipEntry entry = imageZipFile.getEntry(entryName);
                // An entry name absent from the jar returns null without any error being posted.
                if (entry != null) {
                    InputStream logicInputStream = imageZipFile.getInputStream(entry);
                    mbImage = getImageFromInputStream(logicInputStream, entry);
                    //set to image so the zip file does not have to be re-read again
                    hashOfSymbolNameToFileName.put(symbolName, mbImage);
                }
            } catch (IOException e) {
                if (trace.general) trace.error(e.getMessage());
                postError(ErrorNumber.MICROBLOCK_IMAGE_RETRIEVAL_ERROR, new String[] {symbolName, theEquipmentName} );
                mbImage = null;
            } catch (NullPointerException npe) {
                if (trace.general) trace.error(npe.getMessage());
                postError(ErrorNumber.MICROBLOCK_IMAGE_RETRIEVAL_ERROR, new String[] {symbolName, theEquipmentName} );
                mbImage = null;
            }
        }else if(trace.general){
            String message = "Encountered unsupported microblock symbol name \'\'" + symbolName + "\'\' in equipment \'\'" + theEquipmentName + "\'\'";
            trace.error(message);
        }
        
        return mbImage;
    }
    
    /**
     * A null file is ignored without any report.
     */
    public void saveImageAsFile(BufferedImage imageToEncode, File imageFile) {
            if (imageFile != null) {
                try{
                    // ImageIO reports a failed write as IOException. Both catch branches post 8102
                    // with the equipment name.
                    ImageIO.write(imageToEncode, "png", imageFile);
                } catch (FileNotFoundException fnfe) {
                    if (trace.general) trace.error("", fnfe);
                    postError(ErrorNumber.LOGIC_PAGE_GRAPHIC_FILE_ERROR, new String[] { theEquipmentName } );
                } catch (IOException ioe) {
                    if (trace.general) trace.error("", ioe);
                    postError(ErrorNumber.LOGIC_PAGE_GRAPHIC_FILE_ERROR, new String[] { theEquipmentName } );
                }
            }
    }

}
