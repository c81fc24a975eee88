/*
 * Reads Motorola S-record text from a stream, keeps the S3 data records, and either joins them
 * into one contiguous image or extracts the MAIN or BOOT version record. Lines are pulled one at a
 * time through next and parse. readSRecords and getVersionDataRecord both consume the same reader
 * and append S3 records to s3records, and each checks for a leading S0 record only while s3records
 * is still null. SRecordVersion decodes version data either from a module string or from the bytes
 * of a version record, and compares or formats it. close releases the reader and the stored
 * records.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final  class  SRecordManager
{
    private static final CJTrace trace = new CJTrace(SRecordManager.class);

    /**
     * Selector values for getVersionRecord: FIRMWARE_MAIN searches for a record whose data begins
     * with "MAIN", and any other value searches for "BOOT".
     */
    final static   int  FIRMWARE_BOOT = 0;
    final static   int  FIRMWARE_MAIN = 1;

    final static   String  FIRMWARE_MAIN_STR = "MAIN";
    final static   String  FIRMWARE_BOOT_STR = "BOOT";

    /**
     * Parser state: reader supplies the lines, s3records stays null until the first S3 record is
     * added, and versionRecord keeps the last version record found.
     */
    String singleLine = null;
    BufferedReader reader;
    List   s3records = null;
    SRecord  versionRecord = null;

    /**
     * Module version fields, filled by parseModuleString or parseBytes, so a version from either
     * source can be compared with equals.
     */
    public static class SRecordVersion
    {
        private String  name;
        private int     crc;
        private int     id;
        private int     majorVersion;
        private int     minorVersion;
        private char    buildChar;
        private int     build;

        /**
         * Parse the module version/crc string.
         * The input string must be in the following format: name(id=id,ver=version:build,crc=crc check);
         * For example: mail(id=2,ver=1.00a:003,crc=0xb804)
         *
         * @param version The module version string.
         * @throws CJException If error occurs parsing the input string.
         */
        public void parseModuleString(final String version)  throws CJException
        {
            //    mail(id=2,ver=1.00a:003,crc=0xb804)
            //    module(id=2,ver=1.00a:001,crc=0xa25a)

            try
            {
                int    majorLoc, minorLoc;
                String iden, sVer, major, minor, build,crc;
                // Splitting on '(', ',' and ')' yields the name, "id=..", "ver=.." and "crc=.." in
                // that order; any further tokens are ignored.
                StringTokenizer tokens = new StringTokenizer(version, "(,)");
                if( tokens.countTokens() < 4 )
                    throw new SRecordException("Invalid module version string.  This could be an exec6 module.");

                // module name
                name = tokens.nextToken();
                // id
                iden = tokens.nextToken();
                // version
                sVer = tokens.nextToken();
                // crc value
                crc  = tokens.nextToken();

                if( trace.detail )
                    trace.info( "name = " + name + " id = " + iden + " version = " + sVer + " crc = " + crc );

                // Each key=value token must start with the expected key; a token without '=' makes
                // substring throw, which the generic catch below reports.
                int idLoc = iden.indexOf( '=' );
                if( !iden.substring(0, idLoc).equals("id"))
                    throw new SRecordException( "Id information is incorrect: " + iden );

                id = Integer.parseInt( iden.substring(idLoc+1,iden.length()) );

                int crcLoc = crc.indexOf( '=' );
                if( !crc.substring(0, crcLoc).equals("crc"))
                    throw new SRecordException( "crc information is incorrect: " + crc );

                // Integer.decode accepts the 0x prefix, so "0xb804" gives 47108.
                this.crc = Integer.decode( crc.substring(crcLoc+1,crc.length()) ).intValue();

                int verLoc = sVer.indexOf( '=' );
                if( !sVer.substring(0, verLoc).equals("ver"))
                    throw new SRecordException( "version information is incorrect: " + sVer );

                String versionString =  sVer.substring(verLoc+1, sVer.length() );
                if( versionString.length() <= 4 )
                    throw new SRecordException( "version string information is incorrect: " + versionString );

                // last 3 characters in version string is the version build.
                // May look like this 001.  Convert to int.
                String strBuild =  versionString.substring(versionString.length() - 3, versionString.length() );

                // first characters is Major.Minor
                String sbuff =  versionString.substring( 0, versionString.length() - 4 );
                // Worked example with "1.00a:003": strBuild is "003", sbuff drops ":003" leaving
                // "1.00a", and the trailing 'a' becomes buildChar, leaving "1.00", which gives
                // major 1 and minor 0; a version with no letter sets buildChar to 0.
                if( !Character.isDigit((sbuff.charAt( sbuff.length()-1 ))) )
                {
                    // next character maybe a build character.  This maybe optional.
                    buildChar =  sbuff.charAt( sbuff.length()-1);
                    sbuff = sbuff.substring(0, sbuff.length()-1 );
                }
                else
                    buildChar = 0;

                // Without a '.', the whole remainder is the major version and the minor version is
                // 0; a leading '.' at index 0 also lands here and fails to parse.
                majorLoc = sbuff.indexOf( '.' );
                if( majorLoc > 0 )
                {
                    major    =  sbuff.substring(0,majorLoc);
                    majorVersion = Integer.parseInt(major);

                    minor    =  sbuff.substring(majorLoc+1, sbuff.length() );
                    minorVersion = Integer.parseInt(minor);
                }
                else
                {
                    majorVersion = Integer.parseInt(sbuff);
                    minorVersion = 0;
                }

                // The build digits are read as hexadecimal, so "003" is 3 and "010" is 16, which
                // matches the hex output of getShortVersion.
                build = strBuild;

                // Get the build number
                this.build = Integer.parseInt( build, 16 );
            }
            catch( SRecordException e )
            {
                // SRecordExceptions keep their error number and gain context; any other failure,
                // such as a non-numeric field, becomes a new SRecordException with the default
                // error number.
                e.addInfo( "parseString: " );
                throw e;
            }
            catch( Throwable t )
            {
                throw new SRecordException( "parseModuleString error: " + t.getMessage());
            }
        }

        public void parseBytes( byte[] data )   throws CJException
        {
            try
            {
                // Byte layout: 4 name bytes decoded with the platform default charset, then a
                // big-endian 16-bit crc and id, one byte each for major and minor, and a
                // big-endian 16-bit encoded build.
                name = new String(data, 0, 4);

                if(trace.verbose)
                    trace.info("Name="+name);

                crc = ((data[4] & 0xFF)<<8) | (data[5] & 0xFF);
                if(trace.verbose)
                    trace.info("crc="+crc);

                id  =  ((data[6] & 0xFF)<<8) | (data[7] & 0xFF);


                if(trace.verbose)
                    trace.info("id="+id);

                majorVersion = data[8] & 0xFF;
                if(trace.verbose)
                    trace.info("majorVersion="+majorVersion);

                minorVersion = data[9] & 0xFF;
                if(trace.verbose)
                    trace.info("minorVersion="+minorVersion);

                int encodeBuild = ((data[10] & 0xFF)<<8) | (data[11] & 0xFF);

                if(trace.verbose)
                    trace.info("encodeBuild="+encodeBuild);

                // The top 5 bits of the build word give the build letter as 0x60 plus that value,
                // and the low 11 bits give the build number; for example 0x0803 yields 'a' and 3,
                // while zero top bits give character 0.
                buildChar = (char) (((encodeBuild & 0xF800) != 0) ? (0x60 + (encodeBuild>>11)) : 0x0);
                build     = encodeBuild & 0x7FF;
            }
            catch( Throwable t )
            {
                // An array shorter than 12 bytes fails on indexing and is reported here.
                throw new SRecordException(  "SRecord information incorrect.  Couldn't parse the version numbers. " + data );
            }

        }

        /**
         * Overloads rather than overrides Object.equals: a name mismatch throws instead of
         * returning false, and id is not part of the comparison.
         */
        public boolean equals(SRecordVersion that) throws CJException
        {
            if( !that.name.equals(name) )
                throw new SRecordException("Module name doesn't match Srecord name. This=" + this.name + " That=" + that.name );

            if( (crc == that.crc) &&
                    (majorVersion == that.majorVersion)  &&
                    (minorVersion == that.minorVersion)  &&
                    (buildChar ==  that.buildChar)  &&
                    (build ==  that.build) )
                return true;
            return false;
        }

        public String getName()
        {
            return name;
        }

        public int getCrc()
        {
            return crc;
        }

        public int getid()
        {
            return id;
        }

        public int getMajorVersion()
        {
            return majorVersion;
        }

        public int getMinorVersion()
        {
            return minorVersion;
        }

        public char getBuildChar()
        {
            return buildChar;
        }

        public int getBuild()
        {
            return build;
        }

        /**
         * Get the short version string
         */
        public String getShortVersion()
        {
           // Build short version
            StringBuffer sbVersion = new StringBuffer(10);
            // Minor is passed through CJIO.padNumToLength with width 2, and the build is written
            // in hex with width 3, the form parseModuleString reads back.
            sbVersion.append( getMajorVersion() );
            sbVersion.append( "." );
            sbVersion.append( CJIO.padNumToLength(CJIO.numToString(getMinorVersion()), 2) );
            // Only a letter build character is appended, so the 0 stored for versions without one
            // is left out.
            if( Character.isLetter(getBuildChar()) && !Character.isSpaceChar(getBuildChar()) )
                sbVersion.append( getBuildChar() );
            sbVersion.append(":");
            String build = Integer.toHexString(getBuild());
            sbVersion.append( CJIO.padNumToLength(build, 3));
            return sbVersion.toString();
        }

        /**
         *  Get the full module version string.
         */
        public String  getFullVersion()
        {
            StringBuffer sbVersion = new StringBuffer();
            sbVersion.append( getName() );
            sbVersion.append( "(id=" );
            sbVersion.append( getid() );
            sbVersion.append( ",ver=" );
            sbVersion.append( getShortVersion() );
            sbVersion.append( ",crc=0x" );
            // Produces name(id=..,ver=..,crc=0x..) with the crc in upper-case hex, the layout
            // parseModuleString accepts.
            String  crc = Integer.toHexString(getCrc()).toUpperCase();
            sbVersion.append( CJIO.padNumToLength(crc, 4) );
            sbVersion.append( ")" );
            return sbVersion.toString();
        }

        @Override
        public String toString()
        {
            StringBuffer  str = new StringBuffer();
            str.append("Name="   + name );
            str.append(" id="   +  id);
            str.append(" major=" +  majorVersion);
            str.append(" minor=" +  minorVersion);
            str.append(" char="  +  buildChar);
            str.append(" build=" +  build);
            str.append(" crc="   +  crc);
            return str.toString();
        }

    }

    /**
     * One parsed line; count, address and checksum stay -1 and data stays null for any record
     * other than S3.
     */
    static class SRecord
    {
        int   count     = -1;
        int   recordType = -1;
        int   address   = -1;
        byte[] data;
        int   checksum  = -1;

        public  SRecord()
        {
            data = null;
        }

        public int getCount() {return count;}

        public int getType() {return recordType;}

        public int getAddress() {return address;}

        public int getCheckSum() {return checksum;}

        public byte[] getData() {return data;}

        /**
         * Compares the leading data bytes with the text's bytes in the platform default charset;
         * data shorter than the text never matches.
         */
        public boolean startsWith(String text)
        {
            byte[] input = text.getBytes();

            if( data.length < input.length )
                return false;

            for(int i = 0; i <  input.length ; i++)
                if( data[i] !=  input[i] )
                    return false;
            return true;
        }
    }

    public SRecordManager( InputStream inputStream )
    {
        reader = new BufferedReader( new InputStreamReader(inputStream) );
    }

    public void close()
    {
        // If closing fails, the reader reference is dropped; in both cases the stored records are
        // cleared and s3records is reset to null.
        try {
            if( reader != null )
                reader.close();
        } catch (IOException e) {
            if(trace.general)
                trace.error("SRecordManager CAN'T CLOSE READER");
            reader = null;
        }
        if( s3records != null )
            s3records.clear();

        s3records = null;
    }

    /**
     *
     * @param type  The type of version record will be returned
     * @return  SRecordVersion
     * @throws CJException
     */
    protected  SRecordVersion getVersionRecord( int type ) throws CJException
    {
        // The found record is decoded with parseBytes, so its data must hold the 12-byte layout
        // that method expects.
        SRecord s3r = getVersionDataRecord(type);

        if( s3r == null )
        {
            String str = (type == FIRMWARE_MAIN) ? (FIRMWARE_MAIN_STR) : (FIRMWARE_BOOT_STR);
            throw new SRecordException("Can't find Version SRecord for " + str );
        }

        SRecordVersion s3Version = new SRecordVersion();
        s3Version.parseBytes(s3r.getData());

        return s3Version;
    }

    /**
     * The S0 check runs only while no S3 record has been stored; after a getVersionDataRecord call
     * that stored records, reading resumes at the line after the version record.
     */
    public void readSRecords() throws CJException
    {
        try
        {
            SRecord nextRecord;
            if( s3records == null )
            {
                // get the first record from the file
                nextRecord = next();

                // check to make sure this is an S0 record
                if( nextRecord.getType() != TYPE_S0 )
                {
                    throw new CJException("First record should be S0. File invalid format." );
                }
            }

            nextRecord = next();
            // Every record up to the S7 terminator is consumed, but only S3 records are stored.
            while( nextRecord.getType() != TYPE_S7 )
            {
                if ( nextRecord.getType() == TYPE_S3 )
                    add( nextRecord );
                nextRecord = next();
            }
        }
        catch( IOException ioe )
        {
            throw new CJException("Can't read S records out of file: " + ioe.getMessage());
        }

    }



    // api for extracting s3 records and putting in one byte array for writing to device

    public byte[] makeMpxImage() throws CJException
    {
        int totalCount = 0;

        try
        {
            List   recordList = getS3Records();

            // The first and last stored records bound the image, so records are expected in
            // ascending address order; for example, first address 0x1000 and last address 0x1100
            // with count 21 give 0x100 + 16 = 272 bytes.
            int offset = ((SRecord)recordList.get(0)).getAddress();
            SRecord  lastRecord = ((SRecord)recordList.get(recordList.size()-1));
            // the record count includes 4 address bytes and 1 checksum byte, which are not data
            totalCount = lastRecord.getAddress() - offset + (lastRecord.getCount()-5);

            if(trace.general)
                trace.info("totalCount = " + totalCount + " LastRecordCount = " + lastRecord.getCount());

            // Java zero-fills a new array, so any gaps between records stay 0.
            byte[] bigBuffer = new byte[totalCount];

            Iterator iter = recordList.iterator();

            while( iter.hasNext() )
            {
                SRecord nextRecord = (SRecord)iter.next();

                byte[]  buffer = nextRecord.getData();
                int     address = nextRecord.getAddress();

                System.arraycopy( buffer, 0, bigBuffer, address-offset, buffer.length );
            }

            if(trace.general)
                trace.info("Image size = " + bigBuffer.length);

            return bigBuffer;
        }
        catch( Exception e )
        {
            // An empty or null record list fails on get and is reported here as a CJException.
            throw new CJException("makeMpxImage failed: " + e.getMessage());
        }
    }

    /**
     * Return the s record for the current version.
     * @param   type  The record type
     * @return  The record contain the version
     */
    private SRecord getVersionDataRecord( int type ) throws CJException
    {
        String lookfor = "";

        if( type == FIRMWARE_MAIN )
            lookfor = FIRMWARE_MAIN_STR;
        else
            lookfor = FIRMWARE_BOOT_STR;

        // The first call reads the stream from the start, storing S3 records until the first
        // record whose data starts with the wanted text; the rest of the stream is left unread.
        if( s3records == null )
        {
            try
            {
                // get the first record from the file
                SRecord nextRecord = next();

                // check to make sure this is an S0 record
                if( nextRecord.getType() != TYPE_S0 )
                {
                    throw new CJException("First record should be S0. File invalid format." );
                }

                nextRecord = next();
                while( nextRecord.getType() != TYPE_S7 )
                {
                    if ( nextRecord.getType() == TYPE_S3 )
                    {
                        add( nextRecord );
                    }
                    // The match check runs after add, so a matching S3 record is also stored.
                    if( nextRecord.startsWith(lookfor) )
                    {
                        versionRecord = nextRecord;
                        return versionRecord;
                    }
                    nextRecord = next();
                }
            }
            catch( IOException ioe )
            {
                throw new CJException("Can't read S records out of file. " + ioe.getMessage() );
            }
        }
        else
        {
            // Later calls search only the records already stored; if none are stored, the result
            // is null.
            if( s3records.size() == 0 )
                return null;

            for( Iterator iter = s3records.iterator(); iter.hasNext(); )
            {
                SRecord record = (SRecord)iter.next();
                if( record.startsWith(lookfor) )
                {
                    versionRecord = record;
                    return versionRecord;
                }
            }
            return null;
        }
        // Reached when the S7 record ends the stream without a match.
        return null;
    }

    private void add( SRecord srecord )
    {
        if( s3records == null )
            s3records = new ArrayList();
        s3records.add(srecord);
    }

    /**
     * Each call consumes exactly one line and so one record.
     */
    private SRecord next() throws CJException, IOException
    {
        if( reader != null )
        {
            singleLine = reader.readLine();
            return parse( singleLine );
        }
        else
        {
            throw new SRecordException("Reader is invalid");
        }
    }

    /**
     * Type codes stored in SRecord.recordType; records of any other type keep -1.
     */
    public static int TYPE_S0 = 0;
    public static int TYPE_S3 = 1;
    public static int TYPE_S7 = 2;

    private List getS3Records()
    {
        return s3records;
    }

    private SRecord parse( String line )
    {
        SRecord currentSRecord = new SRecord();

        // 12345678 12345678 12345678 12345678 1234
        // S3160000F0A06D61696C20202004080B6400FFEE

        String type = line.substring( 0, 2 );

        if( type.equals("S0"))
        {
            // S0030000FC
            // The checksum is not verified
            currentSRecord.recordType = TYPE_S0;
            return currentSRecord;
        }
        else if( type.equals("S7"))
        {
            currentSRecord.recordType = TYPE_S7;
            return currentSRecord;
        }
        else if( type.equals("S3"))
        {
            currentSRecord.recordType = TYPE_S3;
        }
        else
        {
            // other record types are returned without parsing
            return currentSRecord;
        }

        // 12345678 12345678 12345678 12345678 12
        // S3160000F0A06D61696C2020200622080D17AB

        // 12345678 12345678 12345678 12345678 12345678 12345678 12345678 1234
        // S30FAB45FFFF008F0000AB450000009328
        // Get the byte count
        String strcount = line.substring( 2, 4 );
        // The count covers the 4 address bytes, the data and the 1 checksum byte, so the data
        // length is count - 5; for example, count 0x16 (22) gives 17 data bytes, read from
        // characters 12 to 46.
        currentSRecord.count = Integer.parseInt(strcount, 16);

        // Get the address
        String straddress = line.substring( 4, 12 );
        // The address is parsed as a long and then narrowed, so addresses from 0x80000000 up
        // become negative ints, as main demonstrates.
        currentSRecord.address = (int)Long.parseLong(straddress, 16);

        // Get the checksum
        String strchecksum = line.substring( line.length() - 2, line.length() );
        try {
        // The checksum is only stored, and defaults to 0 when it is not valid hex; it is not
        // compared against the record.
        currentSRecord.checksum = Integer.parseInt(strchecksum, 16);
        } catch (NumberFormatException e)
        {
            currentSRecord.checksum = 0;
        }

        // Get the data
        String strdata = line.substring( 12, (currentSRecord.count * 2) + 2 );
        int j = 0;
        currentSRecord.data = new byte[currentSRecord.count - 5];
        // Each pair of hex characters becomes one byte, high digit first.
        for(int i = 0; i < strdata.length(); i+=2)
            currentSRecord.data[j++] = (byte)((Character.digit(strdata.charAt(i), 16) << 4)
                        + Character.digit(strdata.charAt(i+1), 16));

        return currentSRecord;
    }

    /**
     * Prints 2147483647 for 7FFFFFFF, then 2147483648 for 80000000, and -2147483648 after the same
     * int cast parse uses.
     */
    public static void main( String[] args )
    {
        // Test for the long overflow issue
        long address = Long.parseLong("7FFFFFFF", 16);
        System.out.println("Address="+address);

        address = Long.parseLong("80000000", 16);
        System.out.println("Address="+address);
        System.out.println("Cast address="+(int)address);
    }
}
