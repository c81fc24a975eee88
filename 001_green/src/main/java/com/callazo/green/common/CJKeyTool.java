/*
 * Interactive console tool that creates or deletes a self-signed RSA key pair in a keystore file
 * under the working directory, with helpers that load that keystore and check its certificate.
 * main loops over menu choices read from standard input. The create path prompts for a password
 * and the parts of a distinguished name, escapes each with parseDName, and passes them to the
 * public createKey, which builds the distinguished name and runs the JDK keytool with it.
 * getKeyStore loads the same file, and CJKeyStore uses it to pick out the first X.509 certificate
 * under the product-name alias. isCurrent then splits that certificate's subject with
 * parseAttribute and checks the wanted common names with doKeysMatch.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;

import sun.security.tools.KeyTool;

/**
 *
 * Tool to generate self signed certification keys.
 */
public class CJKeyTool
{
    /**
     * This is a relative path, so the key file is resolved against the process's working
     * directory; every create, delete and load in this class uses it.
     */
    public final static File KEY_FILE = new File("webserver" +File.separator+"keystores" +File.separator+"certkeys");
    /**
     * Holds the last password typed at the interactive prompt; only the interactive createKey
     * writes it.
     */
    private static String keyStorePasswd;
    /**
     * Menu choices are compared with the exact line typed, so input such as " 1" counts as an
     * invalid choice.
     */
    private final static String CREATE_NEW_KEY = "1";
    private final static String DELETE_KEY     = "2";
    private final static String EXIT           = "3";
    private final static String COMMON_NAMES_TOKEN = "CN=";

    public static void main(String[] args)
    {
        System.out.println("");
        System.out.println("This tool helps you to manage keys/certificate used for SSL communications");
        displayMenu();
        BufferedReader bread =  null;
        try
        {
            bread = new BufferedReader(new InputStreamReader(System.in));
            String input = bread.readLine();
            // end of input ends the tool
            while (input != null)
            {
                // Any exception from an action, such as a runtime exception when input ends
                // partway through the prompts, lands in the inner catch. That catch reports it and
                // reads the next choice without showing the menu again.
                try
                {
                   if (input.equals(CREATE_NEW_KEY))
                      createKey(bread);
                   else if (input.equals(DELETE_KEY))
                      deleteKey();
                   else if (input.equals(EXIT))
                      break;
                   else
                      System.out.println("Invalid choice. Please enter a valid choice");
                   System.out.println("");
                   displayMenu();
                   input = bread.readLine();
                }
                catch(Exception e)
                {
                    System.out.println("Error :"+e.getMessage());
                    input = bread.readLine();
                }
            }
            System.out.println("");
        }
        catch(IOException e)
        {
           System.out.println("Error :"+e.getMessage());
        }
        finally
        {
           // Closing the reader also closes System.in.
           try
           {
               if (bread != null)
                   bread.close();
           }
           catch(IOException e) {}

        }
    }

    private static void displayMenu()
    {
        System.out.println("");
        System.out.println("Menu Choices");
        System.out.println("------------");
        System.out.println("1.  Generate a new key");
        System.out.println("2.  Delete the existing key");
        System.out.println("3.  Exit");
        System.out.println("");
        System.out.print("Please enter a choice: ");
    }

    /**
     * Prepares one value that the user typed for the distinguished name; for example "Acme, Inc"
     * becomes "Acme\, Inc", and an empty line becomes "Unknown".
     */
    private static String parseDName(String namePart)
    {
        // The regex matches each comma, and the replacement, whose backslashes must themselves be
        // escaped, puts a literal backslash in front of it so the comma stays part of the value.
        if(namePart.length()==0)
            namePart = "Unknown";
        else
            namePart = namePart.replaceAll("\\,", "\\\\,");
        return namePart;
    }

    /**
     * Refuses to overwrite an existing key file, so the user has to delete it first. The
     * common-name list passed on holds only the server DNS name, and the alias is a fixed string.
     */
    private static void createKey(BufferedReader bread)
    {
        String keyPath = KEY_FILE.getAbsolutePath();
        if (KEY_FILE.exists())
        {
            System.out.println("");
            System.out.println("Key file <"+keyPath+"> already exists. Please delete it before creating a new key.");
            return;
        }
        try
        {
            System.out.println("");
            System.out.print("Enter keystore password: ");
            keyStorePasswd = bread.readLine();
            // A null line here, at end of input, throws a runtime exception that main's inner
            // catch handles; the IOException handler below does not receive it.
            while (keyStorePasswd.length() < 6)
            {
                System.out.println("Note: Keystore password must be at least 6 characters");
                System.out.println("");
                System.out.print("Enter keystore password: ");
                keyStorePasswd = bread.readLine();
            }
            System.out.println("");
            System.out.print("Enter the DNS name of your server (example: www.somename.com): ");
            String fullName = parseDName(bread.readLine());
            System.out.println("");
            System.out.print("Enter the name of your department: ");
            String orgUnit = parseDName(bread.readLine());
            System.out.println("");
            System.out.print("Enter the name of your organization: ");
            String org = parseDName(bread.readLine());
            System.out.println("");
            System.out.print("Enter the name of your city or locality: ");
            String city = parseDName(bread.readLine());
            System.out.println("");
            System.out.print("Enter the name of your state or province: ");
            String state = parseDName(bread.readLine());
            System.out.println("");
            System.out.print("Enter the two-letter country code for this unit: ");
            String country = parseDName(bread.readLine());
            System.out.println("");
            System.out.println("Creating key. Please wait...");
            System.out.println("");
            createKey(keyStorePasswd, "WebCTRL", KEY_FILE, new String[]{fullName}, orgUnit, org, city, state, country);
            System.out.println("Key has been created in file <"+keyPath+">");
            System.out.println("");
            System.out.println("IMPORTANT: The keystore password will be required when setting up");
            System.out.println("the server to use TLS/SSL. Please retain the keystore password in a safe");
            System.out.println("place for future reference.");
        }
        catch(IOException e)
        {
           System.out.println("Error:"+e.getMessage());
           CJProduct.logFault("Encountered exception:", e);
        }
    }

    /**
     * Deletes the key file without asking for the keystore password.
     */
    private static void deleteKey()
    {
        System.out.println("");
        if (KEY_FILE.exists())
        {
            KEY_FILE.delete();
            System.out.println("Key deleted");
        }
        else
            System.out.println("Cannot delete key. Key file <" + KEY_FILE.getAbsolutePath()+"> does not exist.");
    }

    /**
     * Builds the distinguished name and runs keytool to generate the key pair, using one password
     * for both the store and the key entry. Null or empty common names are skipped, and each kept
     * name gets its own "CN=" entry followed by a comma. For example, names {"a.com", "", "b.com"}
     * with orgUnit "IT" give "CN=a.com,CN=b.com,OU=IT, O=...". Values are appended as given, so
     * callers must escape commas themselves, as parseDName does.
     */
    public static void createKey(String password, String alias, File keyFile, String[] commonNames, String orgUnit,
                                 String organization, String city, String state, String country)
    {
        StringBuffer distinguishedName = new StringBuffer();
        for (int i=0; i<commonNames.length; ++i)
        {
            String nextCommonName = commonNames[i];
            if ((nextCommonName != null) && (nextCommonName.length() > 0))
                distinguishedName.append(COMMON_NAMES_TOKEN).append(nextCommonName).append(",");
        }
        distinguishedName.append("OU=").append(orgUnit)
                .append(", O=").append(organization)
                .append(", L=").append(city)
                .append(",S=").append(state)
                .append(",C=").append(country);
        // -genkey makes keytool create a key pair with a self-signed certificate, and the file is
        // created if it is absent. A validity of 3652 days is about ten years.
        String[] keyToolArgs =
        {
           "-genkey",
           "-keyalg","rsa",
           "-alias",alias,
           "-dname",distinguishedName.toString(),
           "-keystore",keyFile.getAbsolutePath(),
           "-validity","3652",
           "-storepass",password,
           "-keypass",password
        };
        // Runs the JDK's internal keytool command-line entry point inside this process with the
        // arguments above.
        KeyTool.main(keyToolArgs);
    }

    /**
      * Try to retrieve a KeyStore
      */
     public static KeyStore getKeyStore(String pw)
           throws CJException
     {
        // Loads KEY_FILE with the platform default keystore type. A missing file, a wrong password
        // or an unreadable format each surface as a CJException that wraps the cause, and the
        // stream is closed quietly in every case.
        FileInputStream fis = null;
        
        try
        {
           fis = new FileInputStream(KEY_FILE);

           KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
           ks.load(fis, pw.toCharArray());

           return ks;
        }
        catch (KeyStoreException e)
        {
           throw new CJException("keystore problem", e);
        }
        catch (IOException e)
        {
           throw new CJException("keystore problem", e);
        }
        catch (NoSuchAlgorithmException e)
        {
           throw new CJException("keystore problem", e);
        }
        catch (CertificateException e)
        {
           throw new CJException("keystore problem", e);
        }
        finally
        {
           FileHelper.closeQuiet(fis);
        }
     }

    /**
     * Holds the keystore loaded with the given password and the leading certificate stored under
     * the alias from CJProduct.getName(). The constructor swallows load failures and leaves ks or
     * x509 null; callers learn of them only because isValid returns false.
     */
    public static class CJKeyStore
    {
        private KeyStore ks = null;
        /**
         * Set only when isValid held at construction.
         */
        X509Certificate x509 = null;

        public CJKeyStore(String password)
        {
            try
            {
                ks = getKeyStore(password);
                if (isValid())
                    x509 = (X509Certificate)ks.getCertificateChain(CJProduct.getName())[0];
            }
            catch (CJException e)
            {
            }
            catch (KeyStoreException e)
            {
            }
        }

        /**
         * Returns true only when the store loaded, contains the alias, and has a non-empty chain
         * whose first entry is an X.509 certificate. Each check short-circuits the next, so a null
         * chain is never indexed.
         */
        public boolean isValid()
        {
            try
            {
                return     ks != null
                        && ks.containsAlias(CJProduct.getName())
                        && ks.getCertificateChain(CJProduct.getName()) != null
                        && ks.getCertificateChain(CJProduct.getName()).length > 0
                        && ks.getCertificateChain(CJProduct.getName())[0] instanceof X509Certificate;
            }
            catch (KeyStoreException e)
            {
            }
            return false;
        }

        /**
         * Returns true when every wanted name is already among the certificate subject's CN
         * values; any extra names in the certificate are ignored. An empty array returns true for
         * a valid store, while a null array, or a subject with no CN, returns false.
         */
        public boolean isCurrent(String[] commonNames)
        {
            if (isValid())
            {
                // Keys in the parsed map include the "=", which is why the lookup uses "CN=".
                Map<String, TreeSet<String>> tokens = parseAttribute(x509.getSubjectDN().toString());
                return doKeysMatch(tokens.get(COMMON_NAMES_TOKEN), commonNames);                
            }
            return false;
        }
    }

    /**
     * Performs a subset test: each new name must appear exactly, with matching case, in the old
     * set, and either argument being null gives false.
     */
    private static boolean doKeysMatch(TreeSet<String> oldNames, String[] newNames)
    {
        if ((oldNames == null) || (newNames == null))
            return false;
        for ( String newName : newNames)
        {
            if (!oldNames.contains(newName))
                return false;
        }
        return true;
    }

    /**
     * Splits a distinguished-name string on commas and groups the values by their attribute
     * prefix, including the "="; for example "CN=a, CN=b, OU=x" gives {"CN=": {a, b}, "OU=": {x}}.
     * A token with no "=" gets the empty-string key and is kept whole, because indexOf returns -1
     * and start becomes 0.
     */
    private static Map<String, TreeSet<String>> parseAttribute(String attr)
    {
        Map<String, TreeSet<String>> items = new HashMap<String, TreeSet<String>>();
        StringTokenizer st = new StringTokenizer(attr, ",");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            int start = token.indexOf("=") + 1;
            TreeSet<String> ts = items.get(token.substring(0, start));
            if (ts == null)
                ts = new TreeSet<String>();
            ts.add(token.substring(start));
            // Putting the set again changes nothing for an existing set and is needed for a new
            // one.
            items.put(token.substring(0, start), ts);
        }
        return items;
    }

    /**
     * Diagnostic that loads KEY_FILE with a fixed password and prints the entry under a fixed
     * alias: the key format, the subject and issuer names, and any alternative names. Every
     * checked exception is swallowed, so nothing is printed when the file is missing or the
     * password does not match.
     */
    public static void testSecurityApi() 
    {
        try
        {
           KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
           FileInputStream fis = new FileInputStream(KEY_FILE);
           String pw = "webctrl";
           ks.load(fis, pw.toCharArray());

           if (ks.containsAlias("WebCTRL"))
           {
              System.out.println( "found alias" );

              if (ks.isKeyEntry("WebCTRL"))
              {
                 System.out.println( "alias is a key" );

                 Key key = ks.getKey("WebCTRL", pw.toCharArray());
                 System.out.println( "Format="+key.getFormat() );
                 System.out.println( "String="+key.toString() );

                 Certificate[] certs = ks.getCertificateChain("WebCTRL");

                 if (certs[0] instanceof X509Certificate)
                 {
                    X509Certificate x509 = (X509Certificate)certs[0];
                    System.out.println( "alias is an X509Certificate subjectDN:" );

                    System.out.println( x509.getSubjectDN() );
                    X500Principal x500Dn = x509.getSubjectX500Principal();
                    System.out.println( "X500dn="+x500Dn.getName() );

                    System.out.println( "subject alternative names are:");
                    // getSubjectAlternativeNames returns null when the certificate has no such
                    // extension, hence the check; each entry is a list holding a type number and a
                    // value.
                    Collection alts = x509.getSubjectAlternativeNames();
                    if (alts != null)
                    {
                       System.out.println("alt length="+alts.size());

                       Iterator iterator = alts.iterator();
                       while( iterator.hasNext() )
                       {
                          Object o = iterator.next();
                          System.out.println("alt=["+o.toString());
                       }
                    }

                    System.out.println( "alias is an X509Certificate issuerDN:" );

                    System.out.println( x509.getIssuerDN() );

                    System.out.println( "issuer alternative names are:");
                    Collection issuer = x509.getIssuerAlternativeNames();
                    if (issuer != null)
                    {
                       System.out.println("issuer length="+issuer.size());

                       Iterator iterator = issuer.iterator();
                       while( iterator.hasNext() )
                       {
                          Object o = iterator.next();
                          System.out.println("issuerAlt=["+o.toString());
                       }
                    }
                 }

                 if (certs[certs.length-1] instanceof X509Certificate)
                 {
                    X509Certificate x509 = (X509Certificate)certs[0];

                    System.out.println( "key is verified by:" );
                    System.out.println( x509.getSubjectDN() );
                 }
              }

              // A key entry and a trusted-certificate entry are different kinds, so at most one of
              // the two branches prints for a given alias.
              if (ks.isCertificateEntry("WebCTRL"))
              {
                 System.out.println( "alias is a cert" );
              }
           }
        }
        catch( KeyStoreException e )
        {

        }
        catch( FileNotFoundException e )
        {

        }
        catch( NoSuchAlgorithmException e )
        {

        }
        catch( IOException e )
        {

        }
        catch( CertificateException e )
        {

        }
        catch( UnrecoverableKeyException e )
        {

        }
    }


}
