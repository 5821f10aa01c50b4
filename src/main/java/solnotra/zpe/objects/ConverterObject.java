package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

/**
 * ZPEStructure to support conversions from different units of measurement.
 * <object name="Converter">
 * <parent name="Standard" />
 * <method declaration="Converter.set_value(number value, string type)">
 * Sets the value of the object.
 * </method>
 * <method declaration="Converter.to_kilometres()">
 * Converts the value to km and returns it.
 * </method>
 * <method declaration="Converter.to_metres()">
 * Converts the value to metres and returns it.
 * </method>
 * <method declaration="Converter.to_miles()">
 * Converts the value to miles and returns it.
 * </method>
 * <method declaration="Converter.to_yards()">
 * Converts the value to yards and returns it.
 * </method>
 * <method declaration="Converter.to_feet()">
 * Converts the value to feet and returns it.
 * </method>
 * </object>
 */
public class ConverterObject extends ZPEStructure {

    private static final long serialVersionUID = -6254945662973500054L;
    /**
     * Value as last given to set_value, in the unit named by _type. It is 0 until set_value is
     * called.
     */
    double _value = 0;
    /**
     * Canonical unit code produced by getType. It is empty until set_value runs, and also empty
     * for unrecognised units; in either case every conversion returns 0.
     */
    String _type = "";
    /**
     * Holds kilometres per mile: miles times this gives kilometres, e.g. 2 mi * 1.609344 = 3.218688
     * km.
     */
    private final static double KILOMETRES_TO_MILE = 1.609344;
    /**
     * Holds yards per metre (a yard is 0.9144 m): metres times this gives yards, e.g. 1 km is
     * 1000 * 1.0936133 = 1093.6133 yards.
     */
    private final static double YARDS_TO_METRE = 1 / 0.9144;
    private final static double YARDS_TO_MILE = 1760;
    /**
     * Holds feet per metre (a foot is 0.3048 m): 1 m * 3.2808399 = 3.2808399 ft.
     */
    private final static double FEET_TO_METRE = 1 / 0.3048;
    /**
     * Feet per yard. Together with YARDS_TO_MILE this gives 3 * 1760 = 5280 ft per mile.
     */
    private final static double FEET_TO_YARD = 3;
    /**
     * Lets the inner command classes return the enclosing object itself, so set_value can be
     * chained with a conversion call.
     */
    ConverterObject _this = this;

    /**
     * Constructor for the ConverterObject class.
     * <object name="Converter">
     * <parent name="Standard" />
     * <method declaration="Converter.set_value(number value, string type)">
     * Sets the value of the object.
     * </method>
     * <method declaration="Converter.to_kilometres()">
     * Converts the value to km and returns it.
     * </method>
     * <method declaration="Converter.to_metres()">
     * Converts the value to metres and returns it.
     * </method>
     * <method declaration="Converter.to_miles()">
     * Converts the value to miles and returns it.
     * </method>
     * <method declaration="Converter.to_yards()">
     * Converts the value to yards and returns it.
     * </method>
     * <method declaration="Converter.to_feet()">
     * Converts the value to feet and returns it.
     * </method>
     * </object>
     *
     * @param ownerRuntime The runtime within which the object exists
     * @param parent       The parent
     * @throws ZPERuntimeException
     */
    public ConverterObject(ZPERuntimeEnvironment ownerRuntime, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(ownerRuntime, parent, "Converter");

        addNativeMethod("set_value", new set_value_Command());
        addNativeMethod("to_kilometres", new to_kilometres_Command());
        addNativeMethod("to_metres", new to_metres_Command());
        addNativeMethod("to_miles", new to_miles_Command());
        addNativeMethod("to_yards", new to_yards_Command());
        addNativeMethod("to_feet", new to_feet_Command());
    }

    /**
     * The markup is:
     * <method declaration="Converter.set_value(number value, string type)">
     * Sets the value of the object.
     * </method>
     */
    class set_value_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"value", "type"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // The value is read through its string form, so any argument whose text parses as a
            // number is accepted.
            _value = HelperFunctions.stringToDouble(parameters.get("value").toString());
            // Unit text is normalised once here, so the to_* methods only ever see a canonical
            // code or the empty string.
            _type = getType(parameters.get("type").toString());
            // Returns this object rather than a result so calls can chain, e.g. set_value(5,
            // "km").to_miles().
            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_value";
        }
    }

    /**
     * The markup is:
     * <method declaration="Converter.to_kilometres()">
     * Converts the value to km and returns it.
     * </method>
     */
    class to_kilometres_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Goes through metres and then divides by 1000, so it yields 0 for any unit toMetres
            // does not know.
            return new ZPENumber(toMetres(_type, _value) / 1000);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_kilometres";
        }
    }

    /**
     * The markup is:
     * <method declaration="Converter.to_metres()">
     * Converts the value to metres and returns it.
     * </method>
     */
    class to_metres_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPENumber(toMetres(_type, _value));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_metres";
        }
    }

    /**
     * The markup is:
     * <method declaration="Converter.to_miles()">
     * Converts the value to miles and returns it.
     * </method>
     */
    class to_miles_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPENumber(toMiles(_type, _value));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_miles";
        }
    }

    /**
     * The markup is:
     * <method declaration="Converter.to_yards()">
     * Converts the value to yards and returns it.
     * </method>
     */
    class to_yards_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPENumber(toYards(_type, _value));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_yards";
        }
    }

    /**
     * The markup is:
     * <method declaration="Converter.to_feet()">
     * Converts the value to feet and returns it.
     * </method>
     */
    class to_feet_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPENumber(toFeet(_type, _value));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_feet";
        }
    }

    /**
     * Converts a value of a certain type to metres
     *
     * @param type The type of the value
     * @param val  The value
     * @return The number of metres
     */
    private static double toMetres(String type, double val) {
        // Expects a code from getType. Any other string, including the empty one, falls through to
        // 0 rather than failing. type is never null here, because _type starts empty and getType
        // never returns null. Example: 2 mi gives 2 * 1.609344 * 1000 = 3218.688 m.
        if (type.equals("mi")) {
            return (val * KILOMETRES_TO_MILE) * 1000;
        } else if (type.equals("yr")) {
            return (val / YARDS_TO_METRE);
        } else if (type.equals("km")) {
            return val * 1000;
        } else if (type.equals("m")) {
            return val;
        } else if (type.equals("cm")) {
            return val / 100;
        } else if (type.equals("mm")) {
            return val / 1000;
        } else if (type.equals("um")) {
            return val / 1000000;
        } else if (type.equals("nm")) {
            return val / 1000000000;
        } else if (type.equals("pm")) {
            return val / 1000000000000L;
        } else {
            return 0;
        }
    }

    /**
     * Converts a value of a certain type to miles
     *
     * @param type The type of the value
     * @param val  The value
     * @return The number of miles
     */
    private static double toMiles(String type, double val) {
        // Codes are matched exactly and case-sensitively, and unmatched codes return 0. Example:
        // 1760 yr gives 1760 / 1760 = 1 mi.
        if (type.equals("mi")) {
            return val;
        } else if (type.equals("yr")) {
            return val / YARDS_TO_MILE;
        } else if (type.equals("km")) {
            return val / KILOMETRES_TO_MILE;
        } else if (type.equals("m")) {
            // Divides by 1.609344 * 1000 = 1609.344 metres per mile, so 1609.344 m gives 1 mi.
            return val / (KILOMETRES_TO_MILE * 1000);
        } else if (type.equals("cm")) {
            return val / (KILOMETRES_TO_MILE * 1000 * 100);
        } else if (type.equals("mm")) {
            return val / (KILOMETRES_TO_MILE * 1000 * 1000);
        } else if (type.equals("um")) {
            return val / (KILOMETRES_TO_MILE * 1000 * 1000000);
        } else if (type.equals("nm")) {
            return val / (KILOMETRES_TO_MILE * 1000 * 1000000000);
        } else if (type.equals("pm")) {
            return val / (KILOMETRES_TO_MILE * 1000 * 1000000000000L);
        } else {
            return 0;
        }
    }

    /**
     * Converts a value of a certain type to yards
     *
     * @param type The type of the value
     * @param val  The value
     * @return The number of yards
     */
    private static double toYards(String type, double val) {
        // Yards are the target unit, and metric units are scaled by yards per metre. Example: 250
        // cm * (1.0936133 / 100) = 2.7340332 yd. Unmatched codes return 0.
        if (type.equals("yr")) {
            return val;
        } else if (type.equals("mi")) {
            // 1 mi becomes 1760 yd.
            return val * YARDS_TO_MILE;
        } else if (type.equals("km")) {
            return (val * YARDS_TO_METRE) * 1000;
        } else if (type.equals("m")) {
            return val * YARDS_TO_METRE;
        } else if (type.equals("cm")) {
            return val * (YARDS_TO_METRE / 100);
        } else if (type.equals("mm")) {
            return val * (YARDS_TO_METRE / 1000);
        } else if (type.equals("um")) {
            return val * (YARDS_TO_METRE / 1000000);
        } else if (type.equals("nm")) {
            return val * (YARDS_TO_METRE / 1000000000);
        } else if (type.equals("pm")) {
            return val * (YARDS_TO_METRE / 1000000000000L);
        } else {
            return 0;
        }
    }

    /**
     * Converts a value of a certain type to feet
     *
     * @param type The type of the value
     * @param val  The value
     * @return The number of feet
     */
    private static double toFeet(String type, double val) {
        // Unrecognised codes give 0. Example: 2 km gives 2 * 3.2808399 * 1000 = 6561.6798 ft.
        if (type.equals("km")) {
            return (val * FEET_TO_METRE) * 1000;
        } else if (type.equals("m")) {
            return val * FEET_TO_METRE;
        } else if (type.equals("cm")) {
            return val * (FEET_TO_METRE / 100);
        } else if (type.equals("mm")) {
            return val * (FEET_TO_METRE / 1000);
        } else if (type.equals("um")) {
            return val * (FEET_TO_METRE / 1000000);
        } else if (type.equals("nm")) {
            return val * (FEET_TO_METRE / 1000000000);
        } else if (type.equals("pm")) {
            return val * (FEET_TO_METRE / 1000000000000L);
        } else if (type.equals("yr")) {
            return val * FEET_TO_YARD;
        } else if (type.equals("mi")) {
            // Multiplies feet per yard by yards per mile: 1 mi = 3 * 1760 = 5280 ft.
            return val * FEET_TO_YARD * YARDS_TO_MILE;
        } else {
            return 0;
        }
    }

    /**
     * Returns the type code from a string
     *
     * @param tp The type information as a string
     * @return The two letter code
     */
    private static String getType(String tp) {
        // Lower-casing first makes matching case-insensitive, so "KM", "Km" and "km" all map to
        // "km". Both the -meters and -metres spellings are accepted. The input is not trimmed, so
        // surrounding spaces make it unrecognised.
        tp = tp.toLowerCase();
        if (tp.equals("yards") || tp.equals("yr")) {
            return "yr";
        } else if (tp.equals("miles") || tp.equals("mi")) {
            return "mi";
        } else if (tp.equals("kilometers") || tp.equals("kilometres") || tp.equals("km")) {
            return "km";
        } else if (tp.equals("meters") || tp.equals("metres") || tp.equals("m")) {
            return "m";
        } else if (tp.equals("centimeters") || tp.equals("centimetres") || tp.equals("cm")) {
            return "cm";
        } else if (tp.equals("millimeters") || tp.equals("millimetres") || tp.equals("mm")) {
            return "mm";
        } else if (tp.equals("micrometers") || tp.equals("micrometres") || tp.equals("um")) {
            return "um";
        } else if (tp.equals("nanometers") || tp.equals("nanometres") || tp.equals("nm")) {
            return "nm";
        } else if (tp.equals("picometers") || tp.equals("picometres") || tp.equals("pm")) {
            return "pm";
        } else {
            // Unrecognised text maps to the empty code, which every conversion turns into 0
            // instead of an error.
            return "";
        }
    }
}
