/*
 * Runs the packaged jar with --install in a child JVM whose home is a temporary folder. It then
 * checks the copied jar, the launcher script, the PATH line added to .profile and the constants
 * file under ev/zpe. A run as root writes /usr/bin/zpe, so the test reads that file first and, in
 * finally, restores it or deletes it.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * {@code zpe --install} run as a user would, in a child process whose home directory is a temporary folder.
 */
class ZPEInstallTest {

    @Test
    void installWritesTheLauncherCopiesTheJarAndExtendsTheProfile(@TempDir Path home) throws Exception {
        File jar = new File("target/zpe.jar");
        // The test is skipped, not failed, when the jar has not been built.
        assumeTrue(jar.isFile(), "target/zpe.jar is built by mvn package");
        // An empty .profile gives the install a file to extend, so the assertion can look for the
        // added PATH line.
        Files.writeString(home.resolve(".profile"), "");
        Path usrBinZpe = Path.of("/usr/bin/zpe");
        // null records that no launcher existed before, so finally deletes whatever the install
        // put there.
        byte[] previous = Files.exists(usrBinZpe) ? Files.readAllBytes(usrBinZpe) : null;

        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + home, "-jar", jar.getAbsolutePath(), "--install");
        // HOME and user.home both point at the temporary folder, and XDG_DATA_HOME is removed so
        // that the install lands under home.
        pb.environment().put("HOME", home.toString());
        pb.environment().remove("XDG_DATA_HOME");
        pb.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile());
        try {
            Process p = pb.start();
            // The 60-second limit keeps a stuck child from hanging the build. On a non-zero exit,
            // the assertion message shows the child's output.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue(), Files.readString(home.resolve("out.txt")));

            Path installed = home.resolve("ev/zpe/zpe.jar");
            assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(installed));
            // As root the launcher is moved to /usr/bin; otherwise it stays in the install directory.
            Path launcher = Files.exists(home.resolve("ev/zpe/zpe")) ? home.resolve("ev/zpe/zpe") : usrBinZpe;
            assertTrue(Files.readString(launcher).contains("java -jar " + installed + " \"$@\""));
            assertTrue(Files.isExecutable(launcher));
            assertTrue(Files.readString(home.resolve(".profile")).contains("PATH=\"$PATH:" + home.resolve("ev/zpe")));
            assertTrue(Files.readString(home.resolve("ev/zpe/constants.json")).contains("\"PLANCK\":{\"value\":\"6.62606957E-34\""));
        } finally {
            if (previous != null) {
                Files.write(usrBinZpe, previous);
            } else {
                Files.deleteIfExists(usrBinZpe);
            }
        }
    }
}
