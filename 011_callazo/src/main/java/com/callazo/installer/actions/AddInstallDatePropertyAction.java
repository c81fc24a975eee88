/*
 * Stamps the current date into the installer variable install.date and then writes it into
 * resources/properties/settings.properties under the installation directory. install sets the
 * variable first, and addNewProperty reads it back from the context, so addNewProperty depends on
 * install.date already being set. The existing file is loaded, the key is added or replaced, and
 * the whole set is stored back. If the file does not exist, nothing is written.
 */
package com.callazo.installer.actions;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class AddInstallDatePropertyAction extends AbstractInstallAction
{
    public boolean install(InstallerContext installerContext)throws UserCanceledException
    {


        // Zero-padded year-month-day, so two stamped dates compare correctly as plain text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        String installDate = sdf.format(cal.getTime());
        installerContext.setVariable("install.date",installDate);
        // The file path is built from the installation directory, so the action only finds the
        // file once the files have been laid down there.
        File settings = new File(installerContext.getInstallationDirectory(),"resources" + File.separator + "properties" + File.separator + "settings.properties");

        addNewProperty(installerContext,settings);

        return true;
    }

    /**
     * The method only acts when settings exists, and expects install.date to be present in the
     * context.
     */
    public static void addNewProperty(InstallerContext context, File settings)
    {
        Properties properties = new Properties();
        if (settings != null && settings.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(settings);
                // A read failure is only printed and the write below still runs, with whatever was
                // loaded before the failure.
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(in!=null)
                    {
                        in.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
            OutputStream out = null;
            try
            {
                // Opening this stream truncates the file, which is why the load above finishes and
                // closes its stream before this point.
                out = new FileOutputStream(settings);

                //now add a property
                properties.setProperty("install.date",context.getVariable("install.date").toString());
                // The properties file format keeps key-value pairs, not the layout, so the
                // original comments and key order are not kept. A null comment still leaves the
                // timestamp header line that store always writes.
                properties.store(out, null);

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(out!=null)
                    {
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }
}
