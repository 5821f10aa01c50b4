/*
 * Produces plain-English sentences describing YASS code. It compiles the source and walks the
 * top-level statement chain, adding one string per recognised statement kind. Nested bodies are
 * described by recursing through traverse and are joined into prose by arrListToString.
 * Expressions and parameter lists are rendered by explain_expression and explain_parameters. HTML
 * mode wraps variable names in <em> and turns line separators into <br>. The asHtml field is set
 * by explain(code, html) and read by every helper, so explain(IAST) renders in whichever mode was
 * set last.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;

import java.util.ArrayList;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This class provides a mechanism for translating within the interpreter YASS into English.
 */
class YASSUnfold {

    /**
     * Starts false and is changed only by explain(code, html), so repeated calls with an IAST keep
     * the mode of the last source explanation.
     */
    private boolean asHtml = false;
    
    ArrayList<String> explain(String code) throws CompileException {
        return explain(code, false);
    }
    
    ArrayList<String> explain(String code, boolean html) throws CompileException {
        YASSCompiler c = new YASSCompiler();
        
        // The compiled root is a head node, and traversal starts at its next field.
        IAST result = c.compile(code);
        asHtml = html;
        ArrayList<String> results = traverse(result.next);
        
        if (asHtml) {
            // Line separators are replaced only in the finished top-level strings, after all
            // nested text has already been joined into them.
            results.replaceAll(s -> s.replace(System.lineSeparator(), "<br>"));
        }
        
        return results;
    }
    
    ArrayList<String> explain(IAST node) {
        return traverse(node);
    }
    
    /**
     * Each recognised node adds exactly one string, in chain order. Node types not listed here add
     * nothing and are skipped.
     */
    private ArrayList<String> traverse(IAST node) {
        
        ArrayList<String> output = new ArrayList<>();
        IAST current = node;
        while (current != null) {

            if (current.type == WHILE) {
                output.add(explain_while(current));
            }
            else if (current.type == IF) {
                output.add(explain_if(current));
            }
            else if (current.type == CALL) {
                output.add("calls the function " + explain_function_call(current));
            }
            else if (current.type == ASSIGNMENT) {
                output.add(explain_assignment(current));
            }
            else if (current.type == FUNCTION) {
                output.add(explain_function(current));
            }
            else if (current.type == FOR) {
                output.add(explain_for(current));
            }
            else if (current.type == TO) {
                output.add(explain_for_to(current));
            }
            else if (current.type == MODULE) {
                output.add(explain_module(current));
            }
            
            current = current.next;
        }
        return output;
    }
    
    /**
     * Joins sentences so that the last one starts with "The program then". For example,
     * ["a","b","c"] gives "a, b. The program then c", and ["a","b"] gives "a. The program then b".
     * A single item is returned as is, and an empty list gives "".
     */
    private String arrListToString(ArrayList<String> arr) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i<arr.size(); i++) {
            String s = arr.get(i);
            if (arr.size() > 1) {
                if (i + 1 >= arr.size()) {
                    // the last item is introduced with 'The program then'
                    output.append("The program then ").append(s);
                } else {
                    output.append(s);
                    if (i + 2 >= arr.size()) {
                        output.append(". ");
                    } else {
                        output.append(", ");
                    }
                }
            } else {
                output.append(s);
            }
        }
        return output.toString();
    }
    
    /**
     * Returns "" for null and for any type not handled here. Only one EXPRESSION layer is removed
     * before the type is checked.
     */
    private String explain_expression (IAST node) {
        if (node == null) {
            return "";
        }
        
        // Unwraps one level of the EXPRESSION wrapper before dispatching.
        if (node.type == EXPRESSION) {
            node = (IAST)node.value;
        }
        
        if (node.type == AND) {
            // AND and the arithmetic types read their right side from next, while the
            // comparisons read it from middle.
            return explain_expression(node.left) + " and " + explain_expression(node.next);
        }
        else if (node.type == LESS) {
            return explain_expression(node.left) + " is less than " + explain_expression(node.middle);
        }
        else if (node.type == GREATER) {
            return explain_expression(node.left) + " is greater than " + explain_expression(node.middle);
        }
        else if (node.type == LESS_EQUAL) {
            return explain_expression(node.left) + " is less than or equal to " + explain_expression(node.middle);
        }
        else if (node.type == GREATER_EQUAL) {
            return explain_expression(node.left) + " is greater than or equal to " + explain_expression(node.middle);
        }
        else if (node.type == VARIABLE) {
            if (asHtml) {
                return "<em>" + node.id + "</em>";
            }
            return node.id;
        }
        else if (node.type == STRING_LITERAL) {
            // String literals are shown in single quotes, while numbers and booleans use their
            // value's toString.
            return "'" + node.value.toString() + "'";
        }
        else if (node.type == INTEGER) {
            return node.value.toString();
        }
        else if (node.type == REAL) {
            return node.value.toString();
        }
        else if (node.type == BOOLEAN_LITERAL) {
            return node.value.toString();
        }
        else if (node.type == LIST_LITERAL) {
            // List elements are joined by explain_parameters with no parameter type, which gives
            // only the bare joined text.
            return "[" + explain_parameters((IAST) node.value, null) + "]";
        }
        else if (node.type == CALL) {
            return "the result of the call to the " + explain_function_call(node) + " function";
        }
        else if (node.type == CONCATENATE) {
            return explain_concatenation(node);
        }
        else if (node.type == PLUS) {
            return explain_expression(node.left) + " + " + explain_expression(node.next);
        }
        else if (node.type == MINUS) {
            return explain_expression(node.left) + " - " + explain_expression(node.next);
        }
        else if (node.type == MULTIPLY) {
            return explain_expression(node.left) + " × " + explain_expression(node.next);
        }
        else if (node.type == BRACKETS) {
            return "(" + explain_expression((IAST)node.value) + ")";
        }
        else if (node.type == DIVIDE) {
            return explain_expression(node.left) + " ÷ " + explain_expression(node.next);
        }

        return "";
    }
    
    private String explain_typed_parameter(IAST node) {
        return node.left.id;
    }
    
    /**
     * Joins items as "a, b and c": a separator is chosen by looking two nodes ahead, so only the
     * final pair gets " and ". Typed parameters show their name, and other nodes show the
     * expression held in their value. The "actual" type, or any other non-null type, wraps a
     * non-empty list in a phrase. A null type, or zero items, returns the bare text, which is ""
     * when there are no items.
     */
    private String explain_parameters(IAST node, String paramType) {
        int count = 0;
        StringBuilder output = new StringBuilder();
        
        if (node != null) {
            // Skips a leading ARGUMENTS or PARAMETERS node so only the parameters are listed.
            if (node.type == ARGUMENTS || node.type == PARAMETERS) {
                node = node.next;
            }
        }
        
        IAST cur = node;
        while (cur != null) {
            count++;
            if (cur.type == TYPED_PARAMETER) {
                output.append(explain_typed_parameter(cur));
            } else {
                output.append(explain_expression((IAST) cur.value));
            }
            if (cur.next != null) {
                if (cur.next.next == null) {
                    output.append(" and ");
                } else {
                    output.append(", ");
                }
            }
            cur = cur.next;
        }
        
        if (paramType != null && count > 0) {
            if (paramType.equals("actual")) {
                return " with the actual parameters being passed in as [" + output + "]";
            }
            return " that defines formal parameters to it as [" + output + "]";
        }
        return output.toString();
    }
    
    /**
     * The loop variable sits in the left field and the pass count in the middle field of the node
     * two value levels down. The body is described from node.left.next, so the first body node is
     * skipped.
     */
    private String explain_for(IAST node) {
        IAST value = (IAST) ((IAST)node.value).value;
        
        String times = explain_expression(value.middle);
        
        return "loops incrementing " + value.left.id + " on each pass of the loop, the program then " + arrListToString(traverse(node.left.next)) + ", repeating this " + times + " times";
    }

    /**
     * The loop variable and its start value come from node.middle.left, the end value from two
     * value levels down, and the body from node.left.
     */
    private String explain_for_to(IAST node) {
        String output = "the program loops until the local for loop variable, ";
        output += explain_expression(node.middle.left.middle) + ", which is initially set to ";
        output += explain_expression((IAST) node.middle.left.value);

        output += ", becomes " + explain_expression((IAST) ((IAST)node.value).value) + " repeating the following code: ";
        output += arrListToString(traverse(node.left));
        output += ". ";
        return output;
    }
    
    private String explain_assignment(IAST node) {
        // The assignment target is held in middle, and the assigned expression is held in value.
        String var = node.middle.id;
        if (asHtml) {
            var = "<em>" + var + "</em>";
        }
        return "assigns " + explain_expression((IAST) node.value) + " to the " + var + " variable";
    }
    
    private String explain_function_call(IAST node) {
        // The call's arguments are held in value and are described with the "actual" wording,
        // which is omitted when there are none.
        return "'" + node.id + "'" + explain_parameters((IAST) node.value, "actual");
    }

    private String explain_concatenation(IAST node) {
        return "the result of concatenation between " + explain_expression(node.left) + " and " + explain_expression(node.next);
    }

    private String explain_while(IAST node) {
        return "while " + explain_expression((IAST) node.value) + " the program " + arrListToString(traverse(node.left)) + " and then repeats this as long as the original condition holds.";
    }
    
    private String explain_if(IAST node) {
        return "checks if " + explain_expression((IAST) node.value) + " and if it is the program " + arrListToString(traverse(node.left));
    }
    
    private String explain_function(IAST node) {
        
        // The chain after the parameter head in value is passed on, and explain_parameters skips
        // one more ARGUMENTS or PARAMETERS node if it leads. The function body is held in left.
        return "defines a new function called '" + node.id + "'" + explain_parameters(((IAST) node.value).next, "formal") + " that when called it: " + arrListToString(traverse(node.left)) + ". ";
    }
    
    private String explain_module(IAST node) {
        // Unlike functions and loops, a module keeps its body in value rather than left.
        return "defines a new module called '" + node.id + "' which contains the following: " + arrListToString(traverse((IAST) node.value)) + ". ";
    }
}
