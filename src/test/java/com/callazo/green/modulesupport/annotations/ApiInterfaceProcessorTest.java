package com.callazo.green.modulesupport.annotations;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the processor in javac on one annotated interface: the stub, config and implementation
 * skeleton it writes must compile along with the interface.
 */
public class ApiInterfaceProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String GREETER = "package demo.api;\n"
            + "import com.callazo.green.modulesupport.annotations.*;\n"
            + "@ApiInterface\n"
            + "@ApiConstructors(ctors = {@ApiConstructor(beanName = \"greeter\", types = {\"String\"}, args = {\"name\"})})\n"
            + "@ApiStatics(statics = {@ApiStatic(returnType = \"String\", methodName = \"version\", types = {\"int\"}, args = {\"level\"})})\n"
            + "public interface Greeter {\n"
            + "    String greet(String other);\n"
            + "    void reset();\n"
            + "}\n";

    @Test
    public void generatesStubConfigAndImplementation() throws Exception {
        File src = folder.newFolder("src");
        File gen = folder.newFolder("gen");
        File out = folder.newFolder("out");
        File source = new File(src, "demo/api/Greeter.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), GREETER.getBytes(StandardCharsets.UTF_8));

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
        JavaCompiler.CompilationTask task = javac.getTask(null, files, null,
                Arrays.asList("-proc:only", "-s", gen.getPath(), "-d", out.getPath(), "-cp", System.getProperty("java.class.path")),
                null, files.getJavaFileObjects(source));
        task.setProcessors(Arrays.asList(new ApiInterfaceProcessor()));
        assertTrue(task.call());

        String stub = read(new File(gen, "demo/api/stub/GreeterStub.java"));
        assertTrue(stub, stub.contains("public GreeterStub(String name)"));
        assertTrue(stub, stub.contains("ApplicationContextFactory.getBean(GreeterStub.class, \"greeter\", name)"));
        assertTrue(stub, stub.contains("return delegate.greet (other);"));
        assertTrue(stub, stub.contains("delegate.reset ();"));
        assertTrue(stub, stub.contains("getDeclaredMethod( \"version\", cArgs )"));
        String config = read(new File(gen, "demo/api/config/GreeterConfig.java"));
        assertTrue(config, config.contains("public Greeter greeter(String name)"));
        assertTrue(config, config.contains("return GreeterImpl.class;"));
        String impl = read(new File(gen, "demo/api/impl/GreeterImpl.java"));
        assertTrue(impl, impl.contains("public GreeterImpl(String name)"));

        // the generated sources compile with the interface
        JavaCompiler.CompilationTask compile = javac.getTask(null, files, null,
                Arrays.asList("-proc:none", "-d", out.getPath(), "-cp", System.getProperty("java.class.path")),
                null, files.getJavaFileObjects(source, new File(gen, "demo/api/stub/GreeterStub.java"),
                        new File(gen, "demo/api/config/GreeterConfig.java"), new File(gen, "demo/api/impl/GreeterImpl.java")));
        assertTrue(compile.call());
    }

    private static final String PINGER = "package demo.plain;\n"
            + "import com.callazo.green.modulesupport.annotations.*;\n"
            + "@ApiInterface\n"
            + "public interface Pinger {\n"
            + "    String ping();\n"
            + "}\n";

    @Test
    public void stubWithoutConstructorsForwardsToTheImplementation() throws Exception {
        File src = folder.newFolder("src");
        File gen = folder.newFolder("gen");
        File out = folder.newFolder("out");
        File source = new File(src, "demo/plain/Pinger.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), PINGER.getBytes(StandardCharsets.UTF_8));

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
        JavaCompiler.CompilationTask task = javac.getTask(null, files, null,
                Arrays.asList("-s", gen.getPath(), "-d", out.getPath(), "-cp", System.getProperty("java.class.path")),
                null, files.getJavaFileObjects(source));
        task.setProcessors(Arrays.asList(new ApiInterfaceProcessor()));
        assertTrue(task.call());

        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            Object stub = loader.loadClass("demo.plain.stub.PingerStub").getConstructor().newInstance();
            // the generated implementation skeleton throws, so reaching it shows the call was forwarded
            stub.getClass().getMethod("ping").invoke(stub);
            fail("the skeleton's method was not reached");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof UnsupportedOperationException);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
