package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.ConverterObject;
import solnotra.zpe.objects.DateObject;
import solnotra.zpe.objects.DoNothingObject;
import solnotra.zpe.objects.HTMLBuilderObject;
import solnotra.zpe.objects.ImageObject;
import solnotra.zpe.objects.PairObject;
import solnotra.zpe.objects.ParserObject;
import solnotra.zpe.objects.PointObject;
import solnotra.zpe.objects.ResponseObject;
import solnotra.zpe.objects.SequentialFileObject;
import solnotra.zpe.objects.SocketObject;
import solnotra.zpe.objects.ZENClientObject;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPERecord;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.types.ZPETuple;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Runs compiled YASS trees. Statements are executed by {@link #constructTraverse}, expressions by
 * {@link #evaluateExpression} (with LAMEX2 doing the operators), and the global variables of a
 * program are the variables of its global function.
 */
public class ZPERuntimeEnvironment {

    /**
     * The anonymous function whose code is the whole program (the head node the compiler returns).
     */
    ZPEFunction globalFunction;

    /**
     * The functions currently running, the innermost on top: one stack for each thread, since a
     * scheduled function runs on a thread of its own beside the program.
     */
    final ThreadLocal<Stack<ZPEFunction>> callStack = ThreadLocal.withInitial(Stack::new);

    /**
     * The expression evaluator working on this runtime's current function.
     */
    LAMEX2 LAME;

    /**
     * Every label of the running program, registered before the program runs.
     */
    Map<String, IAST> labels = new HashMap<>();

    /**
     * The modules defined so far, by name.
     */
    Map<String, ZPEModule> modules = new HashMap<>();

    /**
     * Run after every statement when set.
     */
    Runnable traverseAction = null;

    /**
     * A function and variable (without $) whose changes are reported while the program runs.
     */
    String monitorFunction = null;
    String monitorVar = null;

    /**
     * The arguments the program receives; when null the command-line arguments are used.
     */
    ZPEType[] scriptArguments = null;

    /**
     * Fixed at construction; compared with a plug-in function's required level before every call
     * to it.
     */
    private final int permissionLevel;

    /**
     * Field initializers run before the constructor body, so globalFunction and LAME are still
     * null while this is created.
     */
    final ZPERuntimeStatements statements = new ZPERuntimeStatements(this);

    /**
     * Creates a runtime at the configured permission level.
     */
    public ZPERuntimeEnvironment() {
        this(ZPEInstance.getUserDefinedPermissionLevelProperty());
    }

    /**
     * Creates a runtime at the given permission level. A permission level locked in the settings
     * always wins.
     *
     * @param permissionLevel the level the code runs at
     */
    public ZPERuntimeEnvironment(int permissionLevel) {
        // A locked level replaces whatever the caller passed, so the constructor argument cannot
        // change it.
        if (ZPEInstance.getPermissionLevelLockedProperty()) {
            permissionLevel = ZPEInstance.getUserDefinedPermissionLevelProperty();
        }
        this.permissionLevel = permissionLevel;
        // With an empty call stack every lookup falls back to this function, so it must exist
        // before any code runs.
        globalFunction = new ZPEFunction(this, "", null, true);
        LAME = new LAMEX2(this);
    }

    /**
     * The registry of structures scripts can create, filled on first use.
     */
    static synchronized Map<String, Class<? extends ZPEStructure>> builtInStructures() {
        // Static and synchronized because all runtimes share one registry; it is filled once even
        // when several threads ask at the same moment. The LinkedHashMap keeps the registration
        // order.
        if (ZPEInstance.BUILT_IN_STRUCTURES == null) {
            Map<String, Class<? extends ZPEStructure>> s = new LinkedHashMap<>();
            s.put("DateObject", DateObject.class);
            s.put("Converter", ConverterObject.class);
            s.put("HTMLBuilderObject", HTMLBuilderObject.class);
            s.put("ImageObject", ImageObject.class);
            s.put("Pair", PairObject.class);
            s.put("ParserObject", ParserObject.class);
            s.put("Point", PointObject.class);
            s.put("ResponseObject", ResponseObject.class);
            s.put("SequentialFileObject", SequentialFileObject.class);
            s.put("Socket", SocketObject.class);
            s.put("ZENClient", ZENClientObject.class);
            s.put("DoNothingObject", DoNothingObject.class);
            s.put("Exception", ExceptionObject.class);
            // Assigned only after every entry is in, so this method never hands out a half-filled
            // map.
            ZPEInstance.BUILT_IN_STRUCTURES = s;
        }
        return ZPEInstance.BUILT_IN_STRUCTURES;
    }

    /**
     * Prepares the built-in function and structure registries.
     */
    public void runStartup() throws ZPERuntimeException {
        // Shared by all runtimes and built only when no earlier runtime has built it.
        if (ZPEInstance.BUILT_IN_COMMANDS == null) {
            ZPEInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
        }
        builtInStructures();
    }

    /**
     * (Re)creates the system variables: $_ARGS holds the program's arguments as a list.
     */
    public void addSystemVariable() {
        // A new list on every call. An existing $_ARGS keeps its scope and type and only takes the
        // new list as its value.
        ZPEList arguments = new ZPEList();
        if (scriptArguments != null) {
            // Arguments set on the runtime take precedence over the command line; an empty array
            // gives an empty list, not the command-line arguments.
            for (ZPEType a : scriptArguments) {
                arguments.add(a);
            }
        } else {
            for (String a : ZPECore.programArguments) {
                arguments.add(new ZPEString(a));
            }
        }
        addGlobalVariable("$_ARGS", arguments, YASSByteCodes.PUBLIC, YASSByteCodes.MIXED);
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setTraverseAction(Runnable action) {
        traverseAction = action;
    }

    /**
     * The innermost running function, or the global function when none runs.
     */
    public ZPEFunction getCurrentFunction() {
        // Each thread sees only its own stack, so a function scheduled on another thread starts
        // out from the global function.
        if (callStack.get().isEmpty()) {
            return globalFunction;
        }
        return callStack.get().peek();
    }

    void pushToCallStack(ZPEFunction f) {
        callStack.get().push(f);
    }

    void removeFromCallStack() {
        // Removing from an empty stack is ignored instead of throwing EmptyStackException.
        if (!callStack.get().isEmpty()) {
            callStack.get().pop();
        }
    }

    /* Global variables: the variables of the global function. */

    public boolean globalVariableExists(String name) {
        return globalFunction.variableMap.containsKey(name);
    }

    public ZPEType getGlobalVariable(String name) {
        ZPEVariable v = globalFunction.variableMap.get(name);
        // A missing variable reads as ZPECore.UNDEFINED, not null.
        return v == null ? ZPECore.UNDEFINED : v.getValue();
    }

    /**
     * Sets a global variable, creating it with the given scope and type when it does not exist.
     */
    public void addGlobalVariable(String name, ZPEType value, int scope, byte type) {
        ZPEVariable v = globalFunction.variableMap.get(name);
        if (v != null) {
            // An existing variable keeps its scope and declared type, so the scope and type
            // arguments only matter when it is created.
            v.setValue(value);
        } else {
            globalFunction.variableMap.put(name, ZPEHelperFunctions.createTypedVariable(name, value, scope, globalFunction, type));
        }
    }

    public void removeGlobalVariable(String name) {
        globalFunction.removeProperty(name);
    }

    public Set<String> getGlobalVariableKeyset() {
        return globalFunction.variableMap.keySet();
    }

    /**
     * Runs a whole tree in this runtime's global function.
     */
    public void globalTraverse(IAST code) throws ExitHalt, BreakPointHalt, ZPEException {
        // Only the code is replaced. Variables of the global function stay, so globals set by an
        // earlier tree are still visible.
        globalFunction.code = code;
        globalFunction.run();
    }

    /**
     * Executes one statement node for {@link ZPEFunction#traverse}.
     *
     * @return the value of an expression statement, otherwise null
     */
    public static ZPEType constructTraverse(IAST node, ZPEFunction caller, ZPERuntimeEnvironment runtime) throws ExitHalt, BreakPointHalt, ZPEException {
        return runtime.statements.execute(node, caller);
    }

    /* Expressions */

    public ZPEType evaluateNode(IAST node) throws ExitHalt, BreakPointHalt, ZPEException {
        return evaluateExpression(node, getCurrentFunction());
    }

    public ZPEType evaluateFunction(IAST node) throws ExitHalt, BreakPointHalt, ZPEException {
        return evaluateCall(node, getCurrentFunction());
    }

    /**
     * Evaluates an expression node, reading variables through the given scope.
     */
    public ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper scope) throws ExitHalt, BreakPointHalt, ZPEException {
        // A missing operand evaluates to null instead of failing.
        if (node == null) {
            return null;
        }
        switch (node.type) {
            case YASSByteCodes.EXPRESSION, YASSByteCodes.BRACKETS -> {
                // A wrapper around a plain operand is evaluated here, in the given scope; operators,
                // ternaries and literals go to LAMEX2.
                if (node.left == null && node.value instanceof IAST inner && !isOperatorRoot(inner)) {
                    return evaluateExpression(inner, scope);
                }
                return LAME.evaluateExpressions(node);
            }
            case YASSByteCodes.VARIABLE, YASSByteCodes.REFERENCE -> {
                // The scope decides how far up its chain the name is looked for.
                return scope.getVariable(node.id);
            }
            case YASSByteCodes.INTEGER, YASSByteCodes.REAL, YASSByteCodes.BOOLEAN_LITERAL, YASSByteCodes.STRING_LITERAL -> {
                return literal(node);
            }
            case YASSByteCodes.NULL, YASSByteCodes.UNKNOWN -> {
                // NULL and UNKNOWN both give Java null, which is distinct from ZPECore.UNDEFINED.
                return null;
            }
            case YASSByteCodes.UNDEFINED -> {
                return ZPECore.UNDEFINED;
            }
            case YASSByteCodes.CALL -> {
                return evaluateCall(node, scope);
            }
            case YASSByteCodes.TEMPLATE -> {
                return callerFunction(scope).evaluateTemplate(node);
            }
            case YASSByteCodes.LIST_LITERAL -> {
                ZPEList list = new ZPEList();
                for (IAST e = (IAST) node.value; e != null; e = e.next) {
                    // Each element is copied, so a list literal built from variables does not
                    // share their numbers, strings, lists or maps.
                    list.add(byValue(evaluateExpression(e, scope)));
                }
                return list;
            }
            case YASSByteCodes.MAP_LITERAL -> {
                ZPEMap map = new ZPEMap();
                for (IAST e = (IAST) node.value; e != null; e = e.next) {
                    // For each entry the key is evaluated before the value; only the value is
                    // copied, and the key is stored as evaluated.
                    map.put(evaluateExpression(e.left, scope), byValue(evaluateExpression(e.middle, scope)));
                }
                return map;
            }
            case YASSByteCodes.TUPLE -> {
                return tuple(node, scope);
            }
            case YASSByteCodes.FUNCTION_REFERENCE -> {
                return functionReference(node.id, callerFunction(scope));
            }
            // A named function is also defined in the caller's scope, replacing any earlier one of
            // that name; with an empty id it is only returned as a value. Type 67 is handled the
            // same way.
            case YASSByteCodes.FUNCTION, 67 -> {
                ZPEFunction caller = callerFunction(scope);
                ZPEFunction f = statements.buildFunction(node, caller);
                if (!node.id.isEmpty()) {
                    caller.functionMap.put(node.id, f);
                }
                return f;
            }
            case YASSByteCodes.CAST -> {
                // The target type is the type code of the middle node; that node is never
                // evaluated.
                return ZPEHelperFunctions.typeCast(evaluateExpression(node.left, scope), node.middle.type);
            }
            case YASSByteCodes.VALUE, 95 -> {
                return evaluateExpression((IAST) node.value, scope);
            }
            case YASSByteCodes.INCREMENT, YASSByteCodes.PRE_INCREMENT, YASSByteCodes.DECREMENT, YASSByteCodes.PRE_DECREMENT -> {
                return incrementOrDecrement(node, scope);
            }
            case YASSByteCodes.NOT -> {
                // Any value is first reduced to a boolean by ToBoolean, then negated.
                return new ZPEBoolean(!ZPEHelperFunctions.ToBoolean(evaluateExpression((IAST) node.value, scope)));
            }
            case YASSByteCodes.ACCESSOR -> {
                // An explicit this is not evaluated; it stands for the object the scope belongs
                // to.
                ZPEType target = node.middle.type == YASSByteCodes.THIS ? thisObject(scope) : evaluateExpression(node.middle, scope);
                return access(target, (IAST) node.value, scope);
            }
            case YASSByteCodes.THIS -> {
                return thisObject(scope);
            }
            case YASSByteCodes.INDEX -> {
                return getIndex(evaluateExpression(node.left, scope), evaluateExpression((IAST) node.value, scope));
            }
            case YASSByteCodes.RECORD_FIELD -> {
                // The record must be a variable of the scope; the field name is the id of the left
                // child.
                ZPEType record = scope.getVariable(node.id);
                if (!(record instanceof ZPERecord)) {
                    throw new IncorrectDataTypeException("record", "record field access");
                }
                return ((ZPERecord) record).getField(node.left.id);
            }
            case YASSByteCodes.MINUS -> {
                if (node.left == null) {
                    // Unary minus: evaluated as 0 - operand by LAMEX2.
                    IAST zero = new IAST();
                    zero.type = YASSByteCodes.INTEGER;
                    zero.value = 0;
                    IAST minus = new IAST();
                    minus.type = YASSByteCodes.MINUS;
                    minus.left = zero;
                    // The operand chain hangs off next, so it is moved to the new node: -5 is
                    // evaluated as 0 - 5.
                    minus.next = node.next;
                    return LAME.evaluateExpressions(wrap(minus));
                }
                return LAME.evaluateExpressions(wrap(node));
            }
            default -> {
                // LAMEX2 is always given an EXPRESSION wrapper, here as for the wrapped nodes
                // above.
                if (isOperatorRoot(node)) {
                    return LAME.evaluateExpressions(wrap(node));
                }
                throw new ZPERuntimeException("Cannot evaluate a node of type " + node.type + ".");
            }
        }
    }

    private static boolean isOperatorRoot(IAST node) {
        int t = node.type;
        // Operator codes are tested as ranges, so a new operator must fall within PLUS..POWER or
        // EQUAL..OR, or be listed here, to reach LAMEX2.
        return (t >= YASSByteCodes.PLUS && t <= YASSByteCodes.POWER) || (t >= YASSByteCodes.EQUAL && t <= YASSByteCodes.OR) || t == YASSByteCodes.CONCATENATE || t == YASSByteCodes.BRACKETS;
    }

    private static IAST wrap(IAST node) {
        IAST w = new IAST();
        w.type = YASSByteCodes.EXPRESSION;
        w.value = node;
        return w;
    }

    private static ZPEType literal(IAST node) {
        Object v = node.value;
        // Values the parser already typed are used as they are; any other object is read from its
        // text by node type, so an INTEGER whose value is the string "12" becomes the number 12.
        if (v instanceof ZPEType t) {
            return t;
        } else if (v instanceof Number n) {
            return new ZPENumber(n);
        } else if (v instanceof Boolean b) {
            return new ZPEBoolean(b);
        } else if (v == null) {
            return null;
        }
        return switch (node.type) {
            case YASSByteCodes.INTEGER, YASSByteCodes.REAL -> new ZPENumber(HelperFunctions.stringToDouble(v.toString()));
            case YASSByteCodes.BOOLEAN_LITERAL -> new ZPEBoolean(ZPEHelperFunctions.ToBoolean(v));
            default -> new ZPEString(v.toString());
        };
    }

    /**
     * Copies numbers, strings, lists and maps so that the receiver does not share them.
     */
    static ZPEType byValue(ZPEType v) {
        // Values that are not ZPECoreType pass through as the same reference, so callers share
        // them.
        if (v instanceof ZPECoreType c) {
            return c.copyOfMe();
        }
        return v;
    }

    /**
     * A value as a number; null and text that is not a number count as 0.
     */
    static double number(ZPEType v) {
        // The string "2.5" gives 2.5.
        return v instanceof ZPENumber n ? n.doubleValue() : HelperFunctions.stringToDouble(String.valueOf(v));
    }

    /**
     * The function that runs code evaluated in the given scope.
     */
    ZPEFunction callerFunction(ZPEPropertyWrapper scope) {
        // Code evaluated through an object or another wrapper runs in this thread's innermost
        // function.
        if (scope instanceof ZPEFunction f) {
            return f;
        }
        return getCurrentFunction();
    }

    private static ZPEPropertyWrapper thisObject(ZPEPropertyWrapper scope) {
        if (scope instanceof ZPEObject) {
            return scope;
        }
        return scope.getParentObject();
    }

    private ZPEType incrementOrDecrement(IAST node, ZPEPropertyWrapper scope) {
        // A value that is not numeric counts as 0. Postfix forms return the old value and prefix
        // forms the new one: with $x at 5, $x++ gives 5 and ++$x gives 6, and both leave $x at 6.
        double old = number(scope.getVariable(node.id));
        double changed = (node.type == YASSByteCodes.INCREMENT || node.type == YASSByteCodes.PRE_INCREMENT) ? old + 1 : old - 1;
        // The result is always stored as a number, even when the variable held text.
        scope.setProperty(node.id, new ZPENumber(changed));
        return new ZPENumber((node.type == YASSByteCodes.INCREMENT || node.type == YASSByteCodes.DECREMENT) ? old : changed);
    }

    private ZPETuple tuple(IAST node, ZPEPropertyWrapper scope) throws ExitHalt, BreakPointHalt, ZPEException {
        // Counted first so both arrays are sized exactly.
        int count = 0;
        for (IAST e = (IAST) node.value; e != null; e = e.next) {
            count++;
        }
        byte[] types = new byte[count];
        ZPEType[] values = new ZPEType[count];
        int i = 0;
        for (IAST e = (IAST) node.value; e != null; e = e.next, i++) {
            values[i] = byValue(evaluateExpression(e, scope));
            // Records keep the record type. Other values keep their detected type only when
            // checkType confirms it, otherwise MIXED.
            byte type = values[i] instanceof ZPERecord ? YASSByteCodes.RECORD_TYPE : ZPEHelperFunctions.getDataType(values[i]);
            types[i] = (type == YASSByteCodes.RECORD_TYPE || ZPEHelperFunctions.checkType(values[i], type)) ? type : YASSByteCodes.MIXED;
        }
        return new ZPETuple(types, values);
    }

    /**
     * Follows an access path (node 66) from a value: members of objects, methods of strings and
     * records, record fields.
     */
    private ZPEType access(ZPEType target, IAST path, ZPEPropertyWrapper scope) throws ExitHalt, BreakPointHalt, ZPEException {
        if (target instanceof ZPEObject o) {
            // An object resolves the whole remaining path itself, including any chained parts.
            return o.getInnerValue(path, callerFunction(scope)).getReturnValue();
        }
        if (target instanceof ZPEMemberType member) {
            ZPEType result;
            if (path.type == YASSByteCodes.CALL) {
                ZPEReferenceMethod method = member.getMethod(path.id);
                if (method == null) {
                    throw new ZPERuntimeException(path.id + " is not a method of " + ZPEHelperFunctions.getTypeString(target) + ".");
                }
                // Arguments are evaluated in the current function, not in the scope passed in.
                result = method.MainMethod(member, generateArguments((IAST) path.value));
                // An index right after the call applies to its result, so $v->m()[1] indexes what
                // m returns.
                if (path.left != null && path.left.type == YASSByteCodes.INDEX) {
                    result = getIndex(result, evaluateExpression((IAST) path.left.value, scope));
                }
            } else if (member instanceof ZPERecord record) {
                // Record fields are stored without a leading $, so $name and name reach the same
                // field.
                result = record.getField(path.id.startsWith("$") ? path.id.substring(1) : path.id);
            } else {
                throw new ZPERuntimeException(path.id + " is not a member of " + ZPEHelperFunctions.getTypeString(target) + ".");
            }
            // Each further part of the path is applied to the previous result; a ZPEObject met on
            // the way handles the rest of the path.
            return path.next == null ? result : access(result, path.next, scope);
        }
        throw new IncorrectDataTypeException("object or structure", "pointer evaluation");
    }

    /* Calls */

    /**
     * Evaluates each argument node of a list (a chain of wrappers; -5/-6 markers and empty heads
     * are skipped) in the current function.
     */
    public ZPEType[] generateArguments(IAST params) throws ExitHalt, BreakPointHalt, ZPEException {
        ArrayList<ZPEType> output = new ArrayList<>();
        for (IAST current = params; current != null; current = current.next) {
            // Every node that is not skipped becomes one argument, in list order.
            if (current.type == YASSByteCodes.ARGUMENTS || current.type == YASSByteCodes.PARAMETERS || (current.type == YASSByteCodes.UNKNOWN && current.value == null)) {
                continue;
            }
            // Always evaluated in this thread's innermost function, whatever scope the call came
            // from.
            output.add(evaluateExpression(current, getCurrentFunction()));
        }
        return output.toArray(new ZPEType[0]);
    }

    /**
     * Evaluates a call node (type 3): user functions, function values, module and static
     * functions, internal and plug-in functions, then structure and record creation.
     */
    ZPEType evaluateCall(IAST node, ZPEPropertyWrapper scope) throws ExitHalt, BreakPointHalt, ZPEException {
        ZPEFunction caller = callerFunction(scope);
        String id = node.id;
        ZPEType result;
        // $name calls a function value held in a variable. A FunctionReference gets the raw
        // argument nodes; a ZPEFunction gets evaluated arguments.
        if (id.startsWith("$")) {
            ZPEType value = scope.getVariable(id);
            if (value instanceof FunctionReference reference) {
                result = reference.execute((IAST) node.value);
            } else if (value instanceof ZPEFunction f) {
                result = runFunction(f, generateArguments((IAST) node.value));
            } else {
                throw new ZPERuntimeException(id + " is not a function.");
            }
        } else if (id.contains("~")) {
            result = runFunction(qualifiedFunction(id, caller), generateArguments((IAST) node.value));
        } else {
            // A built-in of mode 1 ("Can be overwritten: No") runs even when a user function has its name.
            Class<? extends ZPEInternalFunction> builtIn = YASSPredefinedFunctions.getInternalMethod(id);
            ZPEFunction f = builtIn != null && YASSPredefinedFunctions.getMode(builtIn) == 1 ? null : findFunction(id, caller);
            // Otherwise a user function hides a built-in of the same name, and a built-in hides a
            // plug-in.
            if (f != null) {
                result = runFunction(f, generateArguments((IAST) node.value));
            } else {
                Object internal = getInternalFunction(id);
                if (internal != null) {
                    result = runInternalFunction(id, internal, generateArguments((IAST) node.value));
                } else {
                    // A name is tried as a structure or record only when no function of any kind
                    // matches it.
                    result = createInstance(node, caller);
                }
            }
        }
        // An index after the call, as in f()[2], is evaluated in the given scope once the call has
        // run.
        if (node.left != null && node.left.type == YASSByteCodes.INDEX) {
            result = getIndex(result, evaluateExpression((IAST) node.left.value, scope));
        }
        return result;
    }

    /**
     * A user function by name: the caller's scope chain, then the global function.
     */
    ZPEFunction findFunction(String id, ZPEFunction caller) {
        ZPEFunction f = caller.getFunction(id);
        if (f == null) {
            f = globalFunction.getFunction(id);
        }
        return f;
    }

    private ZPEFunction qualifiedFunction(String id, ZPEFunction caller) {
        // Only the first ~ splits, so a~b~c looks for the function b~c in a.
        String[] parts = id.split("~", 2);
        ZPEModule module = modules.get(parts[0]);
        ZPEFunction f = null;
        if (module != null) {
            f = module.getFunction(parts[1]);
        } else {
            AbstractStructure structure = findStructure(parts[0], caller);
            if (structure != null) {
                f = structure.getStaticFunction(parts[1]);
            }
        }
        if (f == null) {
            throw new ZPERuntimeException("Function " + id + " does not exist.");
        }
        return f;
    }

    private AbstractStructure findStructure(String id, ZPEFunction caller) {
        // A structure in the caller's scope hides a global one of the same name.
        AbstractStructure s = caller.getAbstractStructure(id);
        return s != null ? s : globalFunction.getAbstractStructure(id);
    }

    private ZPEType runInternalFunction(String id, Object internal, ZPEType[] arguments) throws ExitHalt, BreakPointHalt, ZPEException {
        if (internal instanceof ZPECustomFunction custom) {
            // Only plug-in functions carry a required level. A requirement above this runtime's
            // level stops the call before the function runs.
            if (custom.getRequiredPermissionLevel() > getPermissionLevel()) {
                throw new ZPERuntimeException("The function " + id + " requires permission level "
                        + custom.getRequiredPermissionLevel() + " and cannot be run at level " + getPermissionLevel() + ".");
            }
            return custom.MainMethod(arguments, this);
        }
        @SuppressWarnings("unchecked")
        Class<? extends ZPEInternalFunction> f = (Class<? extends ZPEInternalFunction>) internal;
        return YASSPredefinedFunctions.mainMethod(f, arguments, this);
    }

    /**
     * Creates a user structure, a record or a built-in structure named by a call node.
     */
    private ZPEType createInstance(IAST node, ZPEFunction caller) throws ExitHalt, BreakPointHalt, ZPEException {
        String id = node.id;
        // Lookup order: structures (caller, then global), records (caller, then global), then
        // built-in structures. A user structure hides a record or built-in of the same name.
        if (caller.getAbstractStructure(id) != null) {
            return caller.generateStructure(node, caller);
        }
        if (globalFunction.getAbstractStructure(id) != null) {
            return globalFunction.generateStructure(node, caller);
        }
        if (caller.getAbstractRecord(id) != null) {
            return caller.generateRecord(node, caller);
        }
        if (globalFunction.getAbstractRecord(id) != null) {
            return globalFunction.generateRecord(node, caller);
        }
        Class<? extends ZPEStructure> builtIn = builtInStructures().get(id);
        if (builtIn != null) {
            // A disabled object is refused before any constructor runs.
            if (Arrays.asList(ZPEInstance.DISABLED_OBJECTS).contains(id)) {
                throw new ZPERuntimeException("The object " + id + " has been disabled.");
            }
            ZPEStructure object;
            try {
                // Every built-in structure needs a public constructor taking
                // (ZPERuntimeEnvironment, ZPEPropertyWrapper); without one, creation fails with
                // the generic message below.
                object = builtIn.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class).newInstance(this, caller);
            } catch (InvocationTargetException e) {
                // Reports the constructor's own error message rather than the reflection
                // wrapper's.
                throw new ZPERuntimeException("The object " + id + " could not be created: " + e.getCause().getMessage());
            } catch (ReflectiveOperationException e) {
                throw new ZPERuntimeException("The object " + id + " could not be created.");
            }
            // The call's argument nodes are applied only after the instance exists.
            object.construct((IAST) node.value);
            return object;
        }
        throw new ZPERuntimeException("Function " + id + " does not exist.");
    }

    /**
     * Runs a user function on a fresh copy of it (so recursion and repeated calls do not share
     * parameters and locals), binding the arguments to its parameters in order. Numbers, strings,
     * lists and maps are passed by value. The copy is made here rather than with getInstanceOfMe,
     * which takes anonymity from the name and so breaks static functions.
     */
    public ZPEType runFunction(ZPEFunction f, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        ZPEFunction call = new ZPEFunction(f.getRuntime(), f.name, f.code, f.isAnAnonymousFunction);
        call.parent = f.parent;
        call.scope = f.scope;
        call.returnTypes = f.returnTypes;
        call.documentation = f.documentation;
        call.acceptInfiniteParams = f.acceptInfiniteParams;
        // Parameter types are copied, with MIXED for a missing entry. Values are not copied, so
        // each call starts with unbound parameters.
        for (String name : f.parameterNames) {
            ZPEVariable p = f.parameterMap.get(name);
            call.addParameter(name, p == null ? YASSByteCodes.MIXED : p.getAssignedType());
        }
        // Too many arguments is an error unless the function accepts any number. Too few leaves
        // the last parameters unbound: a two-parameter function called with one argument binds
        // only the first.
        if (arguments.length > call.parameterNames.size() && !call.acceptInfiniteParams) {
            ExceptionObject.ThrowArgumentError(f.name.isEmpty() ? "anonymous function" : f.name, "" + call.parameterNames.size());
        }
        // Arguments beyond the declared parameters are not bound here, even when any number is
        // accepted.
        for (int i = 0; i < arguments.length && i < call.parameterNames.size(); i++) {
            call.setParameter(call.parameterNames.get(i), byValue(arguments[i]));
        }
        return call.run();
    }

    /**
     * A function value for a name: a user function, else an internal function.
     */
    private FunctionReference functionReference(String name, ZPEFunction caller) {
        FunctionReference reference = new FunctionReference(this, caller);
        // A user function wins over an internal one of the same name. Plug-in functions are never
        // returned, because they are not a Class.
        ZPEFunction f = findFunction(name, caller);
        if (f != null) {
            reference.setRef(name, f);
            return reference;
        }
        Object internal = getInternalFunction(name);
        if (internal instanceof Class<?> c) {
            @SuppressWarnings("unchecked")
            Class<? extends ZPEInternalFunction> fn = (Class<? extends ZPEInternalFunction>) c;
            reference.setRef(name, fn);
            return reference;
        }
        throw new ZPERuntimeException("Function " + name + " does not exist.");
    }

    /**
     * Finds an internal function (a Class, aliases resolved) or a plug-in function (a
     * ZPECustomFunction) by name.
     *
     * @return the function, or null when there is none
     */
    public Object getInternalFunction(String name) {
        // Aliases apply only to internal functions; a plug-in is looked up under the name as
        // written.
        String resolved = YASSPredefinedFunctions.internalAliases.getOrDefault(name, name);
        Class<? extends ZPEInternalFunction> f = YASSPredefinedFunctions.getInternalMethod(resolved);
        if (f != null) {
            return f;
        }
        return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
    }

    /* Indexing */

    /**
     * Reads element index of a list, map, string, tuple, record or multiple return. Lists, strings
     * and tuples count from 1 when OPTION_BASE_1 is set. Out of range gives undefined with
     * INDEX_SAFETY, otherwise an error.
     */
    public static ZPEType getIndex(ZPEType target, ZPEType index) throws UnacceptableTypeException {
        if (target instanceof ZPEMap map) {
            // A missing key gives undefined whatever INDEX_SAFETY is set to.
            return map.containsKey(index) ? map.get(index) : ZPECore.UNDEFINED;
        }
        if (target instanceof ZPERecord record) {
            // A record is indexed by field name, taken from the index's text.
            return record.getField(index.toString());
        }
        if (target instanceof ZPEString s) {
            int i = position(index, s.length());
            // A character comes back as a one-character string.
            return i < 0 ? ZPECore.UNDEFINED : new ZPEString(s.toString().charAt(i));
        }
        if (target instanceof ZPEList list) {
            int i = position(index, list.size());
            return i < 0 ? ZPECore.UNDEFINED : list.get(i);
        }
        if (target instanceof ZPETuple tuple) {
            // The tuple's size is found by iterating over it.
            int size = 0;
            for (ZPEType ignored : tuple) {
                size++;
            }
            int i = position(index, size);
            // The tuple receives the position already converted to zero-based.
            return i < 0 ? ZPECore.UNDEFINED : (ZPEType) tuple.getIndex(new ZPENumber(i));
        }
        if (target instanceof ZPEMultipleReturnArray multiple) {
            int i = position(index, multiple.elements.size());
            return i < 0 ? ZPECore.UNDEFINED : multiple.elements.get(i);
        }
        throw new UnacceptableTypeException("A value of type " + ZPEHelperFunctions.getTypeString(target) + " cannot be indexed.");
    }

    /**
     * Writes element index of a list, map, string, tuple or record and returns the container. A
     * list also accepts the position just after its end, which appends.
     */
    public static ZPEType setIndex(ZPEType target, ZPEType index, ZPEType value) {
        // Maps and records create missing entries; no range check applies to them.
        if (target instanceof ZPEMap map) {
            map.put(index, value);
        } else if (target instanceof ZPERecord record) {
            record.setField(index.toString(), value);
        } else if (target instanceof ZPEList list) {
            // An index equal to the size appends. For a list of 3 that is index 3, or index 4 with
            // OPTION_BASE_1.
            int i = zeroBased(index);
            if (i == list.size()) {
                list.add(value);
            } else if (position(index, list.size()) >= 0) {
                list.set(i, value);
            }
        } else if (target instanceof ZPEString s) {
            int i = position(index, s.length());
            if (i >= 0) {
                String text = s.toString();
                // The value's text replaces one character and may be longer or shorter. Setting
                // index 1 of "cat" to "oo" gives "coot" (base 0).
                s.set(text.substring(0, i) + value + text.substring(i + 1));
            }
        } else if (target instanceof ZPETuple tuple) {
            // A tuple gets the zero-based position without the range check used for lists and
            // strings.
            tuple.setValue(value, zeroBased(index));
        } else {
            throw new UnacceptableTypeException("A value of type " + ZPEHelperFunctions.getTypeString(target) + " cannot be indexed.");
        }
        return target;
    }

    private static int zeroBased(ZPEType index) {
        // Accepts a number or any value whose text is numeric, so the string "2" indexes like 2.
        // Null and other text are rejected.
        if (!(index instanceof ZPENumber) && !(index != null && ZPEHelperFunctions.IsNumeric(index.toString()))) {
            throw new UnacceptableTypeException("The index " + index + " is not a number.");
        }
        int i = HelperFunctions.stringToInteger(index.toString());
        // With OPTION_BASE_1, index 1 becomes position 0 and index 0 becomes -1.
        return ZPEInstance.getOptionBase1Property() ? i - 1 : i;
    }

    /**
     * The zero-based position for an index into a sequence of the given size, or -1 when it is out
     * of range and INDEX_SAFETY is set.
     */
    private static int position(ZPEType index, int size) {
        int i = zeroBased(index);
        // Negative indexes never count from the end; they are out of range like any other.
        if (i < 0 || i >= size) {
            if (ZPEInstance.getIndexSafetyProperty()) {
                return -1;
            }
            throw new ZPERuntimeException("Index " + index + " is out of range.");
        }
        return i;
    }
}
