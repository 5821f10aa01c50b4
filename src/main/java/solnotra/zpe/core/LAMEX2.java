package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.util.Objects;

/**
 * A bad interpreter for expressions, aka LAMEX
 *
 */
class LAMEX2{

    /**
     * Expressions are evaluated against this environment's current function.
     */
    private final ZPERuntimeEnvironment environment;
    public static String VERSION = "X2";

    /**
     * Creates a new LAMEX object.
     *
     * @param environment The run time environment
     */
    public LAMEX2(ZPERuntimeEnvironment environment){

        this.environment = environment;
    }

    /**
     * Codes 55 to 60 are the six operators that eval handles, so any node in this range is sent to
     * evaluateMathematics.
     */
    private static boolean isMathsOperator(int type) {
        return type >= YASSByteCodes.PLUS && type <= YASSByteCodes.POWER;
    }

    private static boolean isValue(int type) {

        return type == YASSByteCodes.MINUS ||
                (type == YASSByteCodes.NULL) || (type >= YASSByteCodes.VARIABLE
                && type <= YASSByteCodes.STRING_LITERAL);
    }

    /**
     * Covers codes 34 to 41. evaluateLogic handles 34 to 40 and returns false for 41.
     */
    private static boolean isComparison(int type) {
        return type >= 34 && type <= 41;
    }

    /**
     * In evaluateLogic, 42 short circuits like an and, and 43 short circuits like an or.
     */
    private static boolean isLogicalJoin(int type) {
        return type == YASSByteCodes.AND || type == YASSByteCodes.OR;
    }

    /**
     * Codes 44 to 47 are the increment and decrement forms that modifyValue handles.
     */
    private static boolean isValueAssignSymbol(int type) {
        return type >= YASSByteCodes.INCREMENT && type <= YASSByteCodes.PRE_DECREMENT;
    }



    /**
     * A bracket node (18) counts as logical when its unwrapped inner node is, which is why
     * evaluateExpressions passes innerType in.
     */
    private boolean isLogical(byte type, byte innerType) {
        return (isLogicalJoin(type) || isComparison(type) || (
                type == YASSByteCodes.BRACKETS &&
                        (isLogicalJoin(innerType) || isComparison(innerType))));
    }

    /**
     * Evaluates a ternary expression.
     *
     * @param expr The expression (an AST object)
     * @param value The outcome from the preceding value.
     * @return A type
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    private ZPEType evaluateTernary(IAST expr, ZPEType value) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The true branch is held in expr.left.left and the false branch in expr.left.middle.
        // Value-type nodes are evaluated directly, and all others are traversed by the current
        // function.
        if (ZPEHelperFunctions.ToBoolean(value)) {
            if (isValue(expr.left.left.type)) {
                return environment.evaluateExpression(expr.left.left, environment.getCurrentFunction());
            } else {
                return environment.getCurrentFunction().traverse(expr.left.left);
            }
        } else {
            if (isValue(expr.left.middle.type)) {
                return environment.evaluateExpression(expr.left.middle, environment.getCurrentFunction());
            } else {
                return environment.getCurrentFunction().traverse(expr.left.middle);
            }
        }

    }

    /**
     * Handles the symbol ?: which is expressed as: a ?: b, a corresponds to value and b is in left of the left hand side of the node
     * @param expr The expression (an AST object)
     * @param value The outcome from the preceding value.
     * @return A type
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    private ZPEType evaluateAltValue(IAST expr, ZPEType value) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Only null and Undefined fall back to the alternative. False, zero and empty strings are
        // returned as they are.
        if(value != null && !(value instanceof Undefined)){
            return value;
        } else {
            if (isValue(expr.left.left.type)) {
                return environment.evaluateExpression(expr.left.left, environment.getCurrentFunction());
            } else {
                return environment.getCurrentFunction().traverse(expr.left.left);
            }

        }
    }

    /**
     * Special codes are dispatched first. Otherwise expr.value holds either a literal or the inner
     * node, and a ternary (73) or ?: (96) node in expr.left is applied to the result.
     */
    public ZPEType evaluateExpressions(IAST expr) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType results;

        // Stays -1 unless expr is a bracket node, in which case it records the unwrapped inner
        // type for isLogical.
        byte innerType = YASSByteCodes.UNKNOWN;



        switch (expr.type) {
            case YASSByteCodes.TEMPLATE -> {
                return environment.getCurrentFunction().evaluateTemplate(expr);
            }
            case YASSByteCodes.CALL -> {
                return environment.evaluateNode(expr);
            }
            case YASSByteCodes.VARIABLE, YASSByteCodes.REFERENCE -> {
                return environment.evaluateExpression(expr, environment.getCurrentFunction());
            }
            // This case has an empty body, so it reaches the generic evaluation after the switch.
            case YASSByteCodes.ACCESSOR -> {
            }
            case YASSByteCodes.THIS -> {
                return environment.getCurrentFunction().getParent();
            }
            case YASSByteCodes.INDEX -> {
                ZPEType target;
                ZPEType index;
                target = environment.evaluateExpression(expr.left, environment.getCurrentFunction());
                index = environment.evaluateExpression((IAST) expr.value, environment.getCurrentFunction());

                // When indexing fails, a warning is printed and control drops to the generic
                // evaluation after the switch instead of returning.
                try {
                    return ZPERuntimeEnvironment.getIndex(target, index);
                } catch (UnacceptableTypeException e) {
                    ZPECore.printWarning(e.getMessage());
                }
            }
            default -> {
                if (expr.value != null) {

                    if (!(expr.value instanceof IAST)) {

                        // Literals are wrapped in their ZPE types, and any other value that is not
                        // a node yields null.
                        if (expr.value instanceof Number) {
                            results = new ZPENumber((Number) expr.value);
                        } else if (expr.value instanceof Boolean) {
                            results = new ZPEBoolean((Boolean) expr.value);
                        } else if (expr.value instanceof String) {
                            results = new ZPEString((String) expr.value);
                        } else {
                            return null;
                        }
                        return results;
                    } else {
                        IAST value;
                        value = (IAST) expr.value;

                        if (value != null) {

                            // Nested bracket nodes are stripped by rewriting expr.value in place.
                            // The AST itself loses the wrappers, so later evaluations start at the
                            // inner node.
                            while (value != null && value.type == YASSByteCodes.BRACKETS) {
                                expr.value = value.value;
                                value = (IAST) expr.value;
                            }
                        }

                        // Recorded after unwrapping, so innerType is the first type that is not
                        // a bracket.
                        if (expr.type == YASSByteCodes.BRACKETS)
                            //noinspection ConstantConditions
                            innerType = value.type;

                        if (value != null) {
                            // Types 67 and 12 go straight to the environment and skip the ternary
                            // and ?: handling below.
                            if (value.type == 67) {
                                return environment.evaluateExpression(value, environment.getCurrentFunction());
                            } else if (value.type == YASSByteCodes.FUNCTION) {
                                return environment.evaluateExpression(value, environment.getCurrentFunction());
                            }
                            // A node with no left child is a leaf. It is evaluated once, and the
                            // result is passed to any ternary or ?: node attached to expr.
                            if (value.left == null) {
                                ZPEType output = environment.evaluateExpression(value, environment.getCurrentFunction());
                                if (expr.left != null) {
                                    if (expr.left.type == YASSByteCodes.QUESTION) {
                                        output = evaluateTernary(expr, output);
                                    } else if(expr.left.type == YASSByteCodes.ALTERNATIVE){
                                        return evaluateAltValue(expr, output);
                                    }

                                }
                                return output;
                            }
                        }
                    }
                }

                assert expr.value != null;

                // A bracket node whose inner node is logical takes the logic branch here rather
                // than going to the environment.
                if (((IAST) expr.value).type == YASSByteCodes.CONCATENATE) {
                    results = new ZPEString(evaluateConcatenation((IAST) expr.value));
                } else if (isLogical(((IAST) expr.value).type, innerType)) {
                    results = new ZPEBoolean(evaluateLogic((IAST) expr.value));
                } else if (expr.value instanceof IAST && isMathsOperator(((IAST) expr.value).type)) {
                    results = evaluateMathematics((IAST) expr.value);
                } else {
                    assert expr.value instanceof IAST;

                    results = environment.evaluateExpression((IAST) expr.value, environment.getCurrentFunction());


                }

                // The ternary or ?: step runs on the evaluated result, so the condition or
                // fallback is computed before either branch.
                if (expr.left != null) {
                    if (expr.left.type == YASSByteCodes.QUESTION) {
                        return evaluateTernary(expr, results);
                    } else if (expr.left.type == YASSByteCodes.ALTERNATIVE) {
                        return evaluateAltValue(expr, results);
                    }
                }
                return results;

            }
        }
        // Reached by code 66, and by code 88 after a failed index, because neither of those
        // branches returns.
        return environment.evaluateExpression(expr, environment.getCurrentFunction());
    }

    /**
     * Evaluates a concatenation node and provides output in a string
     * @param node The node
     * @return a string evaluation of the node
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    public String evaluateConcatenation(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        String left;
        // ZPEString operands are used as they are, and anything else is evaluated first. A null
        // left result becomes the empty string, like a null right one.
        if(node.left.value instanceof ZPEString){
            left = node.left.value.toString();
        } else {
            left = Objects.toString(evaluateExpressions(node.left), "");
        }
        String right = null;
        if(node.next.value instanceof ZPEString){
            right = node.next.value.toString();
        } else {
            ZPEType value = evaluateExpressions(node.next);
            if(value != null){
                right = value.toString();
            }
        }
        // A null right result becomes the empty string, so "a" joined with a null result gives
        // "a".
        if(right == null){
            right = "";
        }

        return left + right;

    }

    /**
     * Checks to see if two values are equal.
     * @param v1 Value 1
     * @param v2 Value 2
     * @return True if equal, false otherwise
     */
    public boolean evaluateEquality(ZPEType v1, ZPEType v2){
        boolean equal;
        // Two Undefined values are equal and two nulls are equal, but a null and a non-null are
        // not.
        if(v1 instanceof Undefined && v2 instanceof Undefined){
            equal = true;
        }  else if(v1 != null && v2 != null){
            // Numbers compare through compareTo rather than equals, so equality follows
            // ZPENumber's ordering.
            if ((v1 instanceof ZPENumber) && (v2 instanceof ZPENumber)) {

                ZPENumber n1 = (ZPENumber) v1;
                ZPENumber n2 = (ZPENumber) v2;

                equal = n1.compareTo(n2) == 0;

            } else {
                equal = v1.equals(v2);
            }
        } else {
            equal = v1 == v2;
        }

        return equal;
    }

    /**
     * Carries out logical evaluation of a statement
     * @param node The node to evaluate
     * @return true or false, depending on the output
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    public boolean evaluateLogic(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        // Bracket nodes add nothing to the result, so they are peeled off before dispatching.
        while(node.type == YASSByteCodes.BRACKETS){
            node = (IAST) node.value;
        }

        if(node.type == YASSByteCodes.BOOLEAN_LITERAL){
            return ZPEHelperFunctions.ToBoolean(node.value);
        } else if(isComparison(node.type)) {
            ZPEType v1;
            ZPEType v2;


            v1 = getLogicValue(node.left);
            v2 = getLogicValue(node.middle);

            // Raw Numbers are wrapped so that they reach the numeric comparisons below.
            if (v1 instanceof Number) {
                v1 = new ZPENumber((Number) v1);
            }
            if (v2 instanceof Number) {
                v2 = new ZPENumber((Number) v2);
            }



            // Code 40 calls equals directly, without the Undefined and numeric handling in
            // evaluateEquality; two nulls are equal.
            if(node.type == YASSByteCodes.STRICT_EQUAL){
                return Objects.equals(v1, v2);
            } else if(node.type == YASSByteCodes.GREATER || node.type == YASSByteCodes.LESS || node.type == YASSByteCodes.GREATER_EQUAL || node.type == YASSByteCodes.LESS_EQUAL){
                // Orderings need either two numbers or two strings, and any other pairing is
                // false. Strings use compareNumerically, and the inclusive forms also accept
                // strings that are equal.
                if(!((v1 instanceof ZPENumber) && (v2 instanceof ZPENumber))){


                    if(!((v1 instanceof ZPEString) && (v2 instanceof ZPEString))) {
                        return false;
                    } else {
                        ZPEString value1 = (ZPEString) v1;
                        ZPEString value2 = (ZPEString) v2;

                        int res = value1.compareNumerically(value2);
                        if(node.type == YASSByteCodes.GREATER){
                            return res == 1;
                        } else if(node.type == YASSByteCodes.LESS){
                            return res == -1;
                        } else if(node.type == YASSByteCodes.GREATER_EQUAL){
                            return res == 1 || value1.equals(value2);
                        }  else if(node.type == YASSByteCodes.LESS_EQUAL){
                            return res == -1 || value1.equals(value2);
                        }
                    }


                } else {
                    ZPENumber n1 = (ZPENumber) v1;
                    ZPENumber n2 = (ZPENumber) v2;

                    // Code 36 is greater than, 37 is less than, 38 is at least and 39 is at most.
                    if(node.type == YASSByteCodes.GREATER){
                        return n1.compareTo(n2) > 0;
                    } else if(node.type == YASSByteCodes.LESS){
                        return n1.compareTo(n2) < 0;
                    } else if(node.type == YASSByteCodes.GREATER_EQUAL){
                        return n1.compareTo(n2) >= 0;
                    }  else if(node.type == YASSByteCodes.LESS_EQUAL){
                        return n1.compareTo(n2) <= 0;
                    }
                }
            } else if(node.type == YASSByteCodes.NOT_EQUAL || node.type == YASSByteCodes.EQUAL){
                // Code 34 tests equality and 35 tests its negation.
                boolean equal = evaluateEquality(v1, v2);
                if(node.type == YASSByteCodes.NOT_EQUAL){
                    equal = !equal;
                }

                return equal;
            }

        } else if(node.type == YASSByteCodes.AND) {
            // When the left side is false, the right side in next is never evaluated.
            boolean v1 = evaluateLogic(node.left);
            if(!v1){
                return false;
            }
            return evaluateLogic(node.next);
        } else if(node.type == YASSByteCodes.OR) {
            boolean v1 = evaluateLogic(node.left);
            //meaning if one of the logics is true, just return true.
            if(v1){
                return true;
            }

            return evaluateLogic(node.next);
        } else {
            // Any other node is evaluated and converted to a boolean.
            Object value = environment.evaluateNode(node);
            return ZPEHelperFunctions.ToBoolean(value);
        }
        // Only code 41 reaches this line, because no comparison branch handles it.
        return false;
    }

    /**
     * Returns the value of an operand of a logic node
     * @param node The logic node
     * @return The value
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    private ZPEType getLogicValue(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {


        // Brackets are unwrapped so that an arithmetic operand such as (2+3) is computed here
        // rather than by the environment.
        while(node.type == YASSByteCodes.BRACKETS){
            node = (IAST) node.value;
        }

        if(isMathsOperator(node.type)){
            return evaluateMathematics(node);
        } else {
            return environment.evaluateNode(node);
        }
    }

    /**
     * Evaluates mathematics operations and returns the result as a number
     * @param node The node
     * @return The resulting number
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    private ZPENumber evaluateMathematics(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The first operand sits in node.left. A node without one is treated as a single value.
        ZPENumber start = new ZPENumber(0);
        if(node.left != null) {
            start = getSingleValue(node.left);
        }else {
            start = getSingleValue(node);
        }
        return evaluateMath(node, start);
    }

    /**
     * A wrapper for the symbol-evaluation switch.
     * @param node The node
     * @param left The left value
     * @return An evaluated expression
     * @throws ZPEException In case of runtime errors
     * @throws ExitHalt In case of exit instructions
     * @throws BreakPointHalt In case of break instructions
     * @throws InternalException In case of an exception
     */
    private ZPENumber evaluateMath(IAST node, ZPENumber left) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        //for nodes inside brackets
        if(node.type == YASSByteCodes.BRACKETS){
            //todo: may throw class cast exceptions
            return evaluateMath((IAST) node.value, new ZPENumber(0));
        }
        // With no further operator, the accumulated left value is the result.
        if(node.next == null){
            return left;
        }
        // When the current operator takes precedence, it is applied to left and the next operand
        // at once, and the result carries on down the chain. For example, 2*3+4 computes 6 before
        // reaching the +.
        if(hasPrecedence(node.type, node.next.type)) {
            ZPENumber right;
            if (node.next.next == null) {
                right = getSingleValue(node.next);
            } else {
                right = getSingleValue(node.next.left);
            }
            if (node.next.left == null) {
                return eval(node.type, left, right);
            } else {
                return evaluateMath(node.next, eval(node.type, left, right));
            }
        } else {
            // Otherwise the rest of the chain is evaluated first and becomes the right operand. In
            // 2+3*4, the 3*4 gives 12 before the addition gives 14.
            if(node.next.type == YASSByteCodes.BRACKETS) {
                //recursive step, evaluate inside brackets
               return eval(node.type, left, evaluateMath((IAST) node.next.value, getSingleValue(((IAST) node.next.value).left)));
            } else {

                return eval(node.type, left, evaluateMath(node.next, getSingleValue(node.next.left)));
            }
        }
    }

    /**
     * Evaluates a pair of values
     * @param type the type of operation
     * @param left the left value
     * @param right the right value
     * @return the result
     */
    private ZPENumber eval(byte type, ZPENumber left, ZPENumber right){
        // All arithmetic is done in double, so division by zero follows double rules. An unknown
        // code gives NaN.
        return switch (type) {
            case YASSByteCodes.PLUS ->
                    new ZPENumber(left.doubleValue() + right.doubleValue());
            case YASSByteCodes.MULTIPLY -> //multiplication
                    new ZPENumber(left.doubleValue() * right.doubleValue());
            case YASSByteCodes.MINUS -> //subtraction
                    new ZPENumber(left.doubleValue() - right.doubleValue());
            case YASSByteCodes.DIVIDE -> //division
                    new ZPENumber(left.doubleValue() / right.doubleValue());
            // Code 59 is the double remainder, and 60 raises left to the power of right.
            case YASSByteCodes.MODULO ->
                    new ZPENumber(left.doubleValue() % right.doubleValue());
            case YASSByteCodes.POWER ->
                    new ZPENumber(Math.pow(left.doubleValue(), right.doubleValue()));
            default ->
                    new ZPENumber(Float.NaN);
        };
    }

    /**
     * Works out which should be evaluated first based on the algebraic rule
     *
     * @param op1 First operation
     * @param op2 Second operation
     * @return true if op1 has precedence, false otherwise
     */
    private boolean hasPrecedence(byte op1, byte op2) {
        // A bracket or a power as the second operator always loses, so it is computed before op1
        // is applied.
        if(op2 == YASSByteCodes.BRACKETS) return false;
        if(op2 == YASSByteCodes.POWER) return false;
        // Otherwise op1 wins unless op2 is multiply, divide or modulo and op1 is add or subtract.
        // So hasPrecedence(57, 55) is true and hasPrecedence(55, 59) is false.
        return (op2 != YASSByteCodes.MULTIPLY && op2 != YASSByteCodes.DIVIDE && op2 != YASSByteCodes.MODULO) || (op1 != YASSByteCodes.PLUS && op1 != YASSByteCodes.MINUS);
    }

    // Applies an increment or decrement to the variable named by the node
    private ZPENumber modifyValue(IAST node) throws ZPERuntimeException {
        // Throws ClassCastException if the variable does not hold a ZPENumber.
        ZPENumber number = (ZPENumber) environment.getCurrentFunction().getVariable(node.id);
        switch (node.type) {
            // Codes 44 and 46 store a new number and return the original object, so the caller
            // gets the value from before the change.
            case YASSByteCodes.INCREMENT ->
                    environment.getCurrentFunction().setProperty(node.id, new ZPENumber(number.doubleValue() + 1));
            case YASSByteCodes.PRE_INCREMENT -> {
                // Codes 45 and 47 call increment or decrement on the fetched object, store it and
                // return that same object.
                number.increment(1);
                environment.getCurrentFunction().setProperty(node.id, number);
            }
            case YASSByteCodes.DECREMENT ->
                    environment.getCurrentFunction().setProperty(node.id, new ZPENumber(number.doubleValue() - 1));
            case YASSByteCodes.PRE_DECREMENT -> {
                number.decrement(1);
                environment.getCurrentFunction().setProperty(node.id, number);
            }
        }
        return number;
    }

    /**
     * Returns a single mathematical value, this is the bit at the lowest level of an expression.
     *
     * @param node The node
     * @return The value
     */
    private ZPENumber getSingleValue(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        // Each branch fills output, which is converted through its string form at the end. Null
        // becomes 0.
        Object output = null;

        switch (node.type) {
            // Code -11 evaluates node.left and casts it to the type given by node.middle.
            case YASSByteCodes.CAST -> output = ZPEHelperFunctions.typeCast(environment.evaluateExpression(node.left, environment.getCurrentFunction()), node.middle.type);
            case YASSByteCodes.CALL -> output = environment.evaluateFunction(node);
            case YASSByteCodes.VARIABLE, YASSByteCodes.REFERENCE ->
                    output =
                            environment.getCurrentFunction().getVariable(node.id);
            case YASSByteCodes.BRACKETS -> {
                return evaluateMathematics((IAST) node.value);
            }
            case YASSByteCodes.ACCESSOR,
                    (67),
                    YASSByteCodes.VALUE,
                    95 -> output = environment.evaluateExpression(node, environment.getCurrentFunction());
            // An index error is printed and leaves output null, so the operand counts as 0.
            case YASSByteCodes.INDEX -> {

                try {
                    output = ZPERuntimeEnvironment.getIndex(environment.evaluateExpression(node.left, environment.getCurrentFunction()), environment.evaluateExpression((IAST) node.value, environment.getCurrentFunction()));
                } catch (UnacceptableTypeException e) {
                    ZPECore.printError(e.getMessage());
                }
            }
            default -> {
                // Checked in this order: a literal in node.left, then a variable named by
                // node.left, then an increment or decrement in node.left or in the node itself,
                // and finally the node's own value.
                if (node.left != null && node.left.value != null) {
                    if (node.left.value instanceof Number) {
                        output = new ZPENumber((Number) node.left.value);
                    } else {
                        output = node.left.value;
                    }
                } else if (node.left != null && node.left.type == YASSByteCodes.VARIABLE) {
                    output =
                            environment.getCurrentFunction().getVariable(node.left.id);
                } else if (node.left != null && isValueAssignSymbol(node.left.type)) {
                    output = modifyValue(node.left);
                } else if (isValueAssignSymbol(node.type)) {
                    output = modifyValue(node);
                } else {
                    if (node.value != null) {
                        output = node.value;
                    }
                }
            }
        }
        if (output == null) {
            return (new ZPENumber(0));
        }
        // Every output, numeric or not, is parsed from its toString form by
        // HelperFunctions.stringToDouble.
        return new ZPENumber(HelperFunctions.stringToDouble(output.toString()));
    }

}
