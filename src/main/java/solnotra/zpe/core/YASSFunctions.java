package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

/**
 * Base of every internal function class (the YASSFunctions* files hold one small class per function,
 * grouped by category). A function's name is its class name. The metadata is fixed by the
 * constructor; MainMethod checks the argument count and then runs {@link #run}.
 */
abstract class YASSFunctions implements ZPEInternalFunction {

    static final byte NONE = YASSByteCodes.NULL;
    static final byte MIXED = YASSByteCodes.MIXED;
    static final byte STRING = YASSByteCodes.STRING;
    static final byte NUMBER = YASSByteCodes.NUMBER;
    static final byte BOOLEAN = YASSByteCodes.BOOLEAN;
    static final byte LIST = YASSByteCodes.LIST;
    static final byte MAP = YASSByteCodes.MAP;
    static final byte OBJECT = YASSByteCodes.OBJECT;

    private final String category;
    private final String header;
    private final String entry;
    private final byte returnType;
    private final int minimumArguments;

    /**
     * The permission level needed to run the function (0 = none); category classes may raise it.
     */
    int permissionLevel = 0;

    /**
     * 1 when a user function may not overwrite this function.
     */
    int mode = 0;

    /**
     * @param category         the manual category
     * @param parameters       the parameter list shown after the name, e.g. "(string text)"
     * @param returnType       the return type code
     * @param minimumArguments the number of arguments that must be given
     * @param entry            the manual entry
     */
    YASSFunctions(String category, String parameters, byte returnType, int minimumArguments, String entry) {
        this.category = category;
        // The name part comes from the runtime class, so it is the concrete subclass's name.
        // Renaming that class renames the function that scripts call.
        this.header = getClass().getSimpleName() + " " + parameters;
        this.returnType = returnType;
        this.minimumArguments = minimumArguments;
        this.entry = entry;
    }

    /**
     * Runs the function once the argument count has been checked.
     */
    abstract ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt;

    /**
     * The argument count is checked before run is reached. Being final, this order cannot be
     * changed by a function class.
     */
    @Override
    public final ZPEType MainMethod(ZPEType[] arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
        if (arguments.length < minimumArguments) {
            ExceptionObject.ThrowArgumentError(name(), "" + minimumArguments);
        }
        return run(arguments, runtime);
    }

    /**
     * @return the name scripts call the function by
     */
    String name() {
        return getClass().getSimpleName();
    }

    @Override
    public String getManualHeader() {
        return header;
    }

    @Override
    public String getManualEntry() {
        // permissionLevel is read here, not in the constructor. A subclass constructor that raises
        // it after super(...) therefore still gets the sentence added.
        if (permissionLevel > 0) {
            return entry + " Requires permission level " + permissionLevel + ".";
        }
        return entry;
    }

    @Override
    public byte getReturnType() {
        return returnType;
    }

    @Override
    public int getRequiredPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getCategory() {
        return category;
    }

    /* Argument readers */

    static String text(ZPEType[] a, int i) {
        // A null argument reads as the empty string.
        return a[i] == null ? "" : a[i].toString();
    }

    /**
     * Reads a number: a number value as it is, anything else through HelperFunctions.stringToDouble.
     */
    static double number(ZPEType[] a, int i) {
        if (a[i] instanceof ZPENumber n) {
            return n.doubleValue();
        }
        return HelperFunctions.stringToDouble(text(a, i));
    }

    static int integer(ZPEType[] a, int i) {
        // The cast drops the fraction toward zero and clamps to the int range: 2.9 gives 2, -2.9
        // gives -2 and NaN gives 0.
        return (int) number(a, i);
    }

    /**
     * The index the first element has: 1 with OPTION_BASE_1 on, otherwise 0.
     */
    static int base() {
        return ZPEInstance.getOptionBase1Property() ? 1 : 0;
    }

    /**
     * Reads an index given by a script as a 0-based Java index (see {@link #base()}), the way
     * ZPERuntimeEnvironment.getIndex does.
     */
    static int index(ZPEType[] a, int i) {
        // With OPTION_BASE_1 on, a script index of 1 becomes 0. With it off, 1 stays 1.
        return HelperFunctions.stringToInteger(text(a, i)) - base();
    }

    ZPEList list(ZPEType[] a, int i) {
        if (a[i] instanceof ZPEList l) {
            return l;
        }
        // The argument position in the message is 1-based.
        throw new IncorrectDataTypeException("list", name(), "" + (i + 1));
    }

    ZPEMap map(ZPEType[] a, int i) {
        if (a[i] instanceof ZPEMap m) {
            return m;
        }
        throw new IncorrectDataTypeException("map", name(), "" + (i + 1));
    }

    /**
     * The numbers to work on: the elements of a single list argument, or else all the arguments.
     */
    double[] numbers(ZPEType[] a) {
        // Only a lone list argument is unpacked. A list among other arguments is read as a number
        // like the rest.
        ZPEType[] values = a.length == 1 && a[0] instanceof ZPEList l ? l.items().toArray(new ZPEType[0]) : a;
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = number(values, i);
        }
        // The check comes after reading, so both no arguments and a single empty list are
        // rejected.
        if (out.length == 0) {
            throw new ZPERuntimeException("The function " + name() + " needs at least one number.");
        }
        return out;
    }

    /**
     * The arguments' texts joined one after another.
     */
    static String joined(ZPEType[] a) {
        StringBuilder out = new StringBuilder();
        for (ZPEType v : a) {
            // append(Object) writes a null argument as "null", unlike text.
            out.append(v);
        }
        return out.toString();
    }

    /* Result makers */

    static ZPENumber num(double d) {
        return new ZPENumber(d);
    }

    static ZPEBoolean bool(boolean b) {
        return new ZPEBoolean(b);
    }

    static ZPEString str(String s) {
        return new ZPEString(s);
    }

    /**
     * Finds the key of a map that equals the given key as the language's == decides (numbers by
     * value, so 1 and 1.0 are the same key), or null.
     */
    static ZPEType findKey(ZPEMap m, ZPEType key, ZPERuntimeEnvironment runtime) {
        // The direct lookup uses the map's own key equality, which may not treat 1 and 1.0 as the
        // same key. The scan catches those at the cost of visiting every key.
        if (m.containsKey(key)) {
            return key;
        }
        for (ZPEType k : m.keySet()) {
            if (runtime.LAME.evaluateEquality(k, key)) {
                // The stored key is returned, not the given one, so callers that remove or replace
                // act on the entry already in the map.
                return k;
            }
        }
        return null;
    }
}
