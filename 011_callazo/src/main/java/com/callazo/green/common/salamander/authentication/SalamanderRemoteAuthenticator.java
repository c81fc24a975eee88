/*
 * Authenticates a user against a remote web service and turns the XML reply into a Result.
 * initialize reads the service URL and certificate location from a properties file, builds the
 * client and connects. authenticate calls initialize whenever no client is held, invokes
 * validateUserPrivilege, escapes the reply, parses it with dom4j and reads four attributes off the
 * root element. The client field is the only state shared across calls, and a failed initialize
 * leaves it null so the next authenticate tries again.
 */
package com.callazo.green.common.salamander.authentication;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.salamander.api.client.SalamanderWebServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SalamanderRemoteAuthenticator implements RemoteAuthentication {
    public static final String TAG_RESULT = "result";
    public static final String ATTRIBUTE_USERNAME = "username";
    public static final String ATTRIBUTE_AUTHENTICATION_TYPE = "authentication_type";
    public static final String ATTRIBUTE_PRIVATE_AUTHORIZATION = "private_authorization";
    public static final String ATTRIBUTE_PUBLIC_AUTHORIZATION = "public_authorization";
    public static final String WEBSERVICE = "webservice";
    public static final String RESOURCE_DIR = "alc" + File.separator;
    public static final String CERT_LOCATION = "certificate_location";
    private static final String SSL_FILE = RESOURCE_DIR + "ssl.properties";
    /**
     * Null until initialize succeeds; authenticate uses it being null as the signal to connect.
     */
    private SalamanderWebServiceClient webClient;

    /**
     * Each attribute missing from the element comes back as null in the Result; a null element, as
     * returned after a parse failure, gives a null Result.
     */
    public static Result getResult(Element resultAsElement) {
        if (resultAsElement != null) {
            String userName = resultAsElement.attributeValue(ATTRIBUTE_USERNAME);
            String authenticationType = resultAsElement.attributeValue(ATTRIBUTE_AUTHENTICATION_TYPE);
            String privateAuthorization = resultAsElement.attributeValue(ATTRIBUTE_PRIVATE_AUTHORIZATION);
            String publicAuthorization = resultAsElement.attributeValue(ATTRIBUTE_PUBLIC_AUTHORIZATION);
            return new Result(userName, authenticationType, privateAuthorization, publicAuthorization);
        }
        return null;
    }

    public void initialize() throws Exception {
        try {
            String currentDirectory = System.getProperty("user.dir");
            // Resolved against the JVM working directory, so the file must sit at
            // user.dir/alc/ssl.properties.
            File sslProperties = new File(currentDirectory, SSL_FILE);
            Properties properties = new Properties();
            properties.load(new FileInputStream(sslProperties));
            // A missing webservice or certificate_location key is passed on as null.
            webClient = new SalamanderWebServiceClient(properties.getProperty(WEBSERVICE), properties.getProperty(CERT_LOCATION));
            webClient.initializeConnection();
            webClient.makeConnection();
        } catch (Exception e) {
            e.printStackTrace();
            // A non-null client means construction worked and a connection step failed, so the URL
            // goes in the message and the client is dropped to force a fresh initialize later.
            if (webClient != null) {
                Exception failure = new Exception("Unable to create webservice connection to url " + webClient.getURL(), e);
                webClient = null;
                throw failure;
            } else {
                throw new Exception("Unable to create webClient", e);
            }
        }
    }

    public Result authenticate(String userName, String password, String authenticationType) throws Exception {
        // Delegates with a fixed timeout of 1800000.
        return authenticate(userName, password, authenticationType, 1800000);
    }

    public Result authenticate(String userName, String password, String authenticationType, int timeout) throws Exception {
        if (webClient == null) {
            initialize();
        }
        RemoteAuthentication.Result result = null;
        // The reply is cast to String, so a non-string reply throws ClassCastException to the
        // caller.
        String resultAsString = (String) webClient.callServiceMethod("validateUserPrivilege", new Object[]{userName, password, authenticationType}, timeout);
        // A null reply skips parsing and yields a null Result.
        if (resultAsString != null) {
            result = getResult(loadXMLDocumentFromString(resultAsString));
        }
        return result;
    }

    private Element loadXMLDocumentFromString(String xml) {
        try {
            SAXReader xmlReader = new SAXReader();
            // refuse DOCTYPE declarations so no external entities get resolved
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Escaping first keeps stray ampersands and non-ASCII characters from failing the
            // parse, and encoding newlines as &#10; stops attribute normalization from turning
            // them into spaces.
            String parseXML = stringToNumericEntity(xml);
            Document doc = xmlReader.read(new StringReader(parseXML));
            return doc.getRootElement();
        } catch (Exception e) {
            // Any read or parse error ends here and returns null, so authenticate then returns
            // null too.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "a&b" stays "a&b", "a& b" becomes "a&amp; b", and "é" becomes "&#233;"; quotes stay
     * as they are, since they delimit the reply's attribute values.
     */
    private String stringToNumericEntity(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        StringCharacterIterator iterator = new StringCharacterIterator(text);

        for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
            int character = (int) c;

            if (character == 10) {
                builder.append("&#10;");
            } else if (character == 38) {
                // an ampersand followed by a space is escaped, any other
                // ampersand is kept as-is.
                char nextCharacter = iterator.next();
                // If the ampersand is the last character, next() returns DONE rather than a space,
                // so "a&" stays "a&".
                if (nextCharacter == 32) {
                    builder.append("&amp;");
                } else {
                    builder.append("&");
                }
                // Steps back over the peeked character so the loop's next() still visits and
                // processes it.
                iterator.previous();
            } else if (character < 32 || character >= 127) {
                // Characters outside the printable ASCII range become numeric entities.
                if (character < 0x10FFFF) {
                    // The actual upper limit on character-range for XML is 0x10FFFF
                    if (character <= 0xD800 || character > 0xDFFF) {
                        // Anything between this range is a surrogate-pair.  These are
                        // reserved for double-byte characters, which we don't support.
                        // We'd have to decode them strictly in pairs too, if we even
                        // wanted to try and support such characters.
                        if (character != 194) {
                            // character 194 is stripped out
                            builder.append("&#").append(Integer.toString(character)).append(";");
                        }
                    }
                }
            } else {
                // Printable ASCII from 32 to 126, including quotes and angle brackets, is copied
                // literally so the reply's markup survives.
                builder.append(c);
            }
        }

        String unicodeString = builder.toString();
        unicodeString = unicodeString.replaceAll("\u00A0", "&#160;");
        return unicodeString;
    }

}
