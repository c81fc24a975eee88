/*
 * Serves equipment property resources out of a GCP file, re-encoded through Native2Ascii using the
 * locale file's encoding. getResourceAsStream reads the requested name as base plus extension. If
 * the base contains the ISO locale, it reads the ".native" entry from the GCP file named by the
 * non-locale base name; otherwise it reads the ".properties" entry. Any exception inside the try,
 * including a GCP file not on disk, makes it return null.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Native2Ascii;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.core.utility.LocaleFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class EquipmentClassLoader extends PropertyClassLoader
{
	private static final CJTrace trace = new CJTrace( EquipmentClassLoader.class );

	protected String resourcePath;

	public EquipmentClassLoader()
	{
		super();
		resourceLocation = null;
		resourcePath = null;
	}

	/**
	 * resourceLocation is the inherited field, resolved under CJProduct.webrootDir. The no-arg
	 * constructor leaves it and resourcePath null.
	 */
	public EquipmentClassLoader( String location )
	{
		super();
		resourcePath = location;
		resourceLocation = new File( CJProduct.webrootDir, location );
	}

	public InputStream getResourceAsStream( String propertyFilename )
	{
		// The name must contain a dot; otherwise substring throws here, before the try, and the
		// caller receives that exception instead of null.
		String propertyBase = propertyFilename.substring( 0, propertyFilename.indexOf( '.' ) );
		String equipmentName = propertyBase;
		ZipFile zfile = null;
		InputStream resourceStream = null;
		InputStream utfStream = null;

		LocaleFile localeFile = new LocaleFile( propertyFilename );

		try
		{

			if( propertyBase.lastIndexOf( localeFile.getIsoLocale() ) > -1 )
			{
				equipmentName = localeFile.getNonLocaleBaseFileName();
				propertyFilename = propertyBase + ".native";
			}
			else
			{
				propertyFilename = propertyBase + ".properties";
			}

			GcpFile gcpFile = new GcpFile( equipmentName, false );
			try
			{
				if( !gcpFile.isOnDisk() )
				{
					String msg = "Error: equipment file "
							+ "\""
							+ gcpFile.getRelativeFilePath() + "\" does not exist. ";
					trace.error( msg );
					throw new java.io.FileNotFoundException( msg );
				}

				resourceStream = gcpFile.getNativeResourceInputStream( propertyFilename );
				utfStream = Native2Ascii.convert( resourceStream, localeFile.getEncoding() );
			}
			finally
			{
				// The zip is closed whether the lookup succeeded or failed; the stream has already
				// been passed to Native2Ascii by then.
				gcpFile.closeZipFileQuiet();

			}
		}
		catch( Exception ex )
		{
			// any failure yields a null stream
			utfStream = null;
		}

		return utfStream;
	}
}
