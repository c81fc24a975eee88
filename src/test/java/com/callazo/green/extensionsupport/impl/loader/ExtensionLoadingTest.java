package com.callazo.green.extensionsupport.impl.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Add-ons and built-ins made here, in a product folder of their own, loaded by the extension lord
 * in a separate JVM: unsigned exploded and packed add-ons start, each in its own class loader
 * (packed jars through jarjar: URLs); add-ons whose licence requirements fail and a built-in with a
 * bad signature do not.
 */
public class ExtensionLoadingTest {
    /**
     * A class rule, so the folder and the one child run serve every test in the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The child JVM's combined output, followed by any log files. Every test searches this one
     * text.
     */
    private static String output;

    /**
     * The provider reports the simple class name of the loader that loaded it, which shows how
     * each add-on was loaded.
     */
    private static final String PROVIDER = "package demo;\n"
            + "public class DemoProvider implements java.util.function.Supplier<String> {\n"
            + "    public String get() { return getClass().getClassLoader().getClass().getSimpleName(); }\n"
            + "}\n";

    /**
     * %s takes the requirements element. demo-provider names the provider class under the key the
     * lord is built with.
     */
    private static final String INFO = "<extension><display-name>Demo</display-name><version>1.0</version>"
            + "<demo-provider>demo.DemoProvider</demo-provider>%s</extension>";

    @BeforeClass
    public static void loadExtensions() throws Exception {
        File base = folder.newFolder("product");
        File classes = folder.newFolder("classes");
        File source = new File(folder.newFolder("src"), "DemoProvider.java");
        Files.write(source.toPath(), PROVIDER.getBytes(StandardCharsets.UTF_8));
        // getSystemJavaCompiler needs a JDK; javac.run returns 0 only when the compile succeeds.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-d", classes.getPath(), source.getPath()));
        byte[] providerClass = Files.readAllBytes(new File(classes, "demo/DemoProvider.class").toPath());

        File addons = new File(base, "addons");
        exploded(new File(addons, "exploded"), providerClass, "");
        // Each exploded add-on carries the same class and differs only in its requirements.
        exploded(new File(addons, "licensed"), providerClass, "<requirements><license-file id=\"licensed\"/></requirements>");
        exploded(new File(addons, "family"), providerClass, "<requirements><family-key>XYZ</family-key></requirements>");
        exploded(new File(addons, "feature"), providerClass, "<requirements><feature>Soap</feature></requirements>");
        // Its licence file is optional, so it starts although no optional.license exists.
        exploded(new File(addons, "optional"), providerClass, "<requirements><license-file id=\"optional\" optional=\"true\"/></requirements>");
        exploded(new File(addons, "corrupt"), providerClass, "<requirements><license-file id=\"corrupt\"/></requirements>");
        File licences = new File(base, "resources/licenses/addons");
        licences.mkdirs();
        // corrupt.license exists but holds only an id line, so the add-on is refused as invalid
        // rather than missing.
        Files.write(new File(licences, "corrupt.license").toPath(), "license.id=corrupt\n".getBytes(StandardCharsets.UTF_8));
        // A null manifest gives a plain zip with no signature files: an unsigned packed add-on.
        packed(new File(addons, "packed.addon"), providerClass, null);
        File builtins = new File(base, "bin/builtins");
        builtins.mkdirs();
        // A built-in given signature files that do not verify; it must be refused.
        packed(new File(builtins, "badsig.builtin"), providerClass, new Manifest());
        // A loose built-in folder; it is taken only under a developer licence.
        exploded(new File(builtins, "loose"), providerClass, "");

        // The class path is made absolute because the child runs in base, where relative entries
        // would resolve elsewhere. user.dir and the working folder both point at base, which makes
        // it the product folder.
        ProcessBuilder java = new ProcessBuilder(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "-Duser.dir=" + base.getPath(),
                "-cp", absoluteClassPath(),
                ExtensionLordRun.class.getName(),
                new File(base, "enabled-addons.txt").getPath()));
        java.directory(base);
        // Standard error is merged into standard output, so one stream drains everything. Reading
        // it to the end before waitFor keeps a full pipe from stalling the child.
        java.redirectErrorStream(true);
        Process process = java.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(bytes);
        }
        // The output is the failure message, so a nonzero exit shows what the child printed.
        assertEquals(bytes.toString(), 0, process.waitFor());
        output = bytes.toString("UTF-8");
        // the extension provider log goes to the logs folder, or to the output if it cannot
        File logs = new File(base, "logs");
        if (logs.isDirectory())
            try (Stream<Path> files = Files.walk(logs.toPath())) {
                // The stream is cast to Iterable to loop over it. Each log is appended under its
                // path.
                for (Path log : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                    output += log + ":\n" + new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            }
    }

    /**
     * The test JVM's class path with every entry made absolute, joined with the platform
     * separator.
     */
    private static String absoluteClassPath() {
        StringBuilder path = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
        return path.toString();
    }

    /**
     * The exploded layout: the class under server/classes, a supported/server folder, and
     * info.xml.
     */
    private static void exploded(File dir, byte[] providerClass, String requirements) throws Exception {
        File classFile = new File(dir, "server/classes/demo/DemoProvider.class");
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), providerClass);
        new File(dir, "supported/server").mkdirs();
        Files.write(new File(dir, "info.xml").toPath(), String.format(INFO, requirements).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An archive whose provider class lies in a jar nested at server/lib; with a manifest, the
     * archive also carries signature files that do not verify.
     */
    private static void packed(File file, byte[] providerClass, Manifest manifest) throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(inner)) {
            jar.putNextEntry(new JarEntry("demo/DemoProvider.class"));
            jar.write(providerClass);
        }
        // signedLooking returns the open JarOutputStream, which this try closes like the plain
        // zip.
        try (ZipOutputStream zip = manifest == null ? new ZipOutputStream(new FileOutputStream(file)) : signedLooking(file, manifest)) {
            zip.putNextEntry(new ZipEntry("info.xml"));
            zip.write(String.format(INFO, "").getBytes(StandardCharsets.UTF_8));
            // Directory entries that mark server support, as the supported/server folder does in
            // the exploded form.
            zip.putNextEntry(new ZipEntry("supported/"));
            zip.putNextEntry(new ZipEntry("supported/server/"));
            // The provider class lives only in this nested jar, which is why the packed add-ons
            // load through jarjar: URLs.
            zip.putNextEntry(new ZipEntry("server/lib/inner.jar"));
            zip.write(inner.toByteArray());
        }
    }

    /**
     * The manifest is followed by a signature file whose digest does not match and a block of
     * seeded random bytes. Seed 1 gives the same bytes on every run.
     */
    private static ZipOutputStream signedLooking(File file, Manifest manifest) throws Exception {
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
        jar.putNextEntry(new JarEntry("META-INF/SIGNER.SF"));
        jar.write("Signature-Version: 1.0\r\nSHA-256-Digest-Manifest: AAAA\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        jar.putNextEntry(new JarEntry("META-INF/SIGNER.RSA"));
        byte[] junk = new byte[256];
        new Random(1).nextBytes(junk);
        jar.write(junk);
        return jar;
    }

    @Test
    public void loadsUnsignedExplodedAndPackedAddOns() {
        // The status line and the loader name together show an unsigned exploded add-on was
        // enabled and started in its own loader.
        assertTrue(output, output.contains("status exploded enabled=true"));
        assertTrue(output, output.contains("result exploded=ExtensionAwareURLClassLoader"));
        assertTrue(output, output.contains("result packed=ExtensionAwareURLClassLoader"));
        assertTrue(output, output.contains("result optional=ExtensionAwareURLClassLoader"));
    }

    @Test
    public void refusesAddOnsWithoutTheirLicence() {
        assertTrue(output, output.contains("status licensed enabled=false"));
        assertTrue(output, output.contains("For add-on licensed: not started: Missing license file (licensed.license)"));
        assertTrue(output, output.contains("For add-on family: not started: Product not supported"));
        assertTrue(output, output.contains("For add-on feature: not started: Requires the Enterprise license feature"));
        assertTrue(output, output.contains("For add-on corrupt: not started: Invalid or corrupt license file (corrupt.license)"));
        // Refused add-ons must produce no result line at all.
        assertTrue(output, !output.contains("result licensed=") && !output.contains("result family=") && !output.contains("result feature=")
                && !output.contains("result corrupt="));
    }

    @Test
    public void serverLookUpsFindTheStartedAddOnOnly() {
        assertTrue(output, output.contains("lookup exploded=Demo"));
        // A refused add-on is not found by the server's look-up.
        assertTrue(output, output.contains("lookup licensed=null"));
    }

    /**
     * A loose built-in folder is taken only under a developer licence; the developer switch the
     * server's sudev command sets does not count.
     */
    @Test
    public void developerSwitchDoesNotTakeLooseBuiltIns() {
        // The child sets the switch, yet runs with no developer licence.
        assertTrue(output, output.contains("developer switch=true developer licence=false"));
        assertTrue(output, !output.contains("result loose="));
    }

    @Test
    public void refusesBuiltInWithBadSignature() {
        assertTrue(output, !output.contains("result badsig="));
        // The message fragment ends with the archive name.
        assertTrue(output, output.contains("badsig.builtin) not authorized"));
    }
}
