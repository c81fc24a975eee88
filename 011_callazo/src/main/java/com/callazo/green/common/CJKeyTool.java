/*
 * Creates, deletes and loads the RSA keystore file used for TLS. main runs a console menu on
 * standard input and sends each choice to the interactive createKey, which asks for a password and
 * the distinguished-name parts, or to deleteKey; both work on the fixed KEY_FILE. The public
 * createKey builds the distinguished name and runs the JDK keytool as a child process. getKeyStore
 * loads KEY_FILE with a password. CJKeyStore wraps that store to read the first certificate under
 * the product's alias and checks its common names through parseAttribute and doKeysMatch.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.security.auth.x500.X500Principal;


/**
 * This class provides a utility to both create new keys and the methods
 * necessary to get an existing key, verify that it matches the server
 * name, and then loads it into a JSSE keystore so it can be used with
 * TLS/SSL. 
 * <p>
 * This class is currently based on internals of the Sun implementation 
 * used to generate keys and obtain keystores.
 */
public class CJKeyTool {
    /**
     * The key file that stores the current server certificate.
     */
    public static final File KEY_FILE = new File(CJProduct.getBaseDir(), "webserver" + File.separator + "keystores" + File.separator + "certkeys");
    /**
     * Set by the interactive createKey and kept after it returns; no other method in this class
     * reads it.
     */
    private static String keyStorePasswd;

    //
    // stuff for the menu
    //
    private static final String CREATE_NEW_KEY = "1";
    /**
     * Menu choices are compared with equals against the whole input line without trimming, so " 2"
     * or "2 " falls to the invalid-choice branch.
     */
    private static final String DELETE_KEY = "2";
    private static final String EXIT = "3";

    //a single or comma separated list of names making up the attribute
    private static final String COMMON_NAMES_TOKEN = "CN=";

    /**
     * This main function allows the keytool to work as a stand-alone tool.
     *
     * @param args ignored parameters
     */
    public static void main(String[] args) {
        // The menu is printed once before the loop, then again after each choice that is handled
        // without an exception.
        System.out.println("");
        System.out.println("This tool helps you to manage keys/certificate used for SSL communications");

        BufferedReader bread = null;
        displayMenu();
        try {
            bread = new BufferedReader(new InputStreamReader(System.in));
            // A null line means end of input, and it ends the loop just as the EXIT choice does.
            String input = bread.readLine();
            //let the user enter our menu options until exit, end of input or ^C
            while (input != null) {
                try {
                    if (input.equals(CREATE_NEW_KEY)) {
                        // The same reader is passed on, so createKey's prompts consume the lines
                        // that follow.
                        createKey(bread);
                    } else if (input.equals(DELETE_KEY)) {
                        deleteKey();
                    } else if (input.equals(EXIT)) {
                        break;
                    } else {
                        System.out.println("Invalid choice. Please enter a valid choice");
                    }
                    System.out.println("");
                    displayMenu();
                    input = bread.readLine();
                } catch (Exception e) {
                    // Any exception from a choice lands here. The menu is not printed again, and
                    // the next line read is taken as a new choice.
                    System.out.println("Error :" + e.getMessage());
                    input = bread.readLine();
                }
            }
            System.out.println("");
        } catch (IOException e) {
            // Only an IOException from the first read, or from the reread in the inner catch,
            // reaches here, and it ends the tool.
            System.out.println("Error :" + e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the underlying System.in for the rest of the
                // process.
                if (bread != null) {
                    bread.close();
                }
            } catch (IOException e) {
                //
            }
        }
    }

    private static void displayMenu() {
        System.out.println("");
        System.out.println("Menu Choices");
        System.out.println("------------");
        System.out.println(CREATE_NEW_KEY + ".  Generate a new key");
        System.out.println(DELETE_KEY + ".  Delete the existing key");
        System.out.println(EXIT + ".  Exit");
        System.out.println("");
        System.out.print("Please enter a choice: ");
    }

    /**
     * An empty answer becomes "Unknown", so no attribute in the distinguished name is blank.
     * Otherwise each comma is escaped, e.g. "Acme, Inc" becomes "Acme\, Inc", so keytool reads it
     * as part of the value rather than as a separator.
     */
    private static String parseDName(String namePart) {
        if (namePart.length() == 0) {
            namePart = "Unknown";
        } else {
            namePart = namePart.replaceAll("\\,", "\\\\,");  //escape ',' as in O=IBM\, Inc.
        }
        return namePart;
    }

    private static void createKey(BufferedReader bread) {
        String keyPath = KEY_FILE.getAbsolutePath();
        // Refuses to overwrite: an existing KEY_FILE must first be removed with the delete menu
        // choice.
        if (KEY_FILE.exists()) {
            System.out.println("");
            System.out.println("Key file <" + keyPath + "> already exists. Please delete it before creating a new key.");
            return;
        }

        try {
            System.out.println("");
            System.out.print("Enter keystore password: ");
            keyStorePasswd = bread.readLine();
            // Repeats the prompt until the password has at least 6 characters.
            while (keyStorePasswd.length() < 6) {
                System.out.println("Note: Keystore password must be at least 6 characters");
                System.out.println("");
                System.out.print("Enter keystore password: ");
                keyStorePasswd = bread.readLine();
            }
            System.out.println("");
            System.out.print("Enter the DNS name of your server (example: www.somename.com): ");
            // Each answer passes through parseDName before it is placed in the distinguished name.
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
            // Only one common name, the DNS name entered, is passed, and the alias is a fixed
            // literal.
            createKey(keyStorePasswd, "WebCTRL", KEY_FILE, new String[]{fullName}, orgUnit, org, city, state, country);
            // Success is judged only by whether the key file now exists.
            if (!KEY_FILE.exists()) {
                System.out.println("Key could not be created in file <" + keyPath + ">");
                return;
            }
            System.out.println("Key has been created in file <" + keyPath + ">");
            System.out.println("");
            System.out.println("IMPORTANT: The keystore password will be required when setting up");
            System.out.println("the server to use TLS/SSL. Please retain the keystore password in a safe");
            System.out.println("place for future reference.");
        } catch (IOException e) {
            // An IOException here comes from reading the answers. It is printed and also passed to
            // CJProduct.logFault.
            System.out.println("Error:" + e.getMessage());
            CJProduct.logFault("Encountered exception:", e);
        }
    }

    /**
     * Removes KEY_FILE without asking for the keystore password.
     */
    private static void deleteKey() {
        System.out.println("");
        if (KEY_FILE.exists()) {
            KEY_FILE.delete();
            System.out.println("Key deleted");
        } else {
            System.out.println("Cannot delete key. Key file <" + KEY_FILE.getAbsolutePath() + "> does not exist.");
        }
    }

    /**
     * Create a self-signing key for use as both client and server.
     *
     * @param keyFile       full or relative path of file containing the keystore
     * @param commonNames   admin should consider adding the machine name, machine name.domain name, ip address as common names. may contain null entries
     * @param orgUnit       department or something like IT
     * @param organization  organization name for this build
     */
    public static void createKey(String password, String alias, File keyFile, String[] commonNames, String orgUnit, String organization, String city, String state, String country) {
        // Each non-empty common name adds a "CN=name," prefix, and null or empty entries are
        // skipped. For {"srv", null, "srv.local"} this gives "CN=srv,CN=srv.local,OU=..., O=...,
        // L=...,S=...,C=...".
        StringBuffer distinguishedName = new StringBuffer();
        for (int i = 0; i < commonNames.length; i++) {
            String nextCommonName = commonNames[i];
            if (nextCommonName != null && nextCommonName.length() > 0) {
                distinguishedName.append(COMMON_NAMES_TOKEN).append(nextCommonName).append(",");
            }
        }

        // Values are appended unchanged; only the interactive path escapes them first through
        // parseDName.
        distinguishedName.append("OU=").append(orgUnit).append(", O=").append(organization).append(", L=").append(city).append(",S=").append(state).append(",C=").append(country);

        // Generates an RSA key under the given alias in the keystore at keyFile's absolute path,
        // using the same password for the store and the key.
        String[] keyToolArgs = {

                "-genkey",
                "-keyalg", "rsa",
                "-alias", alias,
                "-dname", distinguishedName.toString(),
                "-keystore", keyFile.getAbsolutePath(),
                "-validity", "3652", //validity in days
                "-storepass", password,
                "-keypass", password
        };

        try {
            // Failures from key generation are only printed, never thrown; callers check whether
            // the key file was written.
            List<String> command = new ArrayList<String>(Arrays.asList(keyToolArgs));
            // The keytool executable is taken from the running JRE's java.home and put first as
            // the command name.
            command.add(0, new File(System.getProperty("java.home"), "bin/keytool").getPath());
            // inheritIO lets keytool write to and read from this console, and waitFor blocks until
            // it exits.
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode != 0) {
                System.out.println("Error :keytool exited with code " + exitCode);
            }
        } catch (Exception e) {
            System.out.println("Error :" + e.getMessage());
        }
    }

    /**
     * Loads in the key that will authenticate this build to our domain.
     * Throws a CJException if no valid key is found, or if the user
     * doesn't know the password.
     */
    public static KeyStore getKeyStore(String pw) throws CJException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(KEY_FILE);
            // Uses the platform's default keystore type. A wrong password surfaces from load as an
            // IOException.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(fis, pw.toCharArray());
            return ks;
        } catch (KeyStoreException e) {
            // Every checked failure, a missing file included, is wrapped in a CJException with the
            // same message and the original cause.
            throw new CJException("keystore problem", e);
        } catch (IOException e) {
            throw new CJException("keystore problem", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CJException("keystore problem", e);
        } catch (CertificateException e) {
            throw new CJException("keystore problem", e);
        } finally {
            // The stream is handed to FileHelper.closeQuiet whether or not loading succeeded.
            FileHelper.closeQuiet(fis);
        }
    }

    /**
     * Extended keystore class if there is any validation or additional utility
     */
    public static class CJKeyStore {
        /**
         * Stays null if the store could not be loaded; isValid checks this before any other use.
         */
        private KeyStore ks = null;
        /**
         * First certificate of the chain under CJProduct.getDistName(). It is set only if the
         * store was valid at construction.
         */
        X509Certificate x509 = null;

        public CJKeyStore(String password) {
            try {
                // Load and read failures are swallowed below, leaving ks or x509 null. Callers
                // learn of them only through isValid or isCurrent returning false.
                ks = getKeyStore(password);
                if (isValid()) {
                    x509 = (X509Certificate) (ks.getCertificateChain(CJProduct.getDistName())[0]); //gets the first certificate of x509
                }
            } catch (CJException e) {
                //can't get key
            } catch (KeyStoreException e) {
                //can't read the certificate chain
            }
        }

        public boolean isValid() {
            try {
                // Each check guards the next. getCertificateChain returns null when the alias is
                // missing or has no chain, and the first element must be an X509Certificate before
                // the constructor's cast.
                return (ks != null &&
                        ks.containsAlias(CJProduct.getDistName()) &&
                        ks.getCertificateChain(CJProduct.getDistName()) != null &&
                        ks.getCertificateChain(CJProduct.getDistName()).length > 0 &&
                        ks.getCertificateChain(CJProduct.getDistName())[0] instanceof X509Certificate);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        public boolean isCurrent(String[] commonNames) {   //compares the key's list of common names (CN's)
            if (isValid()) {
                // Example: a subject of "CN=srv, CN=srv.local, OU=IT" yields {"CN=" -> {srv,
                // srv.local}, "OU=" -> {IT}}, and the CN set is then compared with the requested
                // names.
                Map<String, TreeSet<String>> tokens = parseAttribute(x509.getSubjectDN().toString());
                // If the subject has no CN attribute this is null, and doKeysMatch returns false.
                TreeSet<String> currentCommonNames = tokens.get(COMMON_NAMES_TOKEN);
                return doKeysMatch(currentCommonNames, commonNames);
            } else {
                return false;
            }
        }
    }

    /**
     * True only when every requested name appears among the key's names. Extra names in the key
     * are allowed, and an empty request array matches.
     */
    private static boolean doKeysMatch(TreeSet<String> oldNames, String[] newNames) {
        if (oldNames == null || newNames == null) {
            return false;
        }
        for (String newName : newNames) {
            if (!oldNames.contains(newName)) {
                return false;
            }
        }
        return true;
    }

    //keys come in as comma separated lists; values are grouped by their attribute prefix
    private static Map<String, TreeSet<String>> parseAttribute(String attr) {
        Map<String, TreeSet<String>> items = new HashMap<String, TreeSet<String>>();
        // Splits on every comma and trims each token; the text up to and including the first "="
        // becomes the key. A token without "=" gives start 0, so its key is empty and the whole
        // token is the value.
        StringTokenizer st = new StringTokenizer(attr, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            int start = token.indexOf("=") + 1;
            // Values under a repeated prefix collect in one sorted TreeSet, which drops
            // duplicates.
            TreeSet<String> ts = items.get(token.substring(0, start));
            if (ts == null)
                ts = new TreeSet<String>();
            ts.add(token.substring(start));
            items.put(token.substring(0, start), ts);
        }
        return items;
    }


    /**
     * Prints diagnostics about the entry under a fixed alias in KEY_FILE, loaded with a fixed
     * password. Every checked exception is swallowed, so a missing file or a wrong password prints
     * nothing.
     */
    public static void testSecurityApi() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = new FileInputStream(KEY_FILE);
            String pw = "KEYSTORE_PASSWORD";
            ks.load(fis, pw.toCharArray());

            if (ks.containsAlias("WebCTRL")) {
                System.out.println("found alias");
                if (ks.isKeyEntry("WebCTRL")) {
                    System.out.println("alias is a key");
                    Key key = ks.getKey("WebCTRL", pw.toCharArray());
                    System.out.println("Format=" + key.getFormat());
                    System.out.println("Algorithm=" + key.getAlgorithm());

                    // The first chain element is the key's own certificate, and the last is the
                    // one at the top of the chain.
                    Certificate certs[] = ks.getCertificateChain("WebCTRL");

                    if (certs[0] instanceof X509Certificate) {
                        X509Certificate x509 = (X509Certificate) certs[0];
                        System.out.println("alias is an X509Certificate subjectDN:");
                        System.out.println(x509.getSubjectDN());
                        X500Principal x500Dn = x509.getSubjectX500Principal();
                        System.out.println("X500dn=" + x500Dn.getName());

                        System.out.println("subject alternative names are:");
                        Collection alts = x509.getSubjectAlternativeNames();
                        if (alts != null) {
                            System.out.println("alt length=" + alts.size());
                            for (Object o : alts) {
                                System.out.println("alt=[" + o.toString());
                            }
                        }

                        System.out.println("alias is an X509Certificate issuerDN:");
                        System.out.println(x509.getIssuerDN());
                        System.out.println("issuer alternative names are:");
                        Collection issuer = x509.getIssuerAlternativeNames();
                        if (issuer != null) {
                            System.out.println("issuer length=" + issuer.size());
                            for (Object o : issuer) {
                                System.out.println("issuerAlt=[" + o.toString());
                            }
                        }
                    }

                    if (certs[certs.length - 1] instanceof X509Certificate) { //if it's self-signed, should be the same as subjectDN
                        X509Certificate x509 = (X509Certificate) certs[certs.length - 1];
                        System.out.println("key is verified by:");
                        System.out.println(x509.getSubjectDN());
                    }
                }
                // Key entries and trusted-certificate entries are distinct kinds, so this prints
                // only for an alias that holds just a certificate.
                if (ks.isCertificateEntry("WebCTRL")) {
                    System.out.println("alias is a cert");
                }
            }
        } catch (KeyStoreException e) {
            //
        } catch (FileNotFoundException e) {
            //
        } catch (NoSuchAlgorithmException e) {
            //
        } catch (IOException e) {
            //
        } catch (CertificateException e) {
            //
        } catch (UnrecoverableKeyException e) {
            //
        }
    }
}
