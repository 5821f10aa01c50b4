/*
 * Runs one statement node at a time: execute dispatches on the node type and hands most kinds to a
 * private helper, while loops and conditionals run their child chains through fn.traverse. Control
 * flow between statements goes through two fields of the running function: mustReturn and
 * breakBubbles make every later execute call a no-op until the loop helpers use them up. When the
 * head node of the global program reaches execute, prepareProgram first registers every label and
 * defines the top-level functions. buildFunction is shared by function statements, program
 * preparation and structure definition, so function definitions are built the same way everywhere.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

import java.util.HashMap;

/**
 * Executes the statement nodes of a ZPERuntimeEnvironment: assignments, control flow, and the
 * definitions of functions, modules, structures and records (node layouts in the design notes).
 */
final class ZPERuntimeStatements {

    /**
     * The runtime supplies expression evaluation, the global function, modules, labels and the
     * call stack.
     */
    private final ZPERuntimeEnvironment rt;

    ZPERuntimeStatements(ZPERuntimeEnvironment runtime) {
        this.rt = runtime;
    }

    /**
     * Executes one statement (never its next) in the given function.
     *
     * @return the value of an expression statement, otherwise null
     */
    ZPEType execute(IAST node, ZPEFunction fn) throws ExitHalt, BreakPointHalt, ZPEException {
        // A pending return, or a break with levels still to unwind, skips every remaining
        // statement, so callers walking a chain need no check of their own.
        if (fn.mustReturn || fn.breakBubbles > 0) {
            return null;
        }
        // An identity check, so preparation happens only for the program's own head node and again
        // each time that node is executed.
        if (node == rt.globalFunction.code) {
            prepareProgram(node);
        }
        switch (node.type) {
            case YASSByteCodes.UNKNOWN, YASSByteCodes.LABEL, YASSByteCodes.IMPORT, YASSByteCodes.RETURN, YASSByteCodes.STATIC -> {
                return null;
            }
            case YASSByteCodes.ASSIGNMENT -> {
                assign(node, fn);
                return null;
            }
            case YASSByteCodes.IF -> {
                if (condition(node.value, fn)) {
                    // node.left is the then-chain and node.middle the optional else-chain.
                    fn.traverse(node.left);
                } else if (node.middle != null) {
                    fn.traverse(node.middle);
                }
                return null;
            }
            case YASSByteCodes.WHILE -> {
                // The condition is re-evaluated before each pass, and a return inside the body
                // ends the loop before the next evaluation.
                while (!fn.mustReturn && condition(node.value, fn)) {
                    fn.traverse(node.left);
                    if (leaveLoop(fn)) {
                        break;
                    }
                }
                return null;
            }
            case YASSByteCodes.FOR -> {
                // node.left is the initialiser, and its next chain is the body, so execute (not
                // traverse) runs the initialiser alone.
                execute(node.left, fn);
                while (!fn.mustReturn && condition(node.value, fn)) {
                    fn.traverse(node.left.next);
                    if (leaveLoop(fn)) {
                        break;
                    }
                    // The update in node.middle runs only after a pass the loop did not leave, so
                    // a break skips it.
                    if (node.middle != null) {
                        execute(node.middle, fn);
                    }
                }
                return null;
            }
            case YASSByteCodes.TO -> {
                forTo(node, fn);
                return null;
            }
            case YASSByteCodes.BREAK -> {
                // For example, break 2 in a nested loop: the inner leaveLoop lowers 2 to 1 and
                // stops the inner loop, the outer leaveLoop lowers 1 to 0 and stops the outer. A
                // value that is not a Number counts as 1.
                fn.breakBubbles = node.value instanceof Number n ? n.intValue() : 1;
                return null;
            }
            case YASSByteCodes.FUNCTION -> {
                // An anonymous function is returned as the statement's value; a named one is
                // stored in the current function's map, replacing any earlier one of the same
                // name.
                if (node.id.isEmpty()) {
                    return buildFunction(node, fn);
                }
                fn.functionMap.put(node.id, buildFunction(node, fn));
                return null;
            }
            case YASSByteCodes.MODULE -> {
                ZPEModule module = new ZPEModule(rt, node.id, (IAST) node.value, fn);
                rt.modules.put(node.id, module);
                module.load();
                return null;
            }
            case YASSByteCodes.STRUCTURE -> {
                defineStructure(node, fn);
                return null;
            }
            case YASSByteCodes.RECORD -> {
                fn.abstractRecordMap.put(node.id, new AbstractRecord(node.id, (IAST) node.value, node.scope));
                return null;
            }
            case YASSByteCodes.TRY -> {
                tryCatch(node, fn);
                return null;
            }
            case YASSByteCodes.THROW -> {
                // An exception object is rethrown with its message; any other value becomes the
                // message as its text, "null" for a null value.
                ZPEType value = rt.evaluateExpression((IAST) node.value, fn);
                if (value instanceof ExceptionObject exception) {
                    throw new ZPERuntimeException(exception.getMessage());
                }
                throw new ZPERuntimeException(String.valueOf(value));
            }
            default -> {
                return rt.evaluateExpression(node, fn);
            }
        }
    }

    private boolean condition(Object node, ZPEFunction fn) throws ExitHalt, BreakPointHalt, ZPEException {
        return ZPEHelperFunctions.ToBoolean(rt.evaluateExpression((IAST) node, fn));
    }

    /**
     * After a pass of a loop body: true when the loop must stop (a return, or a break, of which one
     * level is used up here).
     */
    private static boolean leaveLoop(ZPEFunction fn) {
        // Only one level is used up here, so the rest of a multi-level break carries on to the
        // enclosing loops.
        if (fn.breakBubbles > 0) {
            fn.breakBubbles--;
            return true;
        }
        return fn.mustReturn;
    }

    /**
     * for $v = start to end: inclusive, counting down when start is above end.
     */
    private void forTo(IAST node, ZPEFunction fn) throws ExitHalt, BreakPointHalt, ZPEException {
        // The initialiser is an assignment whose middle node names the loop variable.
        IAST init = node.middle.left;
        fn.assignVariable(init);
        String variable = init.middle.id;
        double end = ZPERuntimeEnvironment.number(rt.evaluateExpression((IAST) node.value, fn));
        double i = ZPERuntimeEnvironment.number(fn.getVariable(variable));
        // The end is evaluated once and the direction is fixed before the first pass. With start 5
        // and end 2, step is -1 and the body runs for 5, 4, 3 and 2; the next value, 1, fails i >=
        // end.
        int step = i <= end ? 1 : -1;
        while (!fn.mustReturn && (step > 0 ? i <= end : i >= end)) {
            fn.traverse(node.left);
            if (leaveLoop(fn)) {
                break;
            }
            // The counter is read back from the variable, so an assignment to it in the body
            // changes the following passes.
            i = ZPERuntimeEnvironment.number(fn.getVariable(variable)) + step;
            fn.setProperty(variable, new ZPENumber(i));
        }
    }

    /**
     * Assignment with an optional declared scope: public/private set the variable's scope (used
     * for structure members), global creates the variable among the globals.
     */
    private void assign(IAST node, ZPEFunction fn) throws ExitHalt, BreakPointHalt, ZPEException {
        // Scope handling applies only when the target is a simple variable node.
        boolean plain = node.middle != null && node.middle.type == YASSByteCodes.VARIABLE;
        // The global slot is created with a null value before the assignment, and only when no
        // global of that name exists.
        if (plain && node.scope == YASSByteCodes.GLOBAL && !rt.globalVariableExists(node.middle.id)) {
            rt.addGlobalVariable(node.middle.id, null, 0, YASSByteCodes.MIXED);
        }
        fn.assignVariable(node);
        if (plain && (node.scope == YASSByteCodes.PRIVATE || node.scope == YASSByteCodes.PUBLIC)) {
            ZPEVariable variable = fn.getRawVariable(node.middle.id);
            if (variable != null) {
                variable.scope = node.scope;
            }
        }
    }

    private void tryCatch(IAST node, ZPEFunction fn) throws ExitHalt, BreakPointHalt, ZPEException {
        // The call-stack depth is recorded before the body, so frames left by functions that threw
        // can be popped back to it.
        int depth = rt.callStack.get().size();
        try {
            fn.traverse(node.left);
        } catch (ZPEFunction.GotoSignal jump) {
            // A goto signal passes through the try block without running its catch chain.
            throw jump;
        } catch (ZPEException | RuntimeException e) {
            // Functions that failed inside the try body did not leave the call stack.
            while (rt.callStack.get().size() > depth) {
                rt.callStack.get().pop();
            }
            // An empty id is a catch without a variable; otherwise the message, "null" when the
            // exception has none, is bound as an exception object.
            if (!node.id.isEmpty()) {
                fn.setProperty(node.id, new ExceptionObject(rt, fn, String.valueOf(e.getMessage())));
            }
            fn.traverse(node.middle);
        }
    }

    /**
     * Builds a function from a definition node (12 or 112): parameters from the head in value,
     * return types from the middle chain, documentation from the head's value.
     */
    ZPEFunction buildFunction(IAST node, ZPEFunction definedIn) {
        // An anonymous function runs node.left as its code; a named one receives the whole
        // definition node.
        ZPEFunction f = node.id.isEmpty()
                ? new ZPEFunction(rt, "", node.left, true)
                : new ZPEFunction(rt, node.id, node, false);
        configure(f, node, definedIn);
        return f;
    }

    private static void configure(ZPEFunction f, IAST node, ZPEFunction definedIn) {
        f.parent = definedIn;
        f.scope = node.scope;
        IAST head = (IAST) node.value;
        if (head != null) {
            // Documentation is kept only when the head's value is a HashMap.
            if (head.value instanceof HashMap<?, ?>) {
                f.documentation = head.value;
            }
            // A typed parameter takes its name from its left node and its type from its middle
            // node; argument and parameter marker nodes are skipped; any other node is a mixed
            // parameter named by an IAST value's id or else its own id.
            for (IAST p = head.next; p != null; p = p.next) {
                if (p.type == YASSByteCodes.TYPED_PARAMETER) {
                    f.addParameter(p.left.id, typeCode(p.middle.type));
                } else if (p.type != YASSByteCodes.ARGUMENTS && p.type != YASSByteCodes.PARAMETERS) {
                    f.addParameter(p.value instanceof IAST named ? named.id : p.id, YASSByteCodes.MIXED);
                }
            }
        }
        if (node.middle != null) {
            // The chain is walked twice, first to size the array and then to fill it: a chain of a
            // number type then the function keyword gives two entries, the second FUNCTION_TYPE.
            int count = 0;
            for (IAST t = node.middle; t != null; t = t.next) {
                count++;
            }
            f.returnTypes = new byte[count];
            int i = 0;
            for (IAST t = node.middle; t != null; t = t.next) {
                f.returnTypes[i++] = typeCode(t.type);
            }
        }
    }

    /**
     * The function keyword names the function type.
     */
    private static byte typeCode(byte type) {
        return type == YASSByteCodes.FUNCTION ? YASSByteCodes.FUNCTION_TYPE : type;
    }

    private void defineStructure(IAST node, ZPEFunction fn) {
        // An empty body (a structure that only inherits) is one inert node, since instances of a
        // structure without code are refused.
        IAST body = node.value == null ? new IAST() : (IAST) node.value;
        // The parent structure's name comes from node.middle, empty when there is none.
        AbstractStructure structure = new AbstractStructure(rt, node.id, body, node.scope, node.middle == null ? "" : node.middle.id);
        // Each static member configures the function the structure already holds under that id,
        // with the member's parameters, scope and return types, and fn as its parent.
        for (IAST member = body; member != null; member = member.next) {
            if (member.type == YASSByteCodes.STATIC) {
                configure(structure.getStaticFunction(member.id), member, fn);
            }
        }
        fn.abstractStructureMap.put(node.id, structure);
    }

    /**
     * Before a program runs: registers every label in it and defines its top-level functions, so
     * gotos and calls may come before the definitions.
     */
    private void prepareProgram(IAST head) {
        registerLabels(head);
        // Only the top-level chain is scanned for functions; nested named functions are defined
        // when their statement executes.
        for (IAST statement = head; statement != null; statement = statement.next) {
            if (statement.type == YASSByteCodes.FUNCTION && !statement.id.isEmpty()) {
                rt.globalFunction.functionMap.put(statement.id, buildFunction(statement, rt.globalFunction));
            }
        }
    }

    private void registerLabels(IAST node) {
        // A depth-first walk over the next, left, middle and IAST value links; a label repeating
        // an earlier id replaces it in rt.labels.
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == YASSByteCodes.LABEL) {
                rt.labels.put(current.id, current);
            }
            if (current.left != null) {
                registerLabels(current.left);
            }
            if (current.middle != null) {
                registerLabels(current.middle);
            }
            if (current.value instanceof IAST inner) {
                registerLabels(inner);
            }
        }
    }
}
