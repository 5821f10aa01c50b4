/*
 * Builds a plugin while the test runs. The Java source in SOURCE is compiled against the classes
 * that hold ZPECustomFunction. It is packed into a jar with a META-INF/services entry naming
 * demo.Twice, and the jar is written into ZPEInstance.PLUGIN_DIRECTORY.
 * ZPEPluginManager.loadPlugins() then loads it, a YASS program calls zpe_test_twice like a
 * built-in, and Manual prints its header and entry. The finally block removes the function from
 * IMPORTED_CUSTOM_COMMANDS and deletes the jar, so other tests never see it.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZPEPluginManagerTest {

    /**
     * The plugin returns its first argument's text joined to itself, so "ab" becomes "abab".
     */
    private static final String SOURCE = """
            package demo;

            import solnotra.zpe.core.ZPERuntimeEnvironment;
            import solnotra.zpe.interfaces.ZPECustomFunction;
            import solnotra.zpe.interfaces.ZPEType;
            import solnotra.zpe.types.ZPEString;

            public class Twice implements ZPECustomFunction {
                public String getName() { return "zpe_test_twice"; }
                public String getManualHeader() { return "zpe_test_twice (string text)"; }
                public String getManualEntry() { return "Returns the text twice."; }
                public int getRequiredPermissionLevel() { return 0; }
                public byte getReturnType() { return 119; }
                public ZPEType MainMethod(ZPEType[] a, ZPERuntimeEnvironment r) { return new ZPEString(a[0].toString() + a[0]); }
            }
            """;

    @Test
    void functionOfAJarInThePluginDirectoryIsCalledLikeAnInternalOne(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("demo/Twice.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SOURCE);
        // The class path is the location of the code that holds ZPECustomFunction, so the compiled
        // class can see the ZPE interfaces and types.
        String classPath = new File(ZPECustomFunction.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // A result of 0 means javac compiled without errors; with no output directory given,
        // Twice.class is written beside its source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, source.toString()));

        File pluginDirectory = new File(ZPEInstance.PLUGIN_DIRECTORY);
        pluginDirectory.mkdirs();
        Path jar = pluginDirectory.toPath().resolve("zpe-plugin-manager-test.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("demo/Twice.class"));
            out.write(Files.readAllBytes(dir.resolve("demo/Twice.class")));
            // The service file names the implementing class under the ZPECustomFunction interface
            // name, the standard service provider layout.
            out.putNextEntry(new JarEntry("META-INF/services/" + ZPECustomFunction.class.getName()));
            out.write("demo.Twice\n".getBytes(StandardCharsets.UTF_8));
        }
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
        try {
            // The check is at least one, since other jars may already be in the plugin directory.
            assertTrue(ZPEPluginManager.loadPlugins() >= 1);
            ZPEType v = ZPEKit.interpret(new ZPERuntimeEnvironment(), "return zpe_test_twice(\"ab\")", new ZPEType[0], false, Map.of(), false);
            assertEquals("abab", v.toString());

            PrintStream stdout = System.out;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Manual prints to System.out, so output is captured here and the stream is restored
            // in the inner finally.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            try {
                Manual.getManualEntry(new ZPERuntimeEnvironment(), "zpe_test_twice");
            } finally {
                System.setOut(stdout);
            }
            // The printed header adds an arrow and a return type after the text from
            // getManualHeader.
            assertTrue(buffer.toString().contains("zpe_test_twice (string text) -> string"), buffer.toString());
            assertTrue(buffer.toString().contains("Returns the text twice."));
        } finally {
            ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.remove("zpe_test_twice");
            Files.deleteIfExists(jar);
        }
    }
}
