/*
 * Gives scripts file-system operations built on java.io.File and java.nio.file.Files. FileFunction
 * fixes the category and the permission level in its constructor, and its file(a, i) helper turns
 * argument i into a File. Every path is therefore resolved as java.io.File resolves it, with
 * relative paths taken against the process's working directory. Creating, copying and deleting
 * report failure as false, and file_size gives -1 for a missing file, while listing a directory
 * and reading a file raise ZPERuntimeException instead.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Internal functions of the File category. Like the file methods of the built-in objects, every
 * function that touches the file system requires permission level 4.
 */
final class YASSFunctionsFiles {

    private YASSFunctionsFiles() {
    }

    static List<YASSFunctions> functions() {
        return List.of(new directory_exists(), new directory_list_files(), new directory_create(), new file_exists(),
                new file_size(), new file_get_name(), new file_open(), new file_copy(), new file_delete());
    }

    abstract static class FileFunction extends YASSFunctions {
        FileFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("File", parameters, returnType, minimumArguments, entry);
            // Set after the super call. A subclass constructor runs later still and can change it,
            // as file_get_name does.
            permissionLevel = 4;
        }

        File file(ZPEType[] a, int i) {
            // Only builds a File, and nothing on disk is touched until a File method is called on
            // it.
            return new File(text(a, i));
        }
    }

    static final class directory_exists extends FileFunction {
        directory_exists() {
            super("(string path)", BOOLEAN, 1, "Returns true if the path is an existing directory.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return bool(file(a, 0).isDirectory());
        }
    }

    static final class directory_list_files extends FileFunction {
        directory_list_files() {
            super("(string path)", LIST, 1, "Returns the names of the files and directories in the directory as a list in alphabetical order.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String[] names = file(a, 0).list();
            // File.list returns null when the path is not a directory or cannot be read. That case
            // becomes a script error, not an empty list.
            if (names == null) {
                throw new ZPERuntimeException("The directory " + text(a, 0) + " could not be listed.");
            }
            // Arrays.sort orders by char value, so "Zeta" sorts before "alpha".
            Arrays.sort(names);
            ZPEList out = new ZPEList();
            for (String n : names) {
                out.add(str(n));
            }
            return out;
        }
    }

    static final class directory_create extends FileFunction {
        directory_create() {
            super("(string path)", BOOLEAN, 1, "Creates the directory, and any missing parent directories. Returns true if the directory exists afterwards.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            File f = file(a, 0);
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // too. A path that exists as a regular file still gives false.
            return bool(f.mkdirs() || f.isDirectory());
        }
    }

    static final class file_exists extends FileFunction {
        file_exists() {
            super("(string path)", BOOLEAN, 1, "Returns true if the path is an existing file (not a directory).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return bool(file(a, 0).isFile());
        }
    }

    static final class file_size extends FileFunction {
        file_size() {
            super("(string path)", NUMBER, 1, "Returns the size of the file in bytes, or -1 if there is no such file.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            File f = file(a, 0);
            // The length is read only for regular files, so a directory, like a missing path,
            // gives -1.
            return num(f.isFile() ? f.length() : -1);
        }
    }

    static final class file_get_name extends FileFunction {
        file_get_name() {
            super("(string path)", STRING, 1, "Returns the name of the file at the end of the path, e.g. \"notes.txt\" for \"/home/me/notes.txt\". "
                    + "It does not touch the file system.");
            // Lowered after FileFunction set 4, because getName only splits the path string.
            permissionLevel = 0;
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return str(file(a, 0).getName());
        }
    }

    static final class file_open extends FileFunction {
        file_open() {
            super("(string path)", STRING, 1, "Opens the file and returns its whole content as text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                // Unlike file_copy, a read failure becomes a script error, and the IOException's
                // own message is not passed on.
                return str(FileHelperFunctions.readFileAsString(text(a, 0)));
            } catch (IOException e) {
                throw new ZPERuntimeException("The file " + text(a, 0) + " could not be opened.");
            }
        }
    }

    static final class file_copy extends FileFunction {
        file_copy() {
            super("(string source, string destination)", BOOLEAN, 2,
                    "Copies the source file to the destination, replacing any file there. Returns true if the copy was made.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                // REPLACE_EXISTING overwrites a file at the destination, which would otherwise
                // make the copy throw. A missing source or destination directory still throws
                // IOException.
                Files.copy(file(a, 0).toPath(), file(a, 1).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return bool(true);
            } catch (IOException e) {
                // The reason is only logged, and the script sees just false.
                ZPECore.log("file_copy: " + e.getMessage());
                return bool(false);
            }
        }
    }

    static final class file_delete extends FileFunction {
        file_delete() {
            super("(string path)", BOOLEAN, 1, "Deletes the file (or empty directory). Returns true if it was deleted.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // File.delete reports failure by returning false instead of throwing, and it does not
            // remove a directory that still has entries.
            return bool(file(a, 0).delete());
        }
    }
}
