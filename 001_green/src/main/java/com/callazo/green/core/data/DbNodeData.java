/*
 * Holds one node's stored state. This is a set of fixed fields (type, own and parent id, reference
 * name, value, sort, children categories and a flag bit set) plus two parallel arrays of extended
 * attributes keyed by short attribute id. Typed getters and setters funnel into getString and
 * setString, which either pick a field or scan the arrays. Flags convert to and from letter
 * strings for XML. The same state is written to a binary stream, to XML attributes, and to a
 * '|'-separated override string. That string is computed against a defaults node and replayed with
 * applyOverrides. Most writes to the attribute arrays lock the instance, while the XML sort buffer
 * and the intern pool are shared statics with their own locks.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The database representation of a node - including all its attributes.
 */
public final class DbNodeData implements Cloneable, CoreNodeConstants
{
    /**
     * Checked only by setString for REFERENCE_NAME. readData, copy and clone assign the field
     * directly without this check.
     */
    public static final int REFERENCE_NAME_MAX_LENGTH = 60;

    /**
     * Its general switch gates the error messages written by computeEffectiveFlags.
     */
    private static final CJTrace trace = new CJTrace(DbNodeData.class);

    /**
     * Masks for dbFlags, set and cleared through setDbFlags. dbFlags is a separate bit set from
     * flags and never appears in XML or override output.
     */
    public static short HAS_EXTENDED_ATTRIBUTES = 1;
    public static short IS_XML_ONLY_NODE = 2;
    public static short DELETED = 4;

    /**
     * Read and written through getLong, setLong, getString and setString when the attribute is
     * PARENT_DBID.
     */
    private long parentDbid;
    private short nodeType;
    private String referenceName;
    private int flags;
    /**
     * Written in decimal by computeOverrides and compared against the defaults node there.
     */
    private int childrenCats;
    /**
     * Starts at -1, so a node never given a sort reads back -1 from getInt(SORT) and "-1" from
     * getString(SORT).
     */
    private short sort = -1;
    private String value;
    /**
     * Boxed. getLong(DBID), getString(DBID), writeData and ztest_equals unbox it, so it must be
     * set before those are called.
     */
    private Long dbidObj;
    /**
     * Copied by copy and clone but not written by writeData, so it is lost across a binary round
     * trip.
     */
    private short dbFlags;
    //
    // dbid and type are handled specially.
    //
    private short attrKeys[];
    /**
     * Parallel to attrKeys: slot i holds the value for id attrKeys[i]. A null value marks a
     * cleared attribute whose slot is kept for reuse.
     */
    private String attrValues[];
    /**
     * Count of used slots. The arrays may be longer, and every loop stops here, so entries at or
     * beyond it are ignored.
     */
    private int nextSlot;

    /**
     * The first added attribute allocates 5 slots, and each later overflow adds growSize (5) more.
     */
    private static final int initSize = 5;
    private static final int growSize = 5;

    // for performance testing only
    public static long numAdds = 0;
    public static long numGrows = 0;
    public static long numFirsts = 0; // difference is that this is the initial grow

    /**
     * Maps numeric ids, from the old binary format and from numeric override keys, to attribute
     * key names. It is filled on the first getMapping call.
     */
    private static String[] naKeys;
    /**
     * Returns the name stored at idx, or null for an unassigned gap such as 14, 23 or 142 to 149.
     * An idx outside 0 to 280 throws ArrayIndexOutOfBoundsException. Several indices hold the same
     * name, so the table cannot be reversed.
     */
    private static String getMapping(int idx)
    {
        if (naKeys == null)
        {
            // 281 entries cover indices 0 through 280, the highest one assigned below.
            naKeys = new String[281];

            naKeys[ 1] = "id";
            naKeys[ 2] = "p-id";
            naKeys[ 3] = "type";
            naKeys[ 4] = "ref";
            naKeys[ 5] = "v";
            naKeys[ 6] = "s";
            naKeys[ 7] = "c";
            naKeys[ 8] = "U";
            naKeys[ 9] = "D";
            naKeys[10] = "O";
            naKeys[11] = "A";
            naKeys[12] = "R";
            naKeys[13] = "M";
            naKeys[15] = "P";
            naKeys[16] = "B";
            naKeys[17] = "*";
            naKeys[18] = "m";
            naKeys[19] = "b";
            naKeys[20] = "*";
            naKeys[21] = "dsp";
            naKeys[22] = "tmpl";
            naKeys[24] = "def";
            naKeys[25] = "dis-def";
            naKeys[26] = "tar";
            naKeys[27] = "tree-type";
            naKeys[28] = "trees";
            naKeys[29] = "actset";
            naKeys[30] = "actdis";
            naKeys[31] = "actdef";
            naKeys[32] = "default";
            naKeys[33] = "graphics";
            naKeys[34] = "properties";
            naKeys[35] = "schedules";
            naKeys[36] = "events";
            naKeys[37] = "trends";
            naKeys[38] = "text";
            naKeys[39] = "expression";
            naKeys[40] = "acc";
            naKeys[41] = "acctyp";
            naKeys[42] = "inum";
            naKeys[43] = "ver";
            naKeys[44] = "pfs";
            naKeys[45] = "sfs";
            naKeys[46] = "ofs";
            naKeys[47] = "netnum";
            naKeys[48] = "mac-address";
            naKeys[49] = "media-type";
            naKeys[50] = "priv-view";
            naKeys[51] = "priv-edit";
            naKeys[52] = "priv-func";
            naKeys[53] = "members";
            naKeys[54] = "logic";
            naKeys[55] = "sccat";
            naKeys[56] = "evcat";
            naKeys[57] = "min";
            naKeys[58] = "max";
            naKeys[59] = "resnumerator";
            naKeys[60] = "resdenominator";
            naKeys[61] = "restolerance";
            naKeys[62] = "precision";
            naKeys[63] = "allowed";
            naKeys[64] = "charset";
            naKeys[65] = "maxlength";
            naKeys[66] = "resolution";
            naKeys[67] = "maxbits";
            naKeys[68] = "width";
            naKeys[69] = "height";
            naKeys[70] = "url";
            naKeys[71] = "up";
            naKeys[72] = "down";
            naKeys[73] = "disabled";
            naKeys[74] = "editurl";
            naKeys[75] = "alignment";
            naKeys[76] = "key";
            naKeys[77] = "max-programs";
            naKeys[78] = "max-expanders";
            naKeys[79] = "firmware";
            naKeys[80] = "notations";
            naKeys[81] = "mount";
            naKeys[82] = "vendor-id";
            naKeys[83] = "phone";
            naKeys[84] = "fax";
            naKeys[85] = "email";
            naKeys[86] = "web";
            naKeys[87] = "time-zone";
            naKeys[88] = "gmt-offset";
            naKeys[89] = "priority";
            naKeys[90] = "location";
            naKeys[91] = "phantom";
            naKeys[92] = "alt-disp";
            naKeys[93] = "week";
            naKeys[94] = "priv-feat";
            naKeys[95] = "task";
            naKeys[96] = "allownull";
            naKeys[97] = "screen-file";
            naKeys[98] = "T";
            naKeys[99] = "d";
            naKeys[100] = "*";
            naKeys[101] = "*";
            naKeys[102] = "device";
            naKeys[103] = "gcp-type";
            naKeys[104] = "lgnet-id";
            naKeys[105] = "last-scan";
            naKeys[106] = "gcp-text";
            naKeys[107] = "resources";
            naKeys[108] = "min-server-revision";
            naKeys[109] = "version";
            naKeys[110] = "site-number";
            naKeys[111] = "t";
            naKeys[112] = "parameters";
            naKeys[113] = "status";
            naKeys[114] = "table";
            naKeys[115] = "next-child-number";
            naKeys[116] = "tools-locked";
            naKeys[117] = "x";
            naKeys[118] = "reports";
            naKeys[119] = "C";
            naKeys[120] = "I";
            naKeys[121] = "source-tree-error";
            naKeys[122] = "disconnect";
            naKeys[123] = "tilde-parameter-path";
            naKeys[124] = "sourcetrees";
            naKeys[125] = "default-tab";
            naKeys[126] = "a";
            naKeys[127] = "summary";
            naKeys[128] = "cache-access";
            naKeys[129] = "simpleconfig";
            naKeys[130] = "subnet-mask";
            naKeys[131] = "default-gateway";
            naKeys[132] = "auto-ip-config";
            naKeys[133] = "bbmd-router";
            naKeys[134] = "use-default-ip-address";
            naKeys[135] = "link-type";
            naKeys[136] = "logic-popup-set";
            naKeys[137] = "w";
            naKeys[138] = "level";
            naKeys[139] = "S";
            naKeys[140] = "domain-priv";
            naKeys[141] = "sort-type";
            naKeys[150] = "vpw";
            naKeys[151] = "dnpw";
            naKeys[152] = "pd";
            naKeys[153] = "tpw";
            naKeys[154] = "on-target-delete";

            naKeys[197] = "child";
            naKeys[198] = "child-changed";
            naKeys[199] = "delete";

            // The blocks 200-209, 220-229 and 260-269 list variants of dsp, tmpl and alt-disp in
            // the same suffix order, so index - block base picks the same suffix in each block.
            naKeys[200] = "dsp_en";
            naKeys[201] = "dsp_zh";
            naKeys[202] = "dsp_ko";
            naKeys[203] = "dsp_default";
            naKeys[204] = "dsp_en_INT";
            naKeys[205] = "dsp_it";
            naKeys[206] = "dsp_de";
            naKeys[207] = "dsp_fr";
            naKeys[208] = "dsp_es";
            naKeys[209] = "dsp_zh_TW";

            naKeys[220] = "tmpl_en";
            naKeys[221] = "tmpl_zh";
            naKeys[222] = "tmpl_ko";
            naKeys[223] = "tmpl_default";
            naKeys[224] = "tmpl_en_INT";
            naKeys[225] = "tmpl_it";
            naKeys[226] = "tmpl_de";
            naKeys[227] = "tmpl_fr";
            naKeys[228] = "tmpl_es";
            naKeys[229] = "tmpl_zh_TW";

            naKeys[240] = "text";
            naKeys[241] = "text";
            naKeys[242] = "text";
            naKeys[243] = "text";
            naKeys[244] = "text";
            naKeys[245] = "text";
            naKeys[246] = "text";
            naKeys[247] = "text";
            naKeys[248] = "text";
            naKeys[249] = "text";

            naKeys[260] = "alt-disp_en";
            naKeys[261] = "alt-disp_zh";
            naKeys[262] = "alt-disp_ko";
            naKeys[263] = "alt-disp_default";
            naKeys[264] = "alt-disp_en_INT";
            naKeys[265] = "alt-disp_it";
            naKeys[266] = "alt-disp_de";
            naKeys[267] = "alt-disp_fr";
            naKeys[268] = "alt-disp_es";
            naKeys[269] = "alt-disp_zh_TW";
            
            naKeys[270] = "action";
            naKeys[271] = "actcat";
            naKeys[272] = "facet";
            naKeys[273] = "process-type";
            naKeys[274] = "uitype";
            naKeys[275] = "hidden";
            naKeys[276] = "locale";
            naKeys[277] = "actinst";
            naKeys[278] = "alturl";
            naKeys[279] = "promote-instances";
            naKeys[280] = "show-single-instances";
        }
        // Example: getMapping(5) returns "v", so an old-format attribute id 5 resolves through
        // NodeAttribute.lookup("v", true).
        return naKeys[idx];
    }
    /**
     * Appends a new slot without checking whether one already exists for the same id. setString
     * performs that search before calling here. The lock keeps two concurrent appends from taking
     * the same slot index.
     */
    private void addAttribute(NodeAttribute attr, String value)
    {
        synchronized(this)
        {
            // Counters for performance measurement only. Nothing else in the class reads them.
            numAdds++;
            if (attrKeys == null)
            {
                numFirsts++;
                ensureAttributeCapacity(initSize);
            }

            // Example: with 5 slots all used (nextSlot 5), the arrays grow to 10 and the 5
            // existing slots are copied over.
            if (nextSlot >= attrKeys.length)
            {
                numGrows++;
                ensureAttributeCapacity(attrKeys.length+growSize);
            }

            // Stored as the short id. Readers turn it back into an attribute with
            // NodeAttribute.lookup(short).
            attrKeys[nextSlot] = attr.getId();
            attrValues[nextSlot] = value;

            nextSlot++;
        }
    }

    /**
     * Only grows the arrays. A cap at or below the current length changes nothing, and cap <= 0
     * returns before any allocation, so null arrays stay null. readData uses it to size both
     * arrays to the incoming count in one step.
     */
    public void ensureAttributeCapacity(int cap)
    {
        if (cap <= 0)
            return;

        if (attrKeys == null)
        {
            attrKeys = new short[cap];
            attrValues = new String[cap];
        }
        else if (attrKeys.length < cap)
        {
            // Both new arrays get the old contents up to the old length. The tail holds key 0 and
            // null values until addAttribute fills it.
            short[] newKeys = new short[cap];
            String[] newValues = new String[cap];

            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(attrKeys, 0, newKeys, 0, attrKeys.length);
            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(attrValues, 0, newValues, 0, attrKeys.length);

            attrKeys = newKeys;
            attrValues = newValues;
        }
    }


    /**
     * DBID and PARENT_DBID come straight from the fields. Any other attribute is parsed from its
     * string form: a stored "12" returns 12, a missing one returns defVal, and non-numeric text
     * throws NumberFormatException.
     */
    public long getLong(NodeAttribute attr, long defVal)
    {
        if (attr == DBID)
            return dbidObj;

        if (attr == PARENT_DBID)
            return parentDbid;

        String rval = getString(attr, null);

        if (rval == null)
            return defVal;

        return Long.parseLong(rval);
    }

    /**
     * DBID and PARENT_DBID go to their fields. Everything else is stored as decimal text through
     * setString.
     */
    public void setLong(NodeAttribute attr, long val)
    {
        if (attr == DBID)
            dbidObj = new Long(val);
        else
            if (attr == PARENT_DBID)
                parentDbid = val;
            else
                setString(attr, CJIO.numToString(val));
    }


    /**
     * The order of checks matters. REFERENCE_NAME, SORT and NODE_TYPE are answered before the
     * extensible check and never return defVal; an unset reference name gives "". Flags answer
     * "true" or "false" from the bit set. Primary attributes read fields, and all others take the
     * first slot with a matching id.
     */
    public String getString(NodeAttribute attr, String defVal)
    {
        if (attr == REFERENCE_NAME)
            return referenceName == null ? "" : referenceName;

        if (attr == SORT)
            return CJIO.numToString(sort);

        if (attr == NODE_TYPE)
            return CJIO.numToString(nodeType);

        if (attr.isExtensible())
            throw new RuntimeException("Cannot get the base extensible attribute " + attr);

        if (attr.isFlag())
            return getFlag(attr) ? "true" : "false";

        if (attr.isPrimary())
        {
            // VALUE is the only primary attribute that falls back to defVal when unset.
            if (attr == VALUE)
                return value==null ? defVal : value;
            if (attr == CHILDREN_CATS)
                return CJIO.numToString(childrenCats);
            if (attr == DBID)
                return CJIO.numToString(dbidObj.longValue());
            if (attr == PARENT_DBID)
                return CJIO.numToString(parentDbid);
        }
        else
        {
            // Null arrays mean no extended attribute was ever added, so the answer is defVal.
            if (attrKeys != null)
            {
                int attrId = attr.getId();
                for (int i=0; i<nextSlot; i++)
                    if (attrKeys[i] == attrId)
                    {
                        String rval = attrValues[i];
                        // A slot whose value was cleared to null reads the same as a missing slot.
                        return rval==null ? defVal : rval;
                    }
            }
        }
        return defVal;
    }

    /**
     * Mirrors getString. Extensible base attributes are rejected. Flags set their bit when val
     * equals "true" ignoring case, and any other text clears it. Primary attributes are parsed
     * into fields, and the rest update an existing slot in place or append a new one.
     */
    public void setString(NodeAttribute attr, String val)
    {
        if (attr.isExtensible())
            throw new RuntimeException("Cannot set the base extensible attribute " + attr);

        // val must be non-null for a flag attribute, since equalsIgnoreCase is called on it.
        if (attr.isFlag())
            setFlag(attr, val.equalsIgnoreCase("true"));
        else if (attr.isPrimary())
        {
             // Primary attributes not named in this chain are ignored without error.
             if (attr == VALUE)
                 value = val;
             else if (attr == CHILDREN_CATS)
                 childrenCats = Integer.parseInt(val);
             else if (attr == REFERENCE_NAME)
             {
                 // Example: a 61-character name throws CoreIntegrityException and leaves the field
                 // unchanged. A null name is accepted.
                 if(val != null && val.length() > REFERENCE_NAME_MAX_LENGTH)
                     throw new CoreIntegrityException("Reference Name cannot be longer than " + REFERENCE_NAME_MAX_LENGTH + " characters");
                 referenceName = val;
             }
             else if (attr == SORT)
                 sort = Short.parseShort(val);
             else if (attr == NODE_TYPE)
                nodeType = Short.parseShort(val);
             else if (attr == DBID)
                 dbidObj = new Long(val);
             else if (attr == PARENT_DBID)
                 parentDbid = Long.parseLong(val);
        }
        else
        {
            // Passing null for an extended attribute keeps or creates the slot with a null value,
            // which every reader treats as absent.
            if (attrKeys != null)
            {
                int attrId = attr.getId();
                for (int i=0; i<nextSlot; i++)
                    if (attrKeys[i] == attrId)
                    {
                        // Only the write is locked; the search above runs unlocked.
                        synchronized(this)
                        {
                            attrValues[i] = val;
                        }
                        return;
                    }
            }
            // Reached when there are no arrays yet or no slot carries this id.
            addAttribute(attr, val);
        }
    }


    /**
     * The three int-typed fields are returned directly. Others are parsed from getString, so "7"
     * gives 7, a missing attribute gives defVal, and non-numeric text throws.
     */
    public int getInt(NodeAttribute attr, int defVal)
    {
        if (attr == NODE_TYPE)
            return nodeType;

        if (attr == SORT)
            return sort;

        if (attr == CHILDREN_CATS)
            return childrenCats;

        String rval = getString(attr, null);

        if (rval == null)
            return defVal;

        return Integer.parseInt(rval);
    }

    /**
     * sort and nodeType are narrowed by cast. Example: 40000 stored as a short becomes -25536.
     */
    public void setInt(NodeAttribute attr, int val)
    {
        if (attr == CHILDREN_CATS)
            childrenCats = val;
        else if (attr == SORT)
            sort = (short)val;
        else
            if (attr == NODE_TYPE)
                nodeType = (short)val;
            else
                setString(attr, CJIO.numToString(val));
    }


    /**
     * The int result is narrowed by cast, so values outside the short range wrap instead of
     * failing.
     */
    protected short getShort(NodeAttribute attr, short defVal)
    {
        return (short)getInt(attr, defVal);
    }

    protected void setShort(NodeAttribute attr, short val)
    {
        setInt(attr, val);
    }


    /**
     * Tests the attribute's own mask against flags. A mask with several bits counts as set if any
     * of them is set.
     */
    public boolean getFlag(NodeAttribute attr)
    {
        return (flags & attr.getDbFlagBit()) != 0;
    }

    /**
     * Sets or clears only the attribute's own bits and leaves every other bit unchanged.
     */
    public void setFlag(NodeAttribute attr, boolean val)
    {
        if (val)
            flags |= attr.getDbFlagBit();
        else
            flags &= ~ attr.getDbFlagBit();
    }


    /**
     * Flags just clear their bit. VALUE and REFERENCE_NAME have their fields nulled, and then the
     * first slot with this id gets a null value. The slot stays and nextSlot does not shrink, so a
     * later setString reuses it.
     */
    protected void clearAttribute(NodeAttribute attr)
    {
        if (attr.isFlag())
        {
            setFlag(attr, false);
            return;
        }

        if (attr == VALUE)
            value = null;
        else if (attr == REFERENCE_NAME)
            referenceName = null;

        // Locked so the slot search and the write see the same arrays as a concurrent
        // addAttribute.
        synchronized(this)
        {
            if (attrKeys != null)
            {
                int attrId = attr.getId();
                for (int i=0; i<nextSlot; i++)
                    if (attrKeys[i] == attrId)
                    {
                        attrValues[i] = null;
                        break;
                    }
            }
        }
    }
    
    /**
     * Clears DISPLAY_NAME first. It then nulls every slot whose attribute is attr itself or has
     * attr as its base attribute, not just the first. The slots remain for reuse.
     */
    protected void clearAttributeAndExtensions(NodeAttribute attr)
    {
       clearAttribute(DISPLAY_NAME);
       synchronized(this)
       {
           if (attrKeys != null)
           {
               for (int i=0; i<nextSlot; i++)
               {
                    // Resolves each used slot's short id back to its attribute so its base
                    // attribute can be compared.
                    NodeAttribute testAttr = NodeAttribute.lookup(attrKeys[i]);
                    // Matches the attribute itself or any extension of it, and clears every
                    // match.
                    if (attr == testAttr || attr == testAttr.getBaseAttribute())
                    {
                        attrValues[i] = null;
                    }
               }
           }
       }
    }


    /**
     * Builds the list in this order: core attributes (with VALUE dropped when unset), then
     * extended attributes with non-null values in slot order, then every flag attribute. The
     * initial capacity is the largest possible size.
     */
    public List getNodeAttributes()
    {
        List core = NodeAttribute.getCoreAttributes();
        List flags = NodeAttribute.getAllFlags();
        List list = new ArrayList(core.size()+flags.size()+nextSlot);

        list.addAll(core);

        if (value == null)
            list.remove(CoreNode.VALUE);

        if (attrKeys != null)
            for (int i=0; i<nextSlot; i++)
                if (attrValues[i] != null)
                    list.add(NodeAttribute.lookup(attrKeys[i]));

        list.addAll(flags);
        return list;
    }


    /**
     * Returns the internal array itself, not a copy. It is null when nothing was added and may be
     * longer than the used count.
     */
    public short[] getAttrIds()
    {
        return attrKeys;
    }

    /**
     * Internal array, parallel to getAttrIds, with the same length and unused tail.
     */
    public String[] getAttrValues()
    {
        return attrValues;
    }

    public Long getDbidObject()
    {
        return dbidObj;
    }

    public void setDbidObject(Long dbidObject)
    {
        dbidObj = dbidObject;
    }

    public long getParentDbid()
    {
        return parentDbid;
    }

    public int getAllFlagBits()
    {
        return flags;
    }
    
    /**
     * Replaces the whole bit set without the carry-over and checks applied by
     * computeEffectiveFlags.
     */
    public void setAllFlagBits(int flags)
    {
        this.flags = flags;
    }

    public short getDbFlags()
    {
        return dbFlags;
    }

    /**
     * Example: mask DELETED (4) with true sets that bit in dbFlags, and with false clears it. The
     * other bits are untouched.
     */
    public void setDbFlags(short mask, boolean value)
    {
        if (value)
            dbFlags |= mask;
        else
            dbFlags &= ~mask;
    }

    /**
     * Computes the flags of this node from the given flag letters, keeping the
     * flags of the current set that cannot be given as letters.
     */
    int computeEffectiveFlags(String flagStr)
    {
        int tempFlags = 0;
        // Bits 0x32080 can't be given as letters, so they are carried over from the current flags.
        // For nodes in either category, 0x9000 (the 'b' and 'd' bits) is carried over too, and the
        // 'b' and 'd' letters below are then ignored.
        boolean preserveBlobAndDelta = NodeType.isInCategory(nodeType, 131072)
                || NodeType.isInCategory(nodeType, 262144);
        tempFlags = flags & 0x32080;
        if (preserveBlobAndDelta)
            tempFlags |= (flags & 0x9000);
        // Letters may come in any order and may repeat. An empty string keeps only the carried
        // bits. Example: flags 0x80 without 0x1000, string "Ub", node in neither category: start
        // at 0x80, 'U' adds 0x1, 'b' is refused with an error trace, result 0x81.
        if (flagStr.length() > 0)
        {
            for (int i=0, len = flagStr.length(); i<len; i++)
            {
                switch (flagStr.charAt(i))
                {
                    case 'U': tempFlags |= 0x1;
                        break;
                    case 'D': tempFlags |= 0x2;
                        break;
                    case 'O': tempFlags |= 0x8;
                        break;
                    case 'R': tempFlags |= 0x20;
                        break;
                    case 'A': tempFlags |= 0x10;
                        break;
                    case 'M': tempFlags |= 0x40;
                        break;
                    case 'P': tempFlags |= 0x200;
                        break;
                    case 'B': tempFlags |= 0x400;
                        break;
                    case 'm': tempFlags |= 0x800;
                        break;
                    case 'b':
                        // only set if allowed
                        if (!preserveBlobAndDelta)
                        {
                            // 'b' is refused when bit 0x80 is set but 0x1000 is not, or when any
                            // bit of 0x32000 is set. Both tests read the current flags, not
                            // tempFlags.
                            if ((flags & 0x80) != 0 && (flags & 0x1000) == 0)
                            {
                                if (trace.general)
                                    trace.error("Cannot set IS_BLOB_MASTER on a node that already has children");
                                break;
                            }
                            else if ((flags & 0x32000) != 0)
                            {
                                if (trace.general)
                                    trace.error("Cannot set IS_BLOB_MASTER on a delta or blob child");
                                break;
                            }
                            // Reached when the node already had 0x1000, or has neither 0x80 nor
                            // any bit of 0x32000.
                            tempFlags |= 0x1000;
                        }
                        break;
                    case 'd':
                        if (!preserveBlobAndDelta)
                        {
                            // Same rules as 'b', applied to bit 0x8000.
                            if ((flags & 0x80) != 0 && (flags & 0x8000) == 0)
                            {
                                if (trace.general)
                                    trace.error("Cannot set IS_DELTA_MASTER on a node that already has children");
                                break;
                            }
                            else if ((flags & 0x32000) != 0)
                            {
                                if (trace.general)
                                    trace.error("Cannot set IS_DELTA_MASTER on a delta or blob child");
                                break;
                            }
                            tempFlags |= 0x8000;
                        }
                        break;
                     case 'T': tempFlags |= 0x4000;
                         break;
                     case 't': tempFlags |= 0x40000;
                         break;
                     case 'x': tempFlags |= 0x80000;
                         break;
                     case 'C': tempFlags |= 0x100000;
                         break;
                     case 'I': tempFlags |= 0x200000;
                         break;
                     case 'S': tempFlags |= 0x1000000;
                         break;
                     case 'a': tempFlags |= 0x400000;
                         break;
                     case 'w': tempFlags |= 0x800000;
                         break;
                     case 'F': tempFlags |= 0x8000000;
                         break;
                     case 'o': tempFlags |= 0x2000000;
                         break;
                     case 'h': tempFlags |= 0x4000000;
                         break;
                     // Any letter not listed aborts with CoreIntegrityException. Because
                     // setFlagsFromXml assigns only the returned value, flags stay as they were.
                     default:
                         String msg = "Invalid flag ("+flagStr.charAt(i)+") !!";
                         if (trace.general)
                             trace.error(msg);
                         throw new CoreIntegrityException(msg);
                }
            }
        }
        // 'm' (0x800) always brings in 0x80. That bit is in the never-written set 0x32080, so
        // writeXmlAttributes drops it and this line restores it on reading. Example: "m" yields
        // 0x880.
        if ((tempFlags & 0x800) != 0)
            tempFlags |= 0x80;

        return tempFlags;
    }

    /**
     * Assigns only after computeEffectiveFlags returns, so a rejected string leaves flags
     * unchanged.
     */
    public void setFlagsFromXml(String flagStr)
    {
        flags = computeEffectiveFlags(flagStr);
    }

    /**
     * Shared scratch array indexed by attribute id. It is used only under the DbNodeData.class
     * lock in writeXmlAttributes and emptied after each use.
     */
    private static String[] sortAttrs = new String[NodeAttribute.getMaxAttributeNumber()];
    /**
     * All bits except 0x32000, the same mask the override methods spell out as ~0x32000.
     */
    private static final int IMPORTANT_FLAGS = ~0x32000;
    
    /**
     * Writes the reference name, the value, the flag letters, and then the extended attributes in
     * ascending id order. replaceNAs and replaceValues are parallel lists: an attribute at index k
     * of replaceNAs is written with replaceValues[k], or omitted when that is null. For extended
     * attributes, replacement applies only to those holding a non-null value.
     */
    public void writeXmlAttributes(XmlPrintWriter out, int indent, List replaceNAs, List replaceValues)
    {
        out.writeXmlItem(REFERENCE_NAME.toString(), referenceName, indent);
        // VALUE is replaced even when this node's own value is null.
        if (replaceNAs != null && replaceNAs.contains(VALUE))
        {
            String replaceValue = (String) replaceValues.get(replaceNAs.indexOf(VALUE));
            if (replaceValue != null)
                out.writeXmlItem(VALUE.toString(), replaceValue, indent);
        }
        else
            if (value != null)
                out.writeXmlItem(VALUE.toString(), value, indent);
        int dontWriteBits = 0x32080;
        // Bits 0x32080 are never written as letters. Example: flags 0x21 print flags="UR", while
        // flags 0x80 alone print no flags attribute at all.
        int useFlags = flags & ~0x32080;
        if (useFlags != 0)
        {
            out.ensure(10, indent);
            out.print(" flags=\"");
            // Letters come out in this fixed order. computeEffectiveFlags accepts them in any
            // order.
            if ((useFlags & 0x1) != 0)
                out.write('U');
            if ((useFlags & 0x2) != 0)
                out.write('D');
            if ((useFlags & 0x8) != 0)
                out.write('O');
            if ((useFlags & 0x20) != 0)
                out.write('R');
            if ((useFlags & 0x10) != 0)
                out.write('A');
            if ((useFlags & 0x40) != 0)
                out.write('M');
            if ((useFlags & 0x200) != 0)
                out.write('P');
            if ((useFlags & 0x400) != 0)
                out.write('B');
            if ((useFlags & 0x800) != 0)
                out.write('m');
            if ((useFlags & 0x1000) != 0)
                out.write('b');
            if ((useFlags & 0x4000) != 0)
                out.write('T');
            if ((useFlags & 0x8000) != 0)
                out.write('d');
            if ((useFlags & 0x40000) != 0)
                out.write('t');
            if ((useFlags & 0x80000) != 0)
                out.write('x');
            if ((useFlags & 0x100000) != 0)
                out.write('C');
            if ((useFlags & 0x200000) != 0)
                out.write('I');
            if ((useFlags & 0x400000) != 0)
                out.write('a');
            if ((useFlags & 0x800000) != 0)
                out.write('w');
            if ((useFlags & 0x1000000) != 0)
                out.write('S');
            if ((useFlags & 0x2000000) != 0)
                out.write('o');
            if ((useFlags & 0x4000000) != 0)
                out.write('h');
            if ((useFlags & 0x8000000) != 0)
                out.write('F');
            out.print('"');
            
        }
        // Class-level lock because sortAttrs is shared by every instance.
        synchronized (DbNodeData.class)
        {
        // The attribute numbering can grow after this class loads, so the buffer is reallocated to
        // the current maximum.
        if (sortAttrs.length < NodeAttribute.getMaxAttributeNumber())
            sortAttrs = new String[NodeAttribute.getMaxAttributeNumber()];
        if (attrKeys != null)
        {
            // Placing each value at index = id sorts the attributes by id. If an id appears in two
            // slots, the later slot's value wins.
            for (int i = 0; i < nextSlot; i++)
                if (attrValues[i] != null)
                    sortAttrs[attrKeys[i]] = attrValues[i];
            // Scans the whole buffer, including ids this node lacks, so the cost follows the
            // maximum attribute number.
            for (int i=0; i<sortAttrs.length; i++)
            {
                if (sortAttrs[i] != null && i != NEXT_BLOB_DBID.getId()) // NEXT_BLOB_DBID is never written
                {
                    int replaceIndex = -1;
                    if (replaceNAs != null)
                    {
                        // Linear search by id; the first matching entry decides the replacement.
                        for (int i2=0; i2<replaceNAs.size(); i2++)
                        {
                            NodeAttribute na = (NodeAttribute) replaceNAs.get(i2);
                            if (na.getId() == i)
                            {
                                replaceIndex = i2;
                                break;
                            }
                        }
                    }
                    if (replaceIndex != -1)
                    {
                        // the original value is replaced, possibly with null to eliminate it
                        String replaceValue = (String) replaceValues.get(replaceIndex);
                        if (replaceValue != null)
                            out.writeXmlItem(NodeAttribute.lookup((short) i).toString(), replaceValue, indent);
                    }
                    else
                        out.writeXmlItem(NodeAttribute.lookup((short) i).toString(), sortAttrs[i], indent);
                }
            }
            // Emptied so the next call, from any instance, starts with no leftover values.
            Arrays.fill(sortAttrs, null);
        }
        }
    }

    /**
     * Builds a '|'-separated diff of this node against defData of the same node type, for
     * applyOverrides to replay. Entries are "key=escaped value" to set and "key!" to clear, and
     * the result is null when nothing differs. Fixed-field entries end with '|' and extended ones
     * start with it. StringTokenizer skips empty tokens, so both shapes parse.
     */
    public String computeOverrides(DbNodeData defData)
    {
        if (nodeType != defData.nodeType)
            throw new IllegalArgumentException("Definition cannot differ by nodeType");

        StringBuffer buf=null;
        // Example: own value null and default "5" add VALUE's key followed by "!|". A differing
        // non-null value adds key=escaped value followed by '|'.
        if (value == null)
        {
            if (defData.value != null)
            {
                if (buf == null)
                    buf = new StringBuffer(50);
                buf.append(VALUE.getKey());
                buf.append('!');
                buf.append('|');
            }
        }
        else  // value != null
        {
            if (!value.equals(defData.value))
            {
                if (buf == null)
                    buf = new StringBuffer(50);
                buf.append(VALUE.getKey());
                buf.append('=');
                buf.append(escapePipes(value));
                buf.append('|');
            }
        }
        // The whole flag int is written in decimal under IS_UPLOADED's key, not as letters. Bits
        // 0x32000 are left out of both the comparison and the output; for example, flags 0x21
        // write "=33".
        if ((flags & ~0x32000) != (defData.flags & ~0x32000))
        {
            if (buf == null)
                buf = new StringBuffer(50);
            buf.append(IS_UPLOADED.getKey());
            buf.append('=');
            buf.append(flags & ~0x32000);
            buf.append('|');
        }
        if (childrenCats != defData.childrenCats)
        {
            if (buf == null)
                buf = new StringBuffer(50);
            buf.append(CHILDREN_CATS.getKey());
            buf.append('=');
            buf.append(childrenCats);
            buf.append('|');
        }
        if (attrKeys != null)
        {
            // The label lets the inner search jump to the next own slot once the first matching
            // default slot has been handled.
            o:
            for (int i=0; i<nextSlot; i++)
            {
                short key = attrKeys[i];
                String val = attrValues[i];
                if (defData.attrKeys != null)
                {
                    for (int j=0; j<defData.nextSlot; j++)
                    {
                        // Only the first default slot with this key is compared.
                        if (defData.attrKeys[j] == key)
                        {
                            String defVal = defData.attrValues[j];
                            if (val == null)
                            {
                                if (defVal != null)
                                {
                                    if (buf == null)
                                        buf = new StringBuffer(50);
                                    buf.append('|');
                                    buf.append(NodeAttribute.lookup(key).getKey());
                                    buf.append('!');
                                }
                                continue o;
                            }
                            else  //  val != null
                            {
                                if (!val.equals(defVal))
                                {
                                    if(buf == null)
                                        buf = new StringBuffer(50);
                                    buf.append('|');
                                    buf.append(NodeAttribute.lookup(key).getKey());
                                    buf.append('=');
                                    buf.append(escapePipes(val));
                                }
                                continue o;
                            }
                        }
                    }
                }
                // Reached when defaults lack this key. The key is written only if this node holds
                // a value for it.
                if (val != null)
                {
                    if (buf == null)
                        buf = new StringBuffer(50);
                    buf.append('|');
                    buf.append(NodeAttribute.lookup(key).getKey());
                    buf.append('=');
                    buf.append(escapePipes(val));
                }
            }
        }

        // Second pass: keys in the defaults with no slot here get "|key!", whatever the default's
        // value. Keys present in both were settled in the first pass.
        if (defData.attrKeys != null)
        {
            o:
            for (int i=0; i<defData.nextSlot; i++)
            {
                short key = defData.attrKeys[i];
                if (attrKeys != null)
                {
                    for (int j=0; j<nextSlot; j++)
                    {
                        if (attrKeys[j] == key)    // if it is in both
                            continue o;    // then nothing to do
                    }
                }
                // it is only in the defaults
                if (buf == null)
                    buf = new StringBuffer(50);
                buf.append('|');
                buf.append(NodeAttribute.lookup(key).getKey());
                buf.append('!');
            }
        }
        return buf == null ? null : buf.toString();
    }

    /**
     * Replays a string from computeOverrides or getNewOverride onto this node. Each "key=value"
     * token sets an attribute and each "key!" token clears it. Numeric keys are translated by
     * getMapping, IS_UPLOADED replaces the whole flag set, and keys that resolve to no attribute
     * are skipped.
     */
    public void applyOverrides(String overrideData)
    {
        if (overrideData == null)
            return;


        StringTokenizer strtok = new StringTokenizer(overrideData, "|");
        while (strtok.hasMoreTokens())
        {
            String tok = strtok.nextToken();
            int eqindx = tok.indexOf('=');
            String key = null;
            String value = null;
            // A token without '=' is taken to end in '!', which is dropped. Example: "ref!" gives
            // key "ref" and a null value.
            if (eqindx == -1)
                key = tok.substring(0, tok.length() - 1);
            else
            {
                // Splits at the first '=', so the value itself may contain '='.
                key = tok.substring(0, eqindx);
                value = unescapePipes(tok.substring(eqindx + 1));
            }
            // Example: token "5=abc" has key "5", which getMapping turns into "v".
            if (Character.isDigit(key.charAt(0)))
                key = getMapping(Short.parseShort(key));
            NodeAttribute na = NodeAttribute.lookup(key);
            // IS_UPLOADED needs a "=number" token; a "!" form gives a null value and
            // Integer.parseInt throws NumberFormatException.
            if (na == IS_UPLOADED)
                flags = Integer.parseInt(value);
            else if (na != null)
                setString(na, value);
        }
    }

    /**
     * Rebuilds an instance's override string after its defaults changed. This node holds the new
     * defaults, and oldOverride was computed against old defaults whose flags were oldDefFlags.
     * Entries that still differ from the new defaults are kept and the rest are dropped. The
     * result is null when none remain.
     */
    public String getNewOverride(String oldOverride, int oldDefFlags)
    {
        if (oldOverride == null)
            return null;

        StringTokenizer strtok = new StringTokenizer(oldOverride, "|");
        StringBuffer buf=null;
        while (strtok.hasMoreTokens())
        {
            String tok = strtok.nextToken();
            int eqindx = tok.indexOf('=');
            String key = null;
            String value = null;
            if (eqindx == -1)
                key = tok.substring(0, tok.length() - 1);
            else
            {
                key = tok.substring(0, eqindx);
                value = unescapePipes(tok.substring(eqindx + 1));
            }
            if (Character.isDigit(key.charAt(0)))
                key = getMapping(Short.parseShort(key));
            NodeAttribute na = NodeAttribute.lookup(key);
            if (na == IS_UPLOADED)
            {
                // Example: old default 0x1, old instance 0x3, new default 0x21. differ = 0x2 and
                // keepOld = 0x2, keepNewDef = ~0x2 & 0x21 = 0x21, so newInst = 0x23. That differs
                // from 0x21, so 35 is written.
                int oldInstFlags = Integer.parseInt(value);
                int flagsThatDiffer = oldDefFlags ^ oldInstFlags;
                int keepOldInstFlags = flagsThatDiffer & oldInstFlags;
                // Bits the instance had turned on relative to the old default are kept. All other
                // bits, including ones it had turned off, follow the new defaults.
                int keepNewDefFlags = (~keepOldInstFlags) & getAllFlagBits();
                int newInstFlags = keepOldInstFlags | keepNewDefFlags;
                if ((newInstFlags & ~0x32000) != (getAllFlagBits() & ~0x32000))
                {
                    if (buf==null)
                        buf = new StringBuffer(50);
                    buf.append(IS_UPLOADED.getKey());
                    buf.append('=');
                    buf.append(newInstFlags & ~0x32000);
                    buf.append('|');
                }
            }
            else if (na != null)
            {
                String newDefVal = getString(na, null);
                // A clear entry survives only if the new defaults now hold a value for that key.
                if (value == null)
                {
                    if (getString(na, null) != null)
                    {
                        if (buf==null)
                            buf = new StringBuffer(50);
                        // The key is written as resolved, so a numeric key from an old string
                        // comes out as its name.
                        buf.append(key);
                        buf.append('!');
                        buf.append('|');
                    }
                }
                else        // value != null
                {
                    // A set entry survives only if its value differs from the new default's.
                    if (!value.equals(newDefVal))
                    {
                        if (buf==null)
                            buf = new StringBuffer(50);
                        buf.append(key);
                        buf.append('=');
                        buf.append(escapePipes(value));
                        buf.append('|');
                    }
                }
            }
            else
                CJProduct.logFault("Could not resolve key (" + key + ") to NodeAttribute.");
        }
        if (buf==null || buf.length() == 0)
            return null;

        return buf.toString();
    }


    /**
     * Parallel tables: entry i of pipeCharList lines up with entry i of pipeStringList. They pair
     * backslash with a doubled backslash and pipe with backslash-1.
     */
    private static final char[] pipeCharList = new char[] {'\\', '|'};
    private static final String[] pipeStringList = new String[] {"\\\\", "\\1"};

    /**
     * Hands the char-to-string tables to CJIO.escape. unescapePipes passes the same tables in the
     * reverse roles.
     */
    private String escapePipes(String s)
    {
        return CJIO.escape(s, pipeCharList, pipeStringList, false);
    }
    
    private String unescapePipes(String s)
    {
        return CJIO.unescape(s, pipeStringList, pipeCharList);
    }
    
    /**
     * Shallow copy of the fields, plus separate copies of both attribute arrays. Slot edits on the
     * clone therefore never reach the original, while the immutable strings are shared.
     */
    @Override
    public Object clone()
    {
        DbNodeData cloneData = null;

        try
        {
            cloneData = (DbNodeData)super.clone();
            if (attrKeys != null)
            {
                cloneData.attrKeys = attrKeys.clone();
                cloneData.attrValues = attrValues.clone();
            }
        }
        catch (CloneNotSupportedException ex)
        {
        }
        // Null only if super.clone throws, which cannot happen because this class implements
        // Cloneable.
        return cloneData;
    }
    
    // Copies all fields of the given data, with its own copies of the attribute arrays.
    public void copy(DbNodeData copy)
    {
        // Shares the same Long instance, which is immutable.
        dbidObj = copy.dbidObj;
        parentDbid = copy.parentDbid;
        nodeType = copy.nodeType;
        flags = copy.flags;
        dbFlags = copy.dbFlags;
        childrenCats = copy.childrenCats;
        sort = copy.sort;
        referenceName = copy.referenceName;
        value = copy.value;
        // A source without arrays resets this node to none, dropping any slots it had.
        if(copy.attrKeys == null)
        {
            attrKeys = null;
            attrValues = null;
            nextSlot = 0;
        }
        else
        {
            attrKeys = copy.attrKeys.clone();
            attrValues = copy.attrValues.clone();
            nextSlot = copy.nextSlot;
        }
    }

    /**
     * Counts used slots with non-null values. writeData writes exactly this many entries, and
     * readData reads this count back.
     */
    private int calculateNumAttributes()
    {
        int size = nextSlot;
        for (int i=0; i<nextSlot; i++)
            if (attrValues[i] == null)
                size--;

        return size;
    }
    /**
     * Negative so readData can tell it apart from the old format, whose first short was a
     * non-negative node type.
     */
    private static final short SPECIAL_VERSION = -1;

    /**
     * Layout: version marker, node type, reference name, flags, children categories, sort, value,
     * dbid, then the count and that many key/value pairs. Extended keys are written as attribute
     * key strings, and null-valued slots are skipped. The dbid is unboxed, so it must be set.
     */
    public void writeData(ObjectOutputStream out) throws IOException
    {
        out.writeShort(SPECIAL_VERSION);
        out.writeShort(nodeType);
        writeUTFHelper(referenceName, out);
        out.writeInt(flags);
        out.writeInt(childrenCats);
        out.writeShort(sort);
        writeUTFHelper(value, out);
        out.writeLong(dbidObj);


        // The count excludes null slots, matching the pairs written by the loop below.
        int size = calculateNumAttributes();
        out.writeInt(size);

        for (int i=0; i<nextSlot; i++)
        {
            String val = attrValues[i];
            if (val != null)
            {
                out.writeUTF(NodeAttribute.lookup(attrKeys[i]).getKey());
                out.writeUTF(val);
            }
        }
    }

    /**
     * The leading boolean distinguishes null from "". writeUTF throws UTFDataFormatException when
     * the encoded text exceeds 65535 bytes.
     */
    private static void writeUTFHelper(String data, ObjectOutput out) throws IOException
    {
        if (data == null)
            out.writeBoolean(false);
        else
        {
            out.writeBoolean(true);
            out.writeUTF(data);
        }
    }

    /**
     * Must mirror writeUTFHelper exactly: one boolean, then text only when it is true.
     */
    private static String readUTFHelper(ObjectInput in) throws IOException
    {
        boolean hasRef = in.readBoolean();
        if (hasRef)
        {
            return in.readUTF();
        }
        else
          return null;
    }

    /**
     * Reads the layout of writeData, plus the old layout without a version marker, where each
     * attribute key is a short id resolved through getMapping.
     */
    public static DbNodeData readData(ObjectInputStream in) throws IOException
    {
        DbNodeData data = new DbNodeData();
        short version = in.readShort();
        // Example: a first short of 12 means the old format with node type 12, while -1 means the
        // current format with the node type read next.
        if (version >= 0)
        {
            // old format: the first short is the node type
            data.nodeType = version;
            version = 0;
        }
        else
            data.nodeType = in.readShort();
        data.referenceName = readUTFHelper(in);
        data.flags = in.readInt();
        data.childrenCats = in.readInt();
        data.sort = in.readShort();
        data.value = readUTFHelper(in);
        data.dbidObj = new Long(in.readLong());

        // nextSlot takes the stored count directly. A key that does not resolve leaves its slot
        // with key 0 and a null value, which every reader skips.
        data.nextSlot = in.readInt();

        data.ensureAttributeCapacity(data.nextSlot);
        for (int i=0; i<data.nextSlot; i++)
        {
            NodeAttribute na=null;
            if (version==0)
            {
                short oldId = in.readShort();
                na = NodeAttribute.lookup(getMapping(oldId), true);
            }
            else
            {
                String attrKey = in.readUTF();
                na = NodeAttribute.lookup(attrKey, true);
            }
            // The value is always read, even for an unresolved key, so the stream stays aligned
            // for the next pair.
            String value = in.readUTF();
            if (na != null)
            {
                data.attrKeys[i] = na.getId();
                data.attrValues[i] = value;
            }
        }

        return data;
    }

    /**
     * Shared pool mapping each string to its single kept instance. It grows until resetInternCache
     * empties it.
     */
    private static HashMap stringInterns = new HashMap();
    private static String emptyString = "";

    public static void resetInternCache()
    {
        synchronized (stringInterns)
        {
            stringInterns.clear();
        }
    }

    /**
     * Returns the pooled instance for s, adding s on first sight. Empty strings all map to one
     * constant. Example: two nodes whose value is "on" reference one String object after
     * internStrings.
     */
    private String intern(String s)
    {
        if (s.length() == 0)
            return emptyString;
        synchronized (stringInterns)
        {
            String newS = (String)stringInterns.get(s);
            if (newS != null)
                return newS;
            stringInterns.put(s, s);
            return s;
        }
    }

    /**
     * Replaces the reference name, the value and every non-null slot value with pooled instances.
     */
    public void internStrings()
    {
        if (referenceName != null)
            referenceName = intern(referenceName);
        if (value != null)
            value = intern(value);
        for (int i = 0; i < nextSlot; i++)
            if (attrValues[i] != null)
                attrValues[i] = intern(attrValues[i]);
    }
    
    /**
     * Compares the scalar fields and the dbid by long value, which must be set on both nodes.
     * Reference name and value are compared null-aware. Extended attributes are compared by their
     * non-null count, then by each key's value in other; dbFlags and slot order are not compared.
     */
    boolean ztest_equals(DbNodeData other)
    {
        if (other == null)
            return false;

        if (nodeType != other.nodeType)
            return false;
        if (flags != other.flags)
            return false;
        if (childrenCats != other.childrenCats)
            return false;
        if (sort != other.sort)
            return false;
        if (dbidObj.longValue() != other.dbidObj.longValue())
            return false;

        if (referenceName == null ? other.referenceName != null : !referenceName.equals(other.referenceName))
            return false;
        
        if (value == null ? other.value != null : !value.equals(other.value))
            return false;

        int thisSize = calculateNumAttributes();
        int otherSize = other.calculateNumAttributes();
        if (thisSize != otherSize)
            return false;

        for (int i=0; i<nextSlot; i++)
        {
            short thisKey = attrKeys[i];
            String thisVal = attrValues[i];
            if (thisVal != null)
            {
                String otherVal = null;
                for (int j=0; j<other.nextSlot; j++)
                    if (other.attrKeys[j] == thisKey)
                    {
                        otherVal = other.attrValues[j];
                        break;
                    }
                // otherVal stays null when other lacks the key or holds null for it, so the
                // comparison fails.
                if (!thisVal.equals(otherVal))
                    return false;
            }
        }


        return true;
    }

    /**
     * Writes each listed attribute as "key=value|" or "key!|" using getString, without escaping
     * pipes. The result is null only for an empty array, and an extensible base attribute makes
     * getString throw.
     */
    public String encodeOverrides(NodeAttribute attrs[])
    {
        StringBuffer buff = new StringBuffer();
        for (int i=0; i<attrs.length; i++)
        {
            NodeAttribute attr = attrs[i];
            String value = getString(attr, null);
            if (value != null)
            {
                buff.append(attr.getKey());
                buff.append('=');
                buff.append(value);
                buff.append('|');
            }
            else
            {
                buff.append(attr.getKey());
                buff.append("!|");
            }
        }

        if (buff.length() == 0)
            return null;
        else
            return buff.toString();
    }
}
