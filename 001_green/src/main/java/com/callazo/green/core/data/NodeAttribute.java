package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of node attribute definitions. Every constructor registers the new instance in static
 * lists and maps, and any id, name or key clash ends the process.
 */
@SuppressWarnings("unchecked")
public class NodeAttribute implements CoreNodeConstants
{
        private static final CJTrace trace = new CJTrace(NodeAttribute.class);

        public static final int IS_PRIMARY = 0x1;          // unique core attributes
        public static final int IS_NOT_STORED = 0x2;       // attribute external to node record in TENANT
        public static final int IS_EXTENSIBLE = 0x4;       // language extensible attribs
        public static final int IS_FLAG = 0x8;             // universal flags
        /**
         * Bit mask values for isFlags; more than one can be combined.
         */
        public static final int IS_DB = 0x10;              // if a db flag, the bit we set (shouldn't be 8 bit)
        public static final int IS_NOT_AUDITED = 0x20;     // used by tree change notify observers

        /**
         * Defines the NodeAttribute that will be serviced by a particular
         * handler.  For most handlers that are attached to another attribute,
         * use the findHandlerForAttribute() method to locate the handler to
         * execute.
         */
        public static final int HANDLER_POST_WRITE = 0;
        // handler types used above must be less than MAX_HANDLER_TYPE
        private static final int MAX_HANDLER_TYPE = 1;

        private String attrName;
        private String attrKey;
        private int isFlags;
        private int dbFlagBit;
        private short uiType;
        private String langString;
        private NodeAttribute baseAttribute;
        private short attrId;

        // array-related control data
        private static final int attrArrayGrowSize = 20;
        private static List<Object> all = new ArrayList<Object>();
        private static List<Object> extensible = new ArrayList<Object>();
        // primary (core) attributes
        private static List<Object> core = new ArrayList<Object>();
        // non-primary attributes, including language extensions
        private static List<Object> misc = new ArrayList<Object>();
        // language extensions of the form xxx_en_US
        private static List<Object> extendList = new ArrayList<Object>();
        // All attributes that are a universal flag
        private static List<Object> flags = new ArrayList<Object>();

        /**
         * Indexed directly by attribute id and grown 20 slots at a time; index 0 is never used,
         * since ids start at 1.
         */
        private static NodeAttribute[] idCache = new NodeAttribute[300];
        private static Map<String, Object> nameMap = new HashMap<String, Object>(600);

        // handled attribute to handler attribute, one map per handler type
        private static Map<NodeAttribute, NodeAttribute> [] handlerMap = new Map [1];
        private static short nextId = 1;
        // zero is not a valid id

        /**
         * Convenience initialisation method. Makes the attribute a non-primary
         * attribute with the default UI type, and uses the attrName as the lookup name.
         *
         * @param attrName attribute name
         */
        protected NodeAttribute(final String attrName)
        {
                // 407 is the UI type used by every convenience constructor that does not take one.
                this(attrName, attrName, 0, (short) CHRSTR, 0);
        }

        /**
         * Convenience initialisation method.
         * Makes the attribute a non-primary attribute with the default UI type.
         *
         * @param attrName attribute name
         * @param attrKey lookup name
         */
        protected NodeAttribute(final String attrName, final String attrKey)
        {
                this(attrName, attrKey, 0, (short) CHRSTR, 0);
        }

        /**
         * Convenience initialisation method.
         * Makes the attribute a non-primary attribute with the default UI type.
         * Adds the att to the handlerMap for the handled attribute
         *
         * @param attrName attribute name
         * @param attrKey lookup name
         * @param handledNa The NodeAttribute that this attribute should handle
         * @param handlerType The type of handler
         */
        protected NodeAttribute(final String attrName, final String attrKey, final NodeAttribute handledNa, final int handlerType)
        {
                this(attrName, attrKey, 0, (short) CHRSTR, 0);

                if( handlerMap[handlerType] == null )
                    // Create a Tree map that uses the NodeAttribute id as a key.
                    handlerMap[handlerType] = new TreeMap<NodeAttribute, NodeAttribute>(new Comparator() {
                        public int compare(Object o1, Object o2) {
                            // Ids are shorts, so this subtraction cannot overflow an int.
                            return ((NodeAttribute) o1).getId() - ((NodeAttribute) o2).getId();
                        }
                    });
                handlerMap[handlerType].put(handledNa, this);
        }

        /**
         * Convenience initialisation method.
         * Makes the attribute a non-primary attribute.
         *
         * @param attrName attribute name
         * @param uiType attribute type
         */
        protected NodeAttribute(final String attrName, final short uiType)
        {
                this(attrName, attrName, 0, uiType, 0);
        }

        /**
         * Convenience initialisation method.
         * Makes the attribute a non-primary attribute.
         *
         * @param attrName attribute name
         * @param attrKey lookup name
         * @param uiType attribute type
         */
        protected NodeAttribute(final String attrName, final String attrKey, final short uiType)
        {
                this(attrName, attrKey, 0, uiType, 0);
        }

        /**
         * Convenience initialisation method.
         *
         * @param attrName attribute name
         * @param isFlags flags indicating primary, extendible, etc.
         * @param uiType attribute type
         * @param dbFlagBit flag bit associated with the attribute
         */
        protected NodeAttribute(final String attrName, final int isFlags, final short uiType, final int dbFlagBit)
        {
                this(attrName, attrName, isFlags, uiType, dbFlagBit);
        }

        /**
         * Initialisation method.
         *
         * @param attrName attribute name
         * @param attrKey lookup name
         * @param isFlags flags indicating primary, extendible, etc.
         * @param uiType attribute type
         * @param dbFlagBit flag bit associated with the attribute
         */
        protected NodeAttribute(final String attrName, final String attrKey, final int isFlags, final short uiType, final int dbFlagBit)
        {
                if (trace.verbose) trace.info("new attribute: " + attrName);
                this.attrName = attrName;
                this.attrKey = attrKey;
                this.isFlags = isFlags;
                this.dbFlagBit = dbFlagBit;
                this.uiType = uiType;
                this.baseAttribute = null;
                // Ids come from a static counter. Constructors are not synchronized, so they must
                // run on one thread.
                attrId = nextId++;
                this.langString = null;
                init(isPrimary());
        }

        /**
         * Extended initialisation method.
         * Creates a language specific instance of the attribute.
         *
         * @param template the template attribute
         * @param ext language of the instance. E.g. en_US.
         */
        protected NodeAttribute(final NodeAttribute template, final String ext)
        {
                // Language extension: for example, a template named "DisplayName" with extension
                // "en_US" gives "DisplayName_en_US". Only the IS_NOT_STORED flag carries over to
                // it.
                attrName = (template.attrName + "_" + ext);
                attrKey = (template.attrKey + "_" + ext);
                isFlags = template.isFlags & IS_NOT_STORED;
                baseAttribute = template;
                attrId = nextId++;
                if (trace.verbose) trace.info("new extended attribute: " + attrName);

                // Added to extendList before init, so a failed duplicate check still leaves it
                // there; init exits the process in that case anyway.
                extendList.add(this);
                langString = ext;
                init(false);        // can't make one primary if extension
        }

        /**
         * Initialize attributes external to normal construction of attribute
         * object
         *
         * @param isPrimary True if the attribute is primary
         */
        private void init(final boolean isPrimary)
        {
                if (isPrimary)
                {
                        core.add(this);
                } else
                {
                        misc.add(this);
                }

                if ((isFlags & IS_EXTENSIBLE) != 0)
                {
                        extensible.add(this);
                }

                // add to global list
                all.add(this);

                boolean attrIsFlag = ((isFlags & IS_FLAG) != 0);
                if (attrIsFlag)
                {
                        flags.add(this);
                }

                // add to global cache
                if (attrId >= idCache.length)
                {
                        NodeAttribute[] tmpIdCache = new NodeAttribute[idCache.length + attrArrayGrowSize];
                        System.arraycopy(idCache, 0, tmpIdCache, 0, idCache.length);
                        idCache = tmpIdCache;
                }

                // A clash here is treated as fatal, and the whole VM exits.
                if (idCache[attrId] != null)
                {
                        //noinspection UseOfSystemOutOrSystemErr
                        System.err.println("**************** duplicate attr id " + attrId + " ************* ");
                        System.exit(1);
                }
                idCache[attrId] = this;

                // Names are unique without regard to case.
                Object dupName = nameMap.put(attrName.toLowerCase(), this);
                if (dupName != null)
                {
                        //noinspection UseOfSystemOutOrSystemErr
                        System.err.println("**************** duplicate attr name " + attrName + " ************* ");
                        System.exit(1);
                }

                Object dupKey = null;
                // Flag keys are stored with their case kept; all other keys are lowercased.
                if (attrIsFlag)
                {
                        dupKey = nameMap.put(attrKey, this);
                } else
                {
                        dupKey = nameMap.put(attrKey.toLowerCase(), this);
                }
                // A duplicate key is allowed when it is "*" or the same as the name, which covers
                // the case where the key equals the name just registered.
                if ((dupKey != null) &&
                        !attrKey.equals("*") && !attrKey.equals(attrName))
                {
                        //noinspection UseOfSystemOutOrSystemErr
                        System.err.println("**************** duplicate attr key " + attrKey + " ************* ");
                        System.exit(1);
                }
        }

        public static int getMaxAttributeNumber()
        {
                // This is the cache capacity, not the count of attributes, so it can be larger
                // than the highest id in use.
                return idCache.length;
        }

        public final String toString()
        {
                return attrName;
        }

        public final int hashCode()
        {
                return (int) attrId;
        }

        public final short getId()
        {
                return attrId;
        }

        public final String getKey()
        {
                return attrKey;
        }

        /**
         * This is an overload taking a String, not an override of Object.equals. It compares the
         * name, ignoring case.
         */
        public final boolean equals(final String testAttr)
        {
                return testAttr.equalsIgnoreCase(attrName);
        }

        /**
         * @return true if this is a core attribute
         */
        public final boolean isPrimary()
        {
                return (isFlags & IS_PRIMARY) != 0;
        }

        /**
         * @return true if this attribute is not a part
         *         of the node record in Tenant
         */
        public final boolean isStored()
        {
                // The flag is negated: isStored is true when IS_NOT_STORED is clear.
                return (isFlags & IS_NOT_STORED) == 0;
        }

        public final boolean isExtensible()
        {
                return (isFlags & IS_EXTENSIBLE) != 0;
        }

        public final boolean isFlag()
        {
                return (isFlags & IS_FLAG) != 0;
        }

        public final boolean isDb()
        {
                return (isFlags & IS_DB) != 0;
        }

        public final boolean isNotAudited()
        {
                return (isFlags & IS_NOT_AUDITED) != 0;
        }

        public final boolean isExtendedInstance()
        {
                return baseAttribute != null;
        }

        public final short getUiType()
        {
                return uiType;
        }

        public final int getDbFlagBit()
        {
                return dbFlagBit;
        }

        public final NodeAttribute getBaseAttribute()
        {
                return baseAttribute;
        }

        public final String getLanguage()
        {
                return langString;
        }





        //****************************************************************
        // returns a List
        //****************************************************************

        public static List getCoreAttributes()
        {
            // Returns the live internal lists; changes made by callers change the registry.
            return core;
        }

        public static List getMiscAttributes()
        {
            return misc;
        }

        public static List getAllAttributes()
        {
            return all;
        }

        public static List getAllFlags()
        {
            return flags;
        }





        public static NodeAttribute lookup(final short id)
        {
            // Out-of-range ids give null rather than throwing.
            if ((id < 0) || (id >= idCache.length))
            {
                return null;
            }
            return idCache[id];
        }

        public static NodeAttribute lookup(final String attrName)
        {
            return lookup(attrName, false);
        }

        public static NodeAttribute lookup(final String attrName, boolean ignoreActiveLangs)
        {
            // Tries the exact name first; a lowercase retry then catches mixed-case input and flag
            // keys stored with their case kept.
            NodeAttribute na = (NodeAttribute) nameMap.get(attrName);

            if (na == null)
            {
                if (attrName != null) na = (NodeAttribute) nameMap.get(attrName.toLowerCase());
            }

            if ((na == null) && ignoreActiveLangs)
            {
                // Splits at the first underscore, so "DisplayName_en_US" becomes base
                // "DisplayName" and language "en_US". The language extension is created if it is
                // missing.
                int idx = attrName.indexOf('_');
                if (idx != -1)
                {
                    String attribName = attrName.substring(0, idx);
                    NodeAttribute baseNA = lookup(attribName);
                    if (baseNA != null)
                    {
                        String lang = attrName.substring(idx + 1);
                        return lookup(baseNA, lang, true);
                    }
                }
            }

            return na;
        }

        public static NodeAttribute lookup(final NodeAttribute base, Locale loc)
        {
            return lookup(base, loc.toString());
        }

        public static NodeAttribute lookup(final NodeAttribute base, final String lang)
        {
            return lookup(base, lang, false);
        }

        public static NodeAttribute lookup(final NodeAttribute base, final String lang, final boolean ignoreActiveLangs)
        {
            if ((base.isFlags & IS_EXTENSIBLE) == 0)
            {
                return null;
            }

            // the UK locale is looked up as en_INT
            String useLang = lang;
            // Locale.UK, whose string is "en_GB", is mapped to "en_INT" before matching or
            // creating.
            if (useLang.equals(Locale.UK.toString())) {
                useLang = "en_INT";
            }

            if (!ignoreActiveLangs )
            {
                // Unless told to ignore it, only English, "default" and the active languages may
                // resolve.
                if (!useLang.equals(LanguageManager.ENGLISH_LANG_INFO.getLangExt()) &&
                        !useLang.equalsIgnoreCase("default") &&
                        !CoreLanguageManager.getCoreLanguageManager().isActiveLanguage(useLang))
                {
                    return null;
                }
            }
            NodeAttribute attribute = null;
            int size = extendList.size();
            for (int i = 0; i < size; i++)
            {
                    NodeAttribute curAttr = (NodeAttribute) extendList.get(i);
                    if (curAttr.baseAttribute == base &&
                            useLang.equalsIgnoreCase(curAttr.langString))
                    {
                        attribute = curAttr;
                        break;
                    }
            }

            if (attribute == null && ignoreActiveLangs && base == CoreNode.DISPLAY_NAME)
            {
                if(trace.general) trace.info("Creating new language extended attributes for language "+useLang);
                // Only display name extensions are created, so the creation and retry are
                // limited to that base attribute.
                createLanguageAttributes(useLang);
                return lookup(base, useLang, true);
            }

            return attribute;
        }

        /**
         * Returns the attribute registered as handler for the passed in attribute.
         * For a language extension without its own handler, the handler of its
         * base attribute is returned.
         *
         * @param na - The attribute to search for
         * @param handlerType - The type of handler
         * @return NodeAttribute - The attribute that is handling the passed in attribute
         */
        public static NodeAttribute findHandlerForAttribute(NodeAttribute na, int handlerType)
        {
                Map map = handlerMap[handlerType];
                if( map == null ) return null;

                // Falls back to the handler of the base attribute for language extensions.
                NodeAttribute handlerNa = ((NodeAttribute)map.get(na));
                if( handlerNa == null ) {
                    if( na.isExtendedInstance() )
                        //Try again
                        handlerNa = ((NodeAttribute)map.get(na.getBaseAttribute()));
                }
                return handlerNa;
        }

        /**
         * See if and what extensions exist for this base core attrib
         * e.g., is there a OutAcks_en_US in addition to the core value of OutAcks?
         *
         * @param base the base attribute to find extensions of
         * @return if represents a base attrib, subset of entries as specified by base
         */
        public static List findAllExtensions(final NodeAttribute base)
        {
                List list = new ArrayList();
                int size = extendList.size();
                for (int i = 0; i < size; i++)
                {
                    NodeAttribute n = (NodeAttribute) extendList.get(i);
                    if (n.baseAttribute == base)
                    {
                        list.add(n);
                    }
                }
                return list;
        }

        /**
         * Expands a NodeAttribute[] by substituting base extensible attributes
         * with all defined language-based extensions.
         *
         * @param set the NodeAttribute[] set to expand
         * @return expanded version of original NodeAttribute[], made up of NodeAttributes
         *         and any extensions.
         */
        public static NodeAttribute[] expandListByExtensions(final NodeAttribute[] set)
        {
                // Extensible attributes are replaced by their extensions, and left out entirely if
                // none exist yet.
                List list = new ArrayList(set.length + extensible.size());
                for (int i = 0; i < set.length; i++)
                {
                        if (set[i].isExtensible())
                        {
                                list.addAll(findAllExtensions(set[i]));
                        } else
                        {
                                list.add(set[i]);
                        }
                }

                int size = list.size();
                NodeAttribute[] rval = new NodeAttribute[size];
                for (int i = 0; i < size; i++)
                {
                        rval[i] = (NodeAttribute) list.get(i);
                }
                return (rval);
        }

        /**
         * Creates the display name extension for the given language,
         * unless it already exists.
         *
         * @param language the language to add
         */
        public static void createLanguageAttributes(final String language)
        {
                int size = extendList.size();
                for (int i = 0; i < size; i++)
                {
                        NodeAttribute curAttr = (NodeAttribute) extendList.get(i);
                        if (curAttr.baseAttribute == CoreNode.DISPLAY_NAME &&
                                language.equalsIgnoreCase(curAttr.langString))
                        {

                                return;
                        }
                }

                String actLang = language;
                // Only the exact string "zh_tw" is normalised; other casings are kept as given.
                if(actLang.equals("zh_tw"))
                    actLang = "zh_TW";

                new NodeAttribute(CoreNode.DISPLAY_NAME, actLang);
        }

        /**
         * Removes all language extension attributes except the "default" ones.
         *
         * @see com.callazo.green.core.data.CoreNode
         */
        static void removeLanguageAttributes()
        {
            if (!all.isEmpty())
            {
                for (Iterator iterator = all.iterator(); iterator.hasNext(); )
                {
                    NodeAttribute attribute = (NodeAttribute) iterator.next();

                    if(attribute.isExtendedInstance())
                    {
                        // Language extensions marked "default" survive; all others are
                        // unregistered from every index they were added to.
                        if ( !attribute.getLanguage().equals("default") )
                            {
                            iterator.remove();
                            misc.remove(attribute);
                            extendList.remove(attribute);
                            idCache[attribute.getId()] = null;
                            nameMap.remove(attribute.attrName.toLowerCase() );
                            nameMap.remove(attribute.attrKey.toLowerCase() );
                        }
                    }
                }
                // trim the nextId index to the greatest id used
                while (idCache[nextId-1] == null)
                {
                    nextId--;
                }
            }
        }
}
