package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ZPEStructure for dates.
 * Class implements the <code>ZPEStructure</code> interface for providing an object that stores dates and time.
 * <object name="DateObject">
 * <parent name="Standard" />
 * <method declaration="DateObject.set_date(string date, string format=&quot;yyyy-MM-dd&quot;)">
 * Sets the date stored in the object to the provided date string based on a given format
 * </method>
 * <method declaration="DateObject.set_to_now()">
 * Sets the date stored in the object to the date stored in the computer clock
 * </method>
 * <method declaration="DateObject.convert_to_string(string toFormat)">
 * Converts the date stored in the object to a string in the format specified by toFormat
 * The format is ZPE specific and can be as follows:
 * FULL_YEAR                    2018
 * SHORT_YEAR                   18
 * FULL_DAY                     Thu
 * SHORT_DAY                    15
 * FULL_MONTH                   Aug
 * SHORT_MONTH                  07
 * SHORT_HOUR                   21
 * FULL_HOUR                    9
 * MINUTES                      25
 * SECONDS                      13
 * MILLISECONDS                 989
 * AM_OR_PM                     PM
 * DAY_IN_YEAR                  359
 * WEEK_IN_YEAR                 50
 * WEEK_IN_MONTH                3
 * </method>
 * <method declaration="DateObject.date_diff(DateObject other, string format=&quot;days&quot;)">
 * Gets the difference between the <code>DateObject</code> which calls the method, and the given <code>DateObject</code>
 * The difference is returned in number of specified units of time, which can be any of:
 * * days
 * * weeks
 * * seconds
 * * minutes
 * * hours
 * </method>
 * <method declaration="DateObject.hour()">
 * Gets the hour stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.minute()">
 * Gets the minute stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.second()">
 * Gets the second stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.day()">
 * Gets the day stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.month()">
 * Gets the month stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.year()">
 * Gets the year stored in the <code>DateObject</code>, this will be converted to the computer's locale
 * </method>
 * <method declaration="DateObject.time()">
 * Gets the time stored in the <code>DateObject</code> as milliseconds since the epoch
 * </method>
 * <method declaration="DateObject.beautify()">
 * Gets a string representation of the date
 * </method>
 * </object>
 */
public class DateObject extends ZPEStructure {

    private static final long serialVersionUID = 5509274683876442075L;
    /**
     * Defaults to the moment of construction, so a fresh object already holds the current time.
     */
    Date date = new Date();

    /**
     * Stores the reference exactly as given; the Date is not copied.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Constructor for the DateObject class.
     * Class implements the <code>ZPEStructure</code> interface for providing an object that stores dates and time
     * <object name="DateObject">
     * <parent name="Standard" />
     * <method declaration="DateObject.set_date(string date, string format=&quot;yyyy-MM-dd&quot;)">
     * Sets the date stored in the object to the provided date string based on a given format
     * </method>
     * <method declaration="DateObject.set_to_now()">
     * Sets the date stored in the object to the date stored in the computer clock
     * </method>
     * <method declaration="DateObject.convert_to_string(string toFormat)">
     * Converts the date stored in the object to a string in the format specified by toFormat
     * The format is ZPE specific and can be as follows:
     * FULL_YEAR                    2018
     * SHORT_YEAR                   18
     * FULL_DAY                     Thu
     * SHORT_DAY                    15
     * FULL_MONTH                   Aug
     * SHORT_MONTH                  07
     * SHORT_HOUR                   21
     * FULL_HOUR                    9
     * MINUTES                      25
     * SECONDS                      13
     * MILLISECONDS                 989
     * AM_OR_PM                     PM
     * DAY_IN_YEAR                  359
     * WEEK_IN_YEAR                 50
     * WEEK_IN_MONTH                3
     * </method>
     * <method declaration="DateObject.date_diff(DateObject other, string format=&quot;days&quot;)">
     * Gets the difference between the <code>DateObject</code> which calls the method, and the given <code>DateObject</code>
     * The difference is returned in number of specified units of time, which can be any of:
     * * days
     * * weeks
     * * seconds
     * * minutes
     * * hours
     * </method>
     * <method declaration="DateObject.hour()">
     * Gets the hour stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.minute()">
     * Gets the minute stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.second()">
     * Gets the second stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.day()">
     * Gets the day stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.month()">
     * Gets the month stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.year()">
     * Gets the year stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     * <method declaration="DateObject.time()">
     * Gets the time stored in the <code>DateObject</code> as milliseconds since the epoch
     * </method>
     * <method declaration="DateObject.beautify()">
     * Gets a string representation of the date
     * </method>
     * </object>
     *
     * @param ownerRuntime The runtime where the object exists
     * @param parent       The parent object (inherits from)
     * @throws ZPERuntimeException
     */
    public DateObject(ZPERuntimeEnvironment ownerRuntime, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(ownerRuntime, parent, "DateObject");
        addNativeMethod("set_date", new set_date_Command());
        addNativeMethod("set_to_now", new set_to_now_Command());
        addNativeMethod("convert_to_string", new convert_to_string_Command());
        addNativeMethod("date_diff", new date_diff_Command());
        addNativeMethod("hour", new hour_Command());
        addNativeMethod("minute", new minute_Command());
        addNativeMethod("second", new second_Command());
        addNativeMethod("day", new day_Command());
        addNativeMethod("month", new month_Command());
        addNativeMethod("year", new year_Command());
        addNativeMethod("time", new time_Command());
        addNativeMethod("_beautify", new _beautify_Command());
        addNativeMethod("compare_date", new compare_date_Command());
    }

    /**
     * Compares the date stored in this object with the given <code>DateObject</code>:
     * dateObjectInstance.compare_date(otherDate)
     * <p>
     * If the stored date is later, the return value will be 1, if the stored date is earlier, the return value is -1,
     * if they are equal, the return value is 0.
     */
    class compare_date_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"date"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            // Only a DateObject argument is accepted, whatever the declared parameter type.
            // Anything else raises IncorrectDataTypeException naming argument 1.
            if (parameters.get("date") instanceof DateObject) {
                Date d1 = date;
                DateObject obj2 = (DateObject) parameters.get("date");

                Date d2 = obj2.date;

                // Compares to the millisecond: the result is 1 if this date is later, -1 if it is
                // earlier, and 0 if the two are equal.
                if (d1.after(d2)) {
                    return new ZPENumber(1);
                } else if (d1.before(d2)) {
                    return new ZPENumber(-1);
                } else if (d1.equals(d2)) {
                    return new ZPENumber(0);
                } else {
                    return new ZPEBoolean(false);
                }
            } else {
                throw new IncorrectDataTypeException("DateObject", "compare_date", "1");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "compare_date";
        }
    }

    /**
     * Gets the year stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.year()">
     * Gets the year stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class year_Command implements ZPEObjectNativeMethod {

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
            // Returns the four-digit year as text, e.g. "2018". All of these getters return
            // strings, not numbers.
            return formatDate("yyyy");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "year";
        }
    }

    /**
     * Gets the month stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.month()">
     * Gets the month stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class month_Command implements ZPEObjectNativeMethod {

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
            // Two-digit month, 01 to 12. Lower-case mm would be minutes instead.
            return formatDate("MM");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "month";
        }
    }

    /**
     * Gets the day stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.day()">
     * Gets the day stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class day_Command implements ZPEObjectNativeMethod {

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
            // Two-digit day of the month, 01 to 31.
            return formatDate("dd");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "day";
        }
    }

    /**
     * Gets the hour stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.hour()">
     * Gets the hour stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class hour_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // h is the 12-hour clock field, 1 to 12, with no leading zero, so 21:00 reads as "9".
            return formatDate("h");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "hour";
        }
    }

    /**
     * Gets the minute stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.minute()">
     * Gets the minute stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class minute_Command implements ZPEObjectNativeMethod {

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
            // mm is minutes, 00 to 59. Upper-case MM would be the month instead.
            return formatDate("mm");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "minute";
        }
    }

    /**
     * Gets the second stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * Additional markup is:
     * <method declaration="DateObject.second()">
     * Gets the second stored in the <code>DateObject</code>, this will be converted to the computer's locale
     * </method>
     */
    class second_Command implements ZPEObjectNativeMethod {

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
            // Two-digit seconds, 00 to 59.
            return formatDate("ss");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "second";
        }
    }

    /**
     * Converts the date stored in the object to a string in the format specified by parameters.get("format").toString()
     * The format is ZPE specific and can be as follows:
     * FULL_YEAR                    2018
     * SHORT_YEAR                   18
     * FULL_DAY                     Thu
     * SHORT_DAY                    15
     * FULL_MONTH                   Aug
     * SHORT_MONTH                  07
     * SHORT_HOUR                   21
     * FULL_HOUR                    9
     * MINUTES                      25
     * SECONDS                      13
     * MILLISECONDS                 989
     * AM_OR_PM                     PM
     * DAY_IN_YEAR                  359
     * WEEK_IN_YEAR                 50
     * WEEK_IN_MONTH                3
     * Additional markup is:
     * <method declaration="DateObject.convert_to_string(string format)">
     * Converts the date stored in the object to a string in the format specified by toFormat
     * </method>
     */
    class convert_to_string_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"format"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {

            // Each named token becomes SimpleDateFormat letters, e.g. "FULL_DAY SHORT_DAY
            // FULL_MONTH" becomes "EEE dd MMM". Any other text in the format passes through as
            // pattern characters.
            String format = parameters.get("format").toString();

            format = format.replace("FULL_YEAR", "yyyy");
            format = format.replace("SHORT_YEAR", "yy");
            format = format.replace("FULL_MONTH", "MMM");
            format = format.replace("SHORT_MONTH", "MM");
            format = format.replace("FULL_DAY", "EEE");
            format = format.replace("SHORT_DAY", "dd");
            // SHORT_HOUR maps to the 0-23 field H and FULL_HOUR to the 1-12 field h, matching the
            // 21 and 9 examples above.
            format = format.replace("SHORT_HOUR", "H");
            format = format.replace("FULL_HOUR", "h");
            format = format.replace("MINUTES", "mm");
            // MILLISECONDS contains SECONDS, so it must be replaced first
            format = format.replace("MILLISECONDS", "SSS");
            format = format.replace("SECONDS", "ss");
            format = format.replace("AM_OR_PM", "a");
            format = format.replace("DAY_IN_YEAR", "D");
            format = format.replace("WEEK_IN_YEAR", "w");
            format = format.replace("WEEK_IN_MONTH", "W");

            // A letter that is not a known pattern letter makes SimpleDateFormat throw. The
            // failure is reported through printError, and the call returns an empty string instead
            // of raising.
            try {
                DateFormat dateFormat = new SimpleDateFormat(format);
                return new ZPEString(dateFormat.format(date));
            } catch (Exception ex) {
                ZPECore.printError("convert_to_string: Invalid date format");
            }

            return new ZPEString("");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "convert_to_string";
        }
    }

    /**
     * Sets the date stored in the object to the provided date string based on a given format
     * Additional markup is:
     * <method declaration="DateObject.set_date(string desiredDate, string format=&quot;yyyy-MM-dd&quot;)">
     * Sets the date stored in the object to the provided date string based on a given format
     * </method>
     */
    class set_date_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"date", "format"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {

            // Used when no format argument is given, e.g. "2018-08-15".
            String format = "yyyy-MM-dd";
            if (parameters.containsKey("format")) {
                format = parameters.get("format").toString();
            }

            // date is only replaced if parsing returns, so a failed call leaves the previous date
            // in place. Any exception during parsing becomes a ZPERuntimeException.
            try {
                date = HelperFunctions.stringToDate(parameters.get("date").toString(), format);
                return new ZPEBoolean(true);
            } catch (Exception ex) {
                throw new ZPERuntimeException("Date creation failed. Possible format issue");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_date";
        }
    }

    /**
     * Gets the difference between the <code>DateObject</code> which calls the method, and the given <code>DateObject</code>
     * The difference is returned in number of specified units of time, which can be any of:
     * * days
     * * weeks
     * * seconds
     * * minutes
     * * hours
     * <p>
     * Additional markup is:
     * <method declaration="DateObject.date_diff(DateObject obj2, string unit=&quot;days&quot;)">
     * Gets the difference between the <code>DateObject</code> which calls the method, and the given <code>DateObject</code>
     * The difference is returned in number of specified units of time
     * </method>
     */
    class date_diff_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"date", "format"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            // The other date must be a DateObject. Anything else raises IncorrectDataTypeException
            // naming argument 1.
            if (parameters.get("date") instanceof DateObject) {
                // The unit defaults to days, and any unit not listed below also falls through to
                // days.
                String timeUnit = "days";
                DateObject obj2 = (DateObject) parameters.get("date");

                if (parameters.containsKey("format")) {
                    timeUnit = parameters.get("format").toString();
                }

                // Positive when this date is later than the argument, negative when it is earlier.
                long diff = date.getTime() - obj2.date.getTime();

                switch (timeUnit) {
                    case "weeks":
                        // 24 * 60 * 60 * 1000 * 7 = 604,800,000, which fits in an int, so this int
                        // product does not overflow before it is widened to long.
                        long weeksInMilli = 24 * 60 * 60 * 1000 * 7;
                        // Integer division truncates toward zero: 13 days is 1 week, and -13 days
                        // is -1 week.
                        long diffInWeeksAsLong = diff / weeksInMilli;
                        int diffInWeeks = (int) diffInWeeksAsLong;
                        return new ZPENumber(diffInWeeks);

                    case "seconds":
                        long secondsInMilli = 1000;
                        long diffInSeconds = (diff / secondsInMilli);
                        return new ZPENumber(diffInSeconds);
                    case "minutes":
                        long minutesInMilli = 60 * 1000;
                        long diffInMinutesAsLong = (diff / minutesInMilli);
                        int diffInMinutes = (int) diffInMinutesAsLong;
                        return new ZPENumber(diffInMinutes);
                    case "hours":
                        long hoursInMilli = 60 * 60 * 1000;
                        long diffInHoursAsLong = (diff / hoursInMilli);
                        int diffInHours = (int) diffInHoursAsLong;
                        return new ZPENumber(diffInHours);
                    case "days":
                    default:
                        // There are 86,400,000 ms per day. Partial units are dropped, so a 36-hour
                        // gap gives 1 day.
                        long daysInMilli = 24 * 60 * 60 * 1000;
                        long diffInDaysAsLong = diff / daysInMilli;
                        int diffInDays = (int) diffInDaysAsLong;
                        return new ZPENumber(diffInDays);
                }
            } else {
                throw new IncorrectDataTypeException("DateObject", "date_diff", "1");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "date_diff";
        }
    }

    /**
     * Gets the time stored in the <code>DateObject</code> as milliseconds since the epoch
     * Additional markup is:
     * <method declaration="DateObject.time()">
     * Gets the time stored in the <code>DateObject</code> as milliseconds since the epoch
     * </method>
     */
    class time_Command implements ZPEObjectNativeMethod {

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
            // Milliseconds since the epoch; negative for instants before it.
            return new ZPENumber(date.getTime());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "time";
        }
    }

    /**
     * Sets the date stored in the object to the computer's current(system) date
     * <method declaration="DateObject.set_to_now()">
     * Sets the date stored in the object to the computer's current(system) date
     * </method>
     */
    class set_to_now_Command implements ZPEObjectNativeMethod {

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
            // Replaces the stored Date with a new one rather than changing the old one, so a copy
            // that shares the previous Date is unaffected.
            date = new Date();
            // Returns the new date as text in Date.toString form, not this object.
            return new ZPEString(date.toString());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_to_now";
        }
    }

    /**
     * Gets a string representation of the date
     * <method declaration="DateObject.beautify()">
     * Gets a string representation of the date
     * </method>
     */
    class _beautify_Command implements ZPEObjectNativeMethod {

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
            return new ZPEString(date.toString());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "beautify";
        }
    }

    @Override
    public String toString() {
        // Date.toString renders in the JVM default time zone.
        return date.toString();
    }

    /**
     * Generic get command
     *
     * @param format The format to use
     * @return String format of the date
     */
    private ZPEString formatDate(String format) {
        // A fresh formatter is made on every call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls. Formatting uses the default time zone and locale.
        DateFormat dateFormat = new SimpleDateFormat(format);
        return new ZPEString(dateFormat.format(date));
    }

    @Override
    public ZPEType copyOfMe() {
        try {
            // The copy is built through the constructor so that it registers its own native
            // methods, bound to the copy rather than to this object.
            DateObject obj = new DateObject(ownerRuntime, getParent());
            // The copy shares the same Date instance. The commands here only ever assign a new
            // Date and never change the existing one, so neither side sees the other's later
            // updates.
            obj.date = date;
            copyData(obj);
            return obj;
        } catch (Exception ex) {
            // On failure the message is logged and null is returned, so callers must handle a null
            // copy.
            ZPECore.log(ex.getMessage());
            return null;
        }
    }
}
