// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

/** A drawing object on a sheet; type 5 is a chart, 8 a picture. */
public class GRObject {
    private final String name;
    private final short type;
    private final GRObjectPos pos;
    private final String imageFileName;
    GRObject next;

    public GRObject(String name, short type, GRObjectPos pos, String imageFileName) {
        this.name = name; this.type = type; this.pos = pos; this.imageFileName = imageFileName;
    }

    public String getName() { return name; }
    public short getType() { return type; }
    public GRObjectPos getPos() { return pos; }
    public String getImageFileName() { return imageFileName; }
    public GRObject getNextObject() { return next; }
}
