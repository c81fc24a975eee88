/*
 * Interactive AWT window for watching and changing one control program while the simulator runs
 * it. The constructor loads a descriptor from an .equipment file, registers one simulated program
 * and builds a canvas that draws the file's embedded PNG with each block's output wire values on
 * top. It also builds a frame with edit boxes for the simulated step interval and for reading or
 * setting expressions. A listener repaints the canvas after each step and ends the process on any
 * simulator exception. Clicking a block selects its expression; right-clicking also toggles or
 * increments its Present_Value.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;
import com.callazo.green.gcp.MicroblockDescriptor;
import com.callazo.green.gcp.NibDescriptor;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Simulator tester or debugger
 * Allows user to run simulations with visual output
 */
public class SimulatorTester {

    /**
     * Package-private state shared by the inner frame, canvas and listeners.
     */
    String filename;
    int stepInterval;
    Simulator simulator;
    SimulatorCanvas canvas;
    SimulatorFrame frame;
    ControlProgramDescriptor info;
    /**
     * Blocks in execution order, used both for the wire overlay and for hit-testing mouse clicks.
     */
    MicroblockDescriptor[] blocks;
    SimulatedControlProgram scp;

    public static void main(String[] args){
        // UsageExit ends the process, so args[0] is never read when no arguments are given.
        if (args.length==0) UsageExit("No command line arguments given.");
        try{
            new SimulatorTester(args[0], 1000);
        }catch (Exception e){
            ErrorExit("Error creating simulator instance for \""+args[0]+"\"",e);
        }
    }

    private static void UsageExit(String message){
        System.out.println(message);
        System.out.println("Commandline options: <filename> ");
        System.exit(1);
    }

    private static void ErrorExit(String message, Throwable e){
        System.out.println(message);
        e.printStackTrace();
        System.exit(1);
    }

    SimulatorTester(String filename, int stepInterval) throws Exception {
        // The extension is added when missing, e.g. "plant" becomes "plant.equipment".
        if (!filename.endsWith(".equipment")) filename+=".equipment";
        this.filename=filename;
        this.stepInterval=stepInterval;
        // The same file is opened again as a zip by SimulatorCanvas to read its background image.
        info=new ControlProgramDescriptorImplFromGCPXML(filename);
        blocks=info.getBlocksInExecutionOrder();
        simulator =new SimulatorImpl();
        scp=simulator. createControlProgram(info);
        // The canvas must exist before the frame, because the frame's constructor adds it; the
        // canvas reads the frame field only later, inside its click handler.
        canvas=new SimulatorCanvas();
        frame=new SimulatorFrame();
        simulator.addSimulatorListener(new SimulatorListener(){
            public void stepComplete() {
                canvas.repaint();
            }

            public void reportException(Exception e) {
                ErrorExit("Simulator Error.",e);
            }
        });
        // Set before start(), because start() reads the interval when it schedules the timer.
        simulator.setRealTimeStepInterval(stepInterval);
        simulator.start();
    }

    public  class SimulatorFrame extends Frame{



        TextComponent simulatedStepIntervalEditBox=new TextField();
        TextComponent valueEditBox=new TextField();
        TextComponent expressionEditBox=new TextField();
        Choice expressionsChoice=new Choice();

        public SimulatorFrame()  throws Exception {
            addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            simulatedStepIntervalEditBox.setEditable(true);
            // Initial text only; the simulator's interval changes only when Enter is typed in this
            // box.
            simulatedStepIntervalEditBox.setText("1000");
            simulatedStepIntervalEditBox.addKeyListener(new KeyListener(){

                public void keyTyped(KeyEvent e) {
                    // Enter commits the text; non-numeric input raises NumberFormatException,
                    // whose message then replaces the text in the box.
                    if (e.getKeyChar()=='\n'){
                        try{
                            simulator.setSimulatedTimeStepInterval(Integer.parseInt(simulatedStepIntervalEditBox.getText()));
                        }catch(Exception e1){
                            simulatedStepIntervalEditBox.setText("<error> "+e1);
                        }
                    }
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }


            });
            valueEditBox.setEditable(true);
            valueEditBox.setText("see or edit value here");
            valueEditBox.addKeyListener(new KeyListener(){

                public void keyTyped(KeyEvent e) {
                    if (e.getKeyChar()=='\n'){
                        try{
                            // Writes the text of this box to whatever expression is currently in
                            // expressionEditBox, so both boxes must be filled first.
                            scp. evalAndSet(expressionEditBox.getText(), valueEditBox.getText());
                        }catch(Exception e1){
                            valueEditBox.setText("<error> "+e1);
                        }
                    }
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }


            });
            expressionEditBox.setEditable(true);
            expressionEditBox.setText("enter expression here or pick from list");
            expressionEditBox.addKeyListener(new KeyListener(){

                public void keyTyped(KeyEvent e) {
                    if (e.getKeyChar()=='\n'){
                        try{
                            // The evaluated result replaces the value box text; it is read once
                            // and not refreshed on later steps.
                            valueEditBox.setText( scp. eval(expressionEditBox.getText()));
                        }catch(Exception e1){
                            valueEditBox.setText("<error> "+e1);
                        }
                    }
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }


            });
            // Each choice entry is "<referenceName>/<expression>", e.g. block B1 with default
            // expression Present_Value gives "B1/Present_Value"; the canvas click handler relies
            // on that prefix.
            MicroblockDescriptor [] blocks=info.getBlocksInExecutionOrder();
            for (int i=0;i<blocks.length;i++){
                String mbName=blocks[i].getReferenceName();
                String []expressions=blocks[i].getDefaultExpressions();
                for (int j=0;j<expressions.length;j++){
                    expressionsChoice.add(mbName+"/"+expressions[j]);
                }
            }
            expressionsChoice.addItemListener(new ItemListener(){

                public void itemStateChanged(ItemEvent e) {
                    try{
                        expressionEditBox.setText(expressionsChoice.getSelectedItem());
                        // The value is read once at selection and is not refreshed as the
                        // simulation steps.
                        valueEditBox.setText( scp. eval(expressionEditBox.getText()));
                    }catch(Exception e1){
                        valueEditBox.setText("<error> "+e1);
                    }
                }

            });
            // With the Panel's default flow layout the four components sit side by side in the
            // order added.
            Panel variablesPanel=new Panel();
            variablesPanel.add(simulatedStepIntervalEditBox, BorderLayout.EAST);
            variablesPanel.add(expressionsChoice, BorderLayout.EAST);
            variablesPanel.add(expressionEditBox, BorderLayout.CENTER);
            variablesPanel.add(valueEditBox,BorderLayout.WEST);
            // Frame uses a border layout by default: drawing on top, controls below.
            add(canvas, BorderLayout.NORTH);
            add(variablesPanel, BorderLayout.SOUTH);
            pack();
            setVisible(true);
            //move the frame down and to the right a bit
            Point location=getLocationOnScreen();
            location.setLocation(location.getX()+100,location.getY()+100);
            setLocation(location);
        }
    }

    public class SimulatorCanvas extends Canvas {

        Image backgroundImage;
        List displayItems=new ArrayList();
        int imageWidth, imageHeight;

        /**
         * One overlay label: where it is drawn, where its value comes from and whether it is shown
         * as on/off.
         */
        private class MyDisplayItem{
            int x;
            int y;
            SimulationValue sv;
            boolean isDigital;

            public MyDisplayItem(int x, int y, SimulationValue sv,boolean isDigital) {
                this.x = x;
                this.y = y;
                this.sv = sv;
                this.isDigital=isDigital;
            }
        }

        public SimulatorCanvas() throws Exception {
            // The .equipment file is read as a zip with an entry "<basename>.png", e.g.
            // "dir/plant.equipment" opens "plant.png".
            ZippedFile zf = new ZippedFile(filename);
            InputStream is=zf.getInputStream(getBaseName(filename)+".png");
            backgroundImage=ImageIO.read(is);
            imageWidth=backgroundImage.getWidth(null);
            imageHeight=backgroundImage.getHeight(null);
            //Make up a set of outputs that we want to display
            for (int i=0;i<blocks.length;i++){
                NibDescriptor[]nibs=blocks[i].getNibDescriptors();
                for (int j=0;j<nibs.length;j++){
                    if (nibs[j].isOutput()) {
                        // Label at the block's right edge, y = top + position*8 + 8; e.g. top 40
                        // and position 2 give y 64, and paint draws it 4 pixels left of x.
                        displayItems.add(new MyDisplayItem(blocks[i].getRight(), blocks[i].getTop()+nibs[j].getPosition()*8+8, scp. createWireSimulationValue(blocks[i].getReferenceName(),nibs[j].getNumber()),nibs[j].isDigital()));
                    }
                }
            }
            addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e) {
                    Point p=e.getPoint();
                    double x=p.getX();
                    double y=p.getY();
                    // The scan covers every block in execution order.
                    for (int i=0;i<blocks.length;i++){
                        // Strict comparisons mean a click exactly on an edge misses; overlapping
                        // blocks each match and are each handled.
                        if (x> blocks[i].getLeft() && x< blocks[i].getRight() && y> blocks[i].getTop() && y< blocks[i].getBottom()){
                            //search the expression list for an entry of the clicked block
                            for (int j=frame.expressionsChoice.getItemCount()-1;j>=0;j--){
                                if (frame.expressionsChoice.getItem(j).startsWith(blocks[i].getReferenceName()+"/")){
                                    frame.expressionsChoice.select(j);
                                    frame.expressionsChoice.select(blocks[i].getReferenceName()+"/Present_Value");
                                    //programmatically simulate selection
                                    frame.expressionsChoice.getItemListeners()[0].itemStateChanged(null);
                                    // Right button: "true" and "false" are swapped, numbers go up
                                    // by one (e.g. "20.5" becomes "21.5"), and any other value is
                                    // left as it was because its parse error is swallowed.
                                    if (e.getButton()== MouseEvent.BUTTON3) {
                                        try{
                                            String path=blocks[i].getReferenceName()+"/Present_Value";
                                            String value= scp. eval(path);
                                            if (value.equals("true")){
                                                scp. evalAndSet(path,"false");
                                            }else if (value.equals("false")){
                                                scp. evalAndSet(path,"true");
                                            }else {
                                                float f=Float.parseFloat(value);
                                                scp. evalAndSet(path,Float.toString(f+1.0f));
                                            }
                                        }catch (NumberFormatException ee){
                                        }catch (Exception ee){
                                            //ignore
                                        }
                                    }
                                    // Ends the entry scan for this block; the outer loop still
                                    // checks the remaining blocks.
                                    break;
                                }
                            }
                            System.out.println("Selected: "+blocks[i].getTypeName()+"/"+blocks[i].getExecName()+" "+blocks[i].getReferenceName());
                            // The value text is selected and focused so typing replaces it and
                            // Enter writes it.
                            frame.valueEditBox.selectAll();
                            frame.valueEditBox.requestFocus();
                        }
                    }
                    super.mouseClicked(e);
                }
            });
        }

        public Dimension getPreferredSize() {
            // A zero or oversized size is capped and stored back in the fields, e.g. 1200x500
            // becomes 1000x500.
            if (imageWidth==0 || imageWidth>1000) imageWidth=1000;
            if (imageHeight==0|| imageHeight>700) imageHeight=700;
            return new Dimension(imageWidth,imageHeight);
        }

        /**
         * Painting directly, without AWT's default clear first; the background image covers the
         * previous frame anyway.
         */
        public void update(Graphics g) {
            paint(g);
        }

        public void paint(Graphics g) {
            g.drawImage(backgroundImage,0,0,null);
            // Labels are drawn in white.
            g.setColor(new Color(1.f,1.f,1.f));
            for (int i=0;i<displayItems.size();i++){
                MyDisplayItem displayItem=(MyDisplayItem)displayItems.get(i);
                Object value=displayItem.sv.getValue();
                String displayValue;
                // Booleans show as on/off; other values use toString, and on digital wires only
                // the exact text "0.0" shows off, so a Float 1.0 shows on.
                if (value instanceof Boolean){
                    displayValue=((Boolean)value).booleanValue() ? "on":"off";
                }else{
                    displayValue=value.toString();
                    if (displayItem.isDigital) {
                        displayValue=(displayValue.equals("0.0") ? "off" : "on");
                    }
                }
                g.drawString(displayValue,displayItem.x-4, displayItem.y);
            }
        }
    }

    /**
     * Provide a utility method that returns the file name part of a filepath
     * @param filepath The filepath
     * @return the basename, or the filename if the filepath is just a filename
     */
    private static String getBaseName(String filepath) {
        // Strips the directory after either separator, then the last extension, e.g.
        // "C:\dir/a.b.equipment" gives "a.b".
        String basename = filepath;
        if (basename.lastIndexOf('\\') != -1)
            basename = basename.substring(basename.lastIndexOf('\\') + 1);
        if (basename.lastIndexOf('/') != -1)
            basename = basename.substring(basename.lastIndexOf('/') + 1);
        if (basename.lastIndexOf('.') != -1)
            basename = basename.substring(0, basename.lastIndexOf('.'));
        return basename;
    }
}
