/*
 * Exposes a small scripted tokeniser: set_tokens stores a map from words to numeric codes, read or
 * load builds a ZenithParsingEngine over a string or a UTF-8 file, and parse and has_next step
 * through that engine. The engine is given an inner SimpleTokeniser that reads this object's
 * tokenMap field each time it is asked for a code, so the map and the engine are shared state
 * between the script methods. A script calls set_tokens and then read or load before parse or
 * has_next, since those two use the engine without a null check. Each parse call returns a new
 * ParseValueObject that holds the code and the word.
 */
package solnotra.zpe.objects;

import solnotra.FileHelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The parser object.
 */
public class ParserObject extends ZPEStructure
{

    /**
	 * The classes ID for when serializing.
	 */
	private static final long serialVersionUID = 1194414315008940360L;

    /**
     * Replaced on each successful read or load and null until one of them runs; a failed load
     * leaves the earlier engine in place.
     */
    ZenithParsingEngine parser = null;

    /**
     * Word-to-code map set by set_tokens and looked up by SimpleTokeniser; null until set_tokens
     * is called.
     */
    ZPEMap tokenMap = null;

    /**
     * Kept so that parse can build its ParseValueObject results in the same runtime.
     */
    ZPERuntimeEnvironment runtime;


    /**
     * Registers the five script methods under the names scripts call them by.
     */
    public ParserObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) throws ZPERuntimeException
    {
        super(runtime, parent, "ParserObject");

        this.runtime = runtime;

        addNativeMethod("set_tokens", new set_tokens_Command());
        addNativeMethod("load", new load_Command());
        addNativeMethod("read", new read_Command());
        addNativeMethod("parse", new parse_Command());
        addNativeMethod("has_next", new has_next_Command());
    }

    class set_tokens_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "token_map" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "list" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            // The argument must be a ZPEMap, whatever its declared type; it replaces any earlier
            // map, and the method always reports true.
            tokenMap = (ZPEMap) parameters.get("token_map");
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "set_tokens";
        }
    }


    class load_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "filename" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            ZPEString filename = (ZPEString) parameters.get("filename");

            try
            {
                // The whole file is read into one string before the engine is built, so a read
                // error leaves the field untouched. Each engine gets its own SimpleTokeniser,
                // which is bound to this ParserObject.
                parser = new ZenithParsingEngine(FileHelperFunctions.readFileAsString(filename.toString(), "utf-8"), false, new SimpleTokeniser());
            }
            catch (IOException e)
            {

                // An IOException is reported as a warning and a false result instead of a script
                // error.
                ZPECore.printWarning("File could not be loaded into ZenithParser.");
                return new ZPEBoolean(false);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            // Of these methods, load alone asks for level 4; it is the one that reads the file
            // system.
            return 4;
        }

        @Override
        public String getName()
        {
            return "load";
        }
    }

    class read_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "text" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            ZPEString text = (ZPEString) parameters.get("text");

            // Unlike load, this takes the text as given and has no failure path, so it always
            // returns true.
            parser = new ZenithParsingEngine(text.toString(), false, new SimpleTokeniser());

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "read";
        }
    }

    class parse_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            // The word is read after getNextSymbol so that it reflects the state that call leaves
            // in the engine.
            ParseValueObject result = new ParseValueObject(runtime, parent);

            result.byteCode = new ZPENumber(parser.getNextSymbol());
            result.text = new ZPEString(parser.getCurrentWord());

            return result;
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "parse";
        }
    }

    class has_next_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            // Delegates to the engine, which read or load must have set first.
            return new ZPEBoolean(parser.hasNext());
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "has_next";
        }
    }

    /**
     * Splits text on space, CR and LF, and declares no quote characters, comment forms, bound
     * words or subsequent characters.
     */
    public class SimpleTokeniser implements Tokeniser
    {

        @Override
        public byte stringToByteCode(String word)
        {

            // The word is wrapped as a ZPEString to match the map's keys. A found value is cast to
            // a byte, so it wraps outside -128 to 127: 300 becomes 44, and 255 becomes -1, the
            // same as a word not in the map.
            if (tokenMap.containsKey(new ZPEString(word)))
            {
                return (byte) (((ZPENumber) tokenMap.get(new ZPEString(word))).intValue());
            }

            return -1;
        }

        @Override
        public String symbolToString(int code)
        {
            // Gives the empty string for every code, so codes are never turned back into words
            // here.
            return "";
        }

        @Override
        public String delimiterCharacters()
        {
            return " \r\n";
        }

        @Override
        public String[] listOfSubsequentCharacters()
        {
            return new String[0];
        }

        @Override
        public String quoteTypes()
        {
            return null;
        }

        @Override
        public String[] listOfBoundWords()
        {
            return new String[0];
        }

        @Override
        public String[] listOfWhitespaces()
        {
            // Includes the non-breaking space and the platform line separator, which on common
            // platforms repeats one of the entries above.
            return new String[]
            {
                " ",
                "\n",
                "\r",
                "\r\n",
                "\t",
                "\u00A0",
                System.lineSeparator()
            };
        }

        @Override
        public ArrayList<ZPEComment> listOfComments()
        {
            // A fresh empty list on each call, so no comment syntax is recognised.
            return new ArrayList<>();
        }
    }

    /**
     * Carries one parse result. parse fills byteCode and text straight after construction, and the
     * bytecode and text methods hand them back.
     */
    public static class ParseValueObject extends ZPEStructure
    {

        /**
		 * The classes ID for when serializing.
		 */
		private static final long serialVersionUID = 1194414315008940360L;

		ZPENumber byteCode;

        ZPEString text;

        /**
         * Protected, so it is built by parse here rather than by scripts.
         */
        protected ParseValueObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
        {
            super(runtime, parent, "ParseValueObject");

            addNativeMethod("bytecode", new bytecode_Command());
            addNativeMethod("text", new text_Command());
        }

        class bytecode_Command implements ZPEObjectNativeMethod
        {

            @Override
            public String[] getParameterNames()
            {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes()
            {
                return new String[0];
            }

            @Override
            public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
            {
                // Returns the stored ZPENumber itself, not a copy.
                return byteCode;
            }

            @Override
            public int getRequiredPermissionLevel()
            {
                return 0;
            }

            @Override
            public String getName()
            {
                return "bytecode";
            }
        }

        class text_Command implements ZPEObjectNativeMethod
        {

            @Override
            public String[] getParameterNames()
            {
                return new String[0];
            }

            @Override
            public String[] getParameterTypes()
            {
                return new String[0];
            }

            @Override
            public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
            {
                return text;
            }

            @Override
            public int getRequiredPermissionLevel()
            {
                return 0;
            }

            @Override
            public String getName()
            {
                return "text";
            }
        }

        @Override
        public String toString()
        {
            // Built from the two fields' own toString forms.
            return "{bytecode : " + byteCode + ", text : " + text + "}";
        }
    }

}
