package solnotra;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Static helpers for reading and writing files.
 */
public class FileHelperFunctions {

    private FileHelperFunctions() {
    }

    /**
     * Reads a whole file.
     *
     * @param path the file path
     * @return the bytes of the file
     * @throws IOException if the file cannot be read
     */
    public static byte[] readFile(String path) throws IOException {
        // The whole file is loaded into memory at once, so its size is bounded by the heap.
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Reads a whole UTF-8 text file.
     *
     * @param path the file path
     * @return the text of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFileAsString(String path) throws IOException {
        return readFileAsString(path, StandardCharsets.UTF_8.name());
    }

    /**
     * Reads a whole text file in the given character set.
     *
     * @param path    the file path
     * @param charset the character set name, e.g. "utf-8"
     * @return the text of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFileAsString(String path, String charset) throws IOException {
        // Charset.forName throws unchecked IllegalCharsetNameException or
        // UnsupportedCharsetException for a bad name. Bytes that are invalid in the charset become
        // replacement characters instead of causing an error.
        return new String(readFile(path), Charset.forName(charset));
    }

    /**
     * Writes text to a file in UTF-8.
     *
     * @param path    the file path
     * @param content the text to write
     * @param append  true to add to the end of the file, false to replace it
     * @throws IOException if the file cannot be written
     */
    public static void writeFile(String path, String content, boolean append) throws IOException {
        writeBytes(path, content.getBytes(StandardCharsets.UTF_8), append);
    }

    /**
     * Writes bytes to a file, replacing it.
     *
     * @param path the file path
     * @param data the bytes to write
     * @throws IOException if the file cannot be written
     */
    public static void writeByteFile(String path, byte[] data) throws IOException {
        writeBytes(path, data, false);
    }

    private static void writeBytes(String path, byte[] data, boolean append) throws IOException {
        if (append) {
            // CREATE makes a missing file, and APPEND adds to the end of an existing one without
            // truncating it.
            Files.write(Paths.get(path), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            // With no options, Files.write creates the file or truncates an existing one.
            Files.write(Paths.get(path), data);
        }
    }

    /**
     * Copies a file by streaming its content into the destination, which is replaced.
     *
     * @param source the file to copy
     * @param dest   the file to write
     * @throws IOException if either file cannot be used
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        // Opening the FileOutputStream truncates dest at once, even if reading source fails later.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        }
    }

    /**
     * Opens an audio clip, ready to play, from a file path or a URL (such as "file:..." or
     * "jar:...").
     *
     * @param path the file path or URL
     * @return the open clip
     * @throws IOException                   if the audio cannot be read
     * @throws UnsupportedAudioFileException if the audio format is not supported
     * @throws LineUnavailableException      if no audio line is available
     */
    public static Clip openAudioClip(String path)
            throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        AudioInputStream audio;
        File file = new File(path);
        // An existing local file wins; the path is tried as a URL only when no such file exists.
        if (file.exists()) {
            audio = AudioSystem.getAudioInputStream(file);
        } else {
            try {
                // The stream is buffered because AudioSystem needs mark and reset to detect the
                // format. A missing plain path has no URL scheme, so it fails here and is reported
                // as the "not found" IOException.
                audio = AudioSystem.getAudioInputStream(new BufferedInputStream(new URL(path).openStream()));
            } catch (MalformedURLException e) {
                throw new IOException("Audio file " + path + " was not found", e);
            }
        }
        Clip clip = AudioSystem.getClip();
        // Clip.open loads the audio, so the input stream can be closed here. The returned clip
        // stays open and the caller must close it.
        try (AudioInputStream in = audio) {
            clip.open(in);
        }
        return clip;
    }
}
