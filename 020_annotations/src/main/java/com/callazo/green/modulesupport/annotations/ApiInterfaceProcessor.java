/*
 * Generates three source files for each interface marked ApiInterface: a stub that forwards calls
 * to a delegate, a Spring configuration that exposes the implementation through prototype beans,
 * and an implementation skeleton whose methods throw UnsupportedOperationException. process
 * derives the class and bean names for the current interface into shared fields, then calls the
 * three generators in turn, which only read those fields, so the fields describe one interface at
 * a time. The stub reaches the implementation class through the config bean named
 * get<Interface>Static, and the ApiConstructor and ApiStatic entries must line up across all three
 * files.
 */
package com.callazo.green.modulesupport.annotations;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * ApiInterface alone drives generation; the other four annotation types are read through
 * getAnnotation on the same interface element rather than looked up on their own.
 */
@SupportedAnnotationTypes({
        "com.callazo.green.modulesupport.annotations.ApiInterface",
        "com.callazo.green.modulesupport.annotations.ApiConstructors",
        "com.callazo.green.modulesupport.annotations.ApiConstructor",
        "com.callazo.green.modulesupport.annotations.ApiStatics",
        "com.callazo.green.modulesupport.annotations.ApiStatic"
})
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class ApiInterfaceProcessor extends AbstractProcessor
{
    // Names derived in process for the interface being handled; each generator reads them, and the
    // next annotated interface overwrites them.
    private String stubFullClassName;
    private String stubClassName;
    private String implFullClassName;
    private String implClassName;
    private String intrFullClassName;
    private String intrClassName;
    private String configClassName;
    private String configFullClassName;
    private String staticBeanName;

    // The interface being handled and its package; each generated package is built as a subpackage
    // of the latter.
    TypeElement classElement;
    PackageElement packageElement;

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
    {
        // Every ApiInterface element in a round is handled in turn.
        Iterator<? extends Element> iterator = roundEnv.getElementsAnnotatedWith(ApiInterface.class).iterator();
        // Stays false when the round holds no ApiInterface element, so the supported annotations
        // are then left unclaimed.
        boolean claimed = false;
        while(iterator.hasNext())
        {
            Element elem = iterator.next();
            // Only interfaces get generated code; a class or enum bearing ApiInterface produces
            // nothing.
            if (elem.getKind() == ElementKind.INTERFACE)
            {
                classElement = (TypeElement) elem;
                // The cast needs the interface to sit directly in a package; for a nested
                // interface the enclosing element is a type and the cast throws
                // ClassCastException.
                packageElement = (PackageElement) classElement.getEnclosingElement();

                // Example: an interface com.x.Foo gives com.x.stub.FooStub, com.x.impl.FooImpl,
                // com.x.config.FooConfig and the bean name getFooStatic.
                intrClassName = classElement.getSimpleName().toString();
                stubClassName = intrClassName + "Stub";
                implClassName = intrClassName + "Impl";
                configClassName = intrClassName + "Config";
                intrFullClassName = classElement.getQualifiedName().toString();
                stubFullClassName = packageElement.getQualifiedName() + ".stub." + stubClassName;
                implFullClassName = packageElement.getQualifiedName() + ".impl." + implClassName;
                configFullClassName = packageElement.getQualifiedName() + ".config." + configClassName;
                staticBeanName = "get" + intrClassName + "Static";

                // Each generator creates one new source file through the Filer and catches its own
                // IOException, so a failure in one still lets the others run.
                generateInterfaceStub(elem);
                generateImplementationConfig(elem);
                generateImplementationSkeleton(elem);
            }
            // Claims the annotations even when the annotated element is not an interface,
            // without generating anything.
            claimed = true;
        }
        // Returning true tells the compiler these annotations are handled here, so other
        // processors are not asked to process them.
        return claimed;
    }

    // Writes the stub class, which implements the interface and forwards each method to a
    // per-instance delegate.
    private void generateInterfaceStub(Element elem)
    {
        note("Generating interface stub.");
        try
        {
            // The Filer throws an IOException if this name was already created in this
            // compilation; it is only printed below and no stub is written.
            JavaFileObject jfo = processingEnv.getFiler().createSourceFile(stubFullClassName);

            note("Stubfile=" + jfo.getName());
            BufferedWriter bw = new BufferedWriter(jfo.openWriter());

            bw.append("package ");
            bw.append(packageElement.getQualifiedName() + ".stub;\n\n");

            bw.append("import com.callazo.green.modulesupport.context.ApplicationContextFactory;\n");
            bw.append("import java.util.concurrent.atomic.AtomicReference;\n");
            bw.append("import java.lang.reflect.InvocationTargetException;\n");
            bw.append("import java.lang.reflect.Method;\n");
            bw.append("import java.util.concurrent.atomic.AtomicReference;\n");

            bw.append("import " + packageElement.getQualifiedName() + "." + intrClassName + ";\n");
            bw.append("public class " + stubClassName + " implements " + intrClassName + "\n");
            bw.append("{\n");
            bw.append("   private " + intrClassName + " delegate = null;\n");
            // The generated code caches the implementation Class in a static reference shared by
            // all stub instances; ensureDelegate fetches it from the bean named by staticBeanName
            // on first use, compareAndSet keeps the first stored value if callers race, and a null
            // from getBean leaves the cache empty so the next call asks again.
            bw.append("   private static AtomicReference<Class> delegateRef = new AtomicReference<Class>();\n");
            bw.append("   private static Class ensureDelegate()\n");
            bw.append("   {\n");
            bw.append("      Class delegate = delegateRef.get();\n");
            bw.append("      if (delegate != null) return delegate;\n");
            bw.append("      delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(" + intrClassName + ".class.getPackage(), Class.class, \"" + staticBeanName + "\"));\n");
            bw.append("      return delegateRef.get();\n");
            bw.append("   }");
            bw.append("\n\n");

            // Each ApiConstructor yields a stub constructor that gets its delegate from the bean
            // named beanName, passing its own arguments on; e.g. beanName create, types {int},
            // args {size} gives FooStub(int size) calling getBean(FooStub.class, "create", size).
            ApiConstructors apiConstructorsAnno = elem.getAnnotation(ApiConstructors.class);
            if(apiConstructorsAnno != null)
            {
                for (ApiConstructor ctor : apiConstructorsAnno.ctors())
                {
                    bw.append("\n\n");
                    bw.append("   public " + stubClassName + "(");
                    formatArgsDef(bw, ctor.types(), ctor.args());
                    bw.append(")\n");
                    bw.append("   {\n");
                    bw.append("      delegate = ApplicationContextFactory.getBean(" + stubClassName + ".class, \"" + ctor.beanName() + "\"");
                    formatArgsCallAppend(bw, ctor.args());
                    bw.append(");\n");
                    bw.append("   }");
                }
            }
            else
            {
                // Without ApiConstructors the stub's no-arg constructor takes as delegate a new
                // instance of the implementation class, made by its default constructor.
                bw.append("\n\n");
                bw.append("   public " + stubClassName + "()\n");
                bw.append("   {\n");
                bw.append("      try\n");
                bw.append("      {\n");
                // Any reflective failure, including an exception thrown by the implementation
                // constructor, surfaces as a RuntimeException from the stub constructor.
                bw.append("         delegate = (" + intrClassName + ") ensureDelegate().getDeclaredConstructor().newInstance();\n");
                bw.append("      }\n");
                bw.append("      catch (ReflectiveOperationException e)\n");
                bw.append("      {\n");
                bw.append("         throw new RuntimeException(e);\n");
                bw.append("      }\n");
                bw.append("   }");
            }
            // Each ApiStatic becomes a public static stub method whose body, built by
            // formatStaticInvocationCall, calls the same-named static method on the implementation
            // class by reflection.
            ApiStatics apiStaticsAnno = elem.getAnnotation(ApiStatics.class);
            if(apiStaticsAnno != null)
            {
                for (ApiStatic stat : apiStaticsAnno.statics())
                {
                    bw.append("\n\n");
                    bw.append("   public static " + stat.returnType() + " " + stat.methodName() + "(");
                    formatArgsDef(bw, stat.types(), stat.args());
                    bw.append(")\n");
                    bw.append("   {\n");
                    bw.append(formatStaticInvocationCall(stat));
                    bw.append("   }");
                    bw.append("\n\n");
                }
            }

            // Every method the interface declares is forwarded with its return and parameter types
            // written as the compiler prints them; e.g. int get(int k) becomes public int get(int
            // k) { return delegate.get (k); }.
            for (Element rootElem : elem.getEnclosedElements())
            {
                if (rootElem.getKind() == ElementKind.METHOD)
                {
                    ExecutableElement execElem = (ExecutableElement) rootElem;
                    bw.append("\n\n");
                    bw.append("   public " + execElem.getReturnType() + " " + execElem.getSimpleName() + "(");
                    int i = 0;
                    for (VariableElement varElem : execElem.getParameters())
                    {
                        if (i++ > 0) bw.append(", ");
                        bw.append(varElem.asType() + " " + varElem.getSimpleName());
                    }
                    bw.append(")\n");
                    bw.append("   {\n");
                    // A void method must not return a value, so the forwarding call gets return
                    // only for other result types.
                    if("void".equalsIgnoreCase(execElem.getReturnType().toString()))
                        bw.append("      delegate." + execElem.getSimpleName() + " (");
                    else
                        bw.append("      return delegate." + execElem.getSimpleName() + " (");
                    i = 0;
                    for (VariableElement varElem : execElem.getParameters())
                    {
                        if (i++ > 0) bw.append(", ");
                        bw.append(varElem.getSimpleName());
                    }
                    bw.append(");\n");
                    bw.append("   }");
                }
            }
            bw.newLine();
            bw.append('}');
            bw.newLine();

            // Closing flushes whatever text is still buffered into the generated file.
            bw.close();
        }
        catch (IOException e)
        {
            // I/O failures are only printed to standard error; no compiler error is raised, so
            // compilation can go on without this file.
            e.printStackTrace();
        }
    }

    // Writes a Spring configuration whose prototype beans supply the implementation class and, per
    // ApiConstructor, new implementation instances.
    private void generateImplementationConfig(Element elem)
    {
        note("Generating implementation config.");
        try
        {
            JavaFileObject jfo = processingEnv.getFiler().createSourceFile(configFullClassName);
            BufferedWriter bw = new BufferedWriter(jfo.openWriter());

            bw.append("package ");
            bw.append(packageElement.getQualifiedName() + ".config;\n\n");

            bw.append("import org.springframework.context.annotation.Bean;\n");
            bw.append("import org.springframework.context.annotation.Configuration;\n");
            bw.append("import org.springframework.context.annotation.Scope;\n\n");

            bw.append("import " + intrFullClassName+";\n");
            bw.append("import " + implFullClassName+";\n");

            bw.append("@Configuration\n");
            bw.append("public class " + configClassName + "\n");
            bw.append("{");
            bw.append("\n\n");
            // This bean returns the implementation Class object rather than an instance; its name
            // matches the one the stub's ensureDelegate requests.
            bw.append("   @Bean @Scope(\"prototype\") public Class " + staticBeanName + "()");
            bw.append("   {\n");
            bw.append("      return " + implClassName + ".class;\n");
            bw.append("   }");
            ApiConstructors apiConstructorsAnno = elem.getAnnotation(ApiConstructors.class);
            if(apiConstructorsAnno != null)
            {
                // Each bean method has the beanName and parameters the stub constructor passes to
                // getBean, and calls the implementation constructor with those arguments in the
                // same order, e.g. create(int size) returns new FooImpl(size).
                for (ApiConstructor ctor : apiConstructorsAnno.ctors())
                {
                    bw.append("\n\n");
                    bw.append("   @Bean @Scope(\"prototype\") public " + intrClassName + " " + ctor.beanName() + "(");
                    formatArgsDef(bw, ctor.types(), ctor.args());
                    bw.append(")\n");
                    bw.append("   {\n");
                    bw.append("      return new " + implClassName + "(");
                    bw.append(formatArgsCall(ctor.args(), ""));
                    bw.append(");\n");
                    bw.append("   }");
                }
            }

            bw.newLine();
            bw.append('}');
            bw.newLine();

            bw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // Writes the implementation class with empty constructors and method bodies that throw
    // UnsupportedOperationException.
    private void generateImplementationSkeleton(Element elem)
    {
        note("Generating implementation skeleton.");
        try
        {
            JavaFileObject jfo = processingEnv.getFiler().createSourceFile(implFullClassName);
            BufferedWriter bw = new BufferedWriter(jfo.openWriter());

            bw.append("package ");
            bw.append(packageElement.getQualifiedName() + ".impl;\n\n");

            bw.append("import java.lang.UnsupportedOperationException;\n");

            bw.append("import " + intrFullClassName + ";\n");
            bw.append("public class " + implClassName + " implements " + intrClassName + "\n");
            bw.append("{");
            bw.append("\n\n");

            // When ApiConstructors is present these are the class's only constructors, so it gets
            // no default one; the stub writes its no-arg path only when the annotation is absent,
            // so the two agree.
            ApiConstructors apiConstructorsAnno = elem.getAnnotation(ApiConstructors.class);
            if(apiConstructorsAnno != null)
            {
                for (ApiConstructor ctor : apiConstructorsAnno.ctors())
                {
                    bw.append("\n\n");
                    bw.append("   public " + implClassName + "(");
                    formatArgsDef(bw, ctor.types(), ctor.args());
                    bw.append(")\n");
                    bw.append("   {\n");
                    bw.append("   }");
                }
            }
            // The stub finds these methods through getDeclaredMethod with the exact name and
            // parameter classes from ApiStatic, so their signatures must keep those types.
            ApiStatics apiStaticsAnno = elem.getAnnotation(ApiStatics.class);
            if(apiStaticsAnno != null)
            {
                for (ApiStatic stat : apiStaticsAnno.statics())
                {
                    bw.append("\n\n");
                    bw.append("   public static " + stat.returnType() + " " + stat.methodName() + "(");
                    formatArgsDef(bw, stat.types(), stat.args());
                    bw.append(")\n");
                    bw.append("   { throw new UnsupportedOperationException(); }\n");
                }
            }

            for (Element rootElem : elem.getEnclosedElements())
            {
                if (rootElem.getKind() == ElementKind.METHOD)
                {
                    ExecutableElement execElem = (ExecutableElement) rootElem;
                    bw.append("\n\n");
                    // @Override makes the compiler reject a generated method whose signature does
                    // not match the interface.
                    bw.append("   @Override\n");
                    bw.append("   public " + execElem.getReturnType() + " " + execElem.getSimpleName() + "(");
                    int i = 0;
                    for (VariableElement varElem : execElem.getParameters())
                    {
                        if (i++ > 0) bw.append(", ");
                        bw.append(varElem.asType() + " " + varElem.getSimpleName());
                    }
                    bw.append(") { throw new UnsupportedOperationException(); }");
                }
            }

            bw.newLine();
            bw.append('}');
            bw.newLine();

            bw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // Writes types[i] and args[i] as pairs joined by commas, e.g. {int, String} and {n, s} give
    // int n, String s; the loop runs over types, so a shorter args array throws
    // ArrayIndexOutOfBoundsException, and empty arrays write nothing.
    private void formatArgsDef(BufferedWriter bw, String[] types, String[] args) throws IOException
    {
        for (int i =0; i<types.length; i++)
        {
            if (i > 0) bw.append(", ");
            bw.append(types[i] + " " + args[i]);
        }
    }

    // Each argument is prefixed with a comma because it follows the bean name in the getBean call;
    // e.g. {n, s} gives , n, s and an empty array adds nothing.
    private void formatArgsCallAppend(BufferedWriter bw, String[] args) throws IOException
    {
        for(String arg : args)
            bw.append(", " + arg);
    }

    // Joins the entries with commas, appending suffix to each; with .class the types {int, String}
    // become int.class, String.class, and an empty array gives an empty string.
    private String formatArgsCall(String[] args, String suffix)
    {
        String argsStr = "";
        for (int i = 0; i < args.length; i++)
        {
            if(i > 0) argsStr += ", ";
            argsStr += (args[i] + suffix);
        }
        return argsStr;
    }

    // Builds the body of a stub static method: it gets the implementation class from
    // ensureDelegate, looks up the named method by its parameter classes, and invokes it with a
    // null receiver since the target is static.
    private String formatStaticInvocationCall(ApiStatic stat)
    {
        StringBuilder str=new StringBuilder();
        str.append("      Class klass = ensureDelegate();\n");
        // Each type string becomes a class literal, so it must be one a class literal accepts,
        // such as int or String, not a parameterized type.
        str.append("      Class[] cArgs = { " + formatArgsCall(stat.types(), ".class") + "};\n");
        str.append("      Object[] args = { " + formatArgsCall(stat.args(), "") + "};\n");

        str.append("      Object rc=null;\n");
        str.append("      try\n");
        str.append("      {\n");
        str.append("         Method m = klass.getDeclaredMethod( \"" + stat.methodName() + "\", cArgs );\n");
        str.append("         rc = m.invoke(null, args );\n");
        str.append("      }\n");
        // Reflection failures are rethrown as unchecked exceptions in the generated code.
        str.append("      catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)\n");
        str.append("      {\n");
        str.append("         throw new RuntimeException(e);\n");
        str.append("      }\n");
        // Non-void results are cast from Object; a primitive return type is unboxed from the
        // boxed result of the call.
        str.append("      return " + (stat.returnType().equals("void") ? ";" : "(" + stat.returnType() + ")rc;\n"));
        return str.toString();
    }

    // Messages go out as NOTE diagnostics, which inform without failing the compilation.
    private void note(String msg)
    {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, msg);
    }
}
