/*
 * Runs one function of the interpreted language: it holds the function's parameters, local
 * variables, nested functions and parsed body, walks the body's node chain, and checks any
 * returned value against the allowed return types. Variable reads and writes go through a scope
 * chain: local variables, then parameters, then the parent property wrapper, then the runtime's
 * globals. run pushes the function on the runtime call stack, traverses the body and pops it
 * again, turning most Java exceptions into printed errors and a null result. traverse uses
 * mustReturn and breakBubbles as shared control flags. A goto either jumps inside the current
 * chain or throws GotoSignal up to the traverse whose chain holds the label.
 */
package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.PluginSecurityException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPERecord;
import solnotra.zpe.types.ZPEString;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a function.
 */
public class ZPEFunction extends ZPEEntity implements ZPEPropertyWrapper, Serializable {

  private static final long serialVersionUID = -850016119239300066L;

  /**
   * Enclosing scope that getVariable, setProperty, removeProperty and getFunction fall back to
   * when a name is not local; when it is null, lookups go to the runtime globals instead.
   */
  ZPEPropertyWrapper parent = null;

  /**
   * The scope of the function
   */
  int scope = 0;

  /**
   * The name of the function.
   */
  String name;

  /**
   * The map of variables stored inside the function.
   */
  BinarySearchTree<String, ZPEVariable> variableMap = new BinarySearchTree<>();
  /**
   * Parameter variables kept apart from variableMap, so getVariable finds a local of the same name
   * before a parameter.
   */
  BinarySearchTree<String, ZPEVariable> parameterMap = new BinarySearchTree<>();
  /**
   * Records ids in the order addParameter first received them, with no duplicates.
   */
  ArrayList<String> parameterNames = new ArrayList<>();

  /**
   * Nested functions, which getFunction searches before it walks up the parent chain.
   */
  BinarySearchTree<String, ZPEFunction> functionMap = new BinarySearchTree<>();

  Object documentation = null;

  /**
   * The actual code for the function.
   */
  IAST code;

  /**
   * The value most recently returned by the function.
   */
  ZPEType lastReturn = null;

  /**
   * Marks that the function must return data.
   */
  boolean mustReturn = false;

  /**
   * Marks that there are levels to break out of.
   */
  int breakBubbles = 0;

  /**
   * Indicates that the function is able to accept any number of parameters.
   */
  boolean acceptInfiniteParams = false;

  /**
   * When true, run traverses the whole code node; otherwise it runs only code.left.
   */
  boolean isAnAnonymousFunction;

  /**
   * Return type codes that are accepted; lastReturn must pass checkType for at least one of them,
   * and the default single MIXED entry applies no constraint beyond what checkType does for MIXED.
   */
  byte[] returnTypes = new byte[]{YASSByteCodes.MIXED};

  @Override
  public ZPEPropertyWrapper getParent() {
    return parent;
  }

  @Override
  public ZPERuntimeEnvironment getRuntime() {
    return ownerRuntime;
  }

  void setParent(ZPEPropertyWrapper newParent) {
    parent = newParent;
  }

  public ArrayList<String> getParameterNames() {
    return parameterNames;
  }

  void addParameter(String id) throws ZPERuntimeException {
    addParameter(id, YASSByteCodes.MIXED);
  }

  /**
   * A repeated id is ignored, so the first declared type stays; the new variable starts with a
   * null value, private access and this function as its owner.
   */
  public void addParameter(String id, byte type) throws ZPERuntimeException {
    if (!parameterMap.containsKey(id)) {
      ZPEVariable variable = createGeneralVariable(id, null, YASSByteCodes.PRIVATE, this, type);
      parameterMap.put(id, variable);
      parameterNames.add(id);
    }
  }

  /**
   * A ClassCastException from setValue, raised when the value does not fit the parameter's type,
   * is printed and not passed to the caller.
   */
  public void setParameter(String id, ZPEType value) throws ZPERuntimeException {
    try {
      parameterMap.get(id).setValue(value);
    } catch (ClassCastException e) {
      if (name.isEmpty()) {
        ZPECore.printError("Incorrect type passed for parameter `" + id + "` in anonymous function");
      } else {
        ZPECore.printError("Incorrect type passed for parameter `" + id + "` in function `" + name + "`");
      }
    }
  }

  /**
   * Built from parameterMap's key set rather than parameterNames, so the order follows the tree's
   * keys and not the declaration order.
   */
  ZPEList getParameterIds() {
    ZPEList output = new ZPEList();
    output.addAll(parameterMap.keySet());
    return output;
  }

  @Override
  public String toString() {
    if (name.isEmpty()) {
      return "FUNCTION: {Anonymous}";
    } else {
      return "FUNCTION: {" + name + "}";
    }
  }

  ZPEFunction(ZPERuntimeEnvironment runtime, String functionName, IAST body, boolean anonymous) {
    this.name = functionName;
    this.code = body;
    isAnAnonymousFunction = anonymous;
    ownerRuntime = runtime;
  }

  @Override
  public boolean hasVariable(String id) {
    return variableMap.containsKey(id);
  }

  /**
   * Only local variables are removed here directly; otherwise the parent removes the key if it
   * holds it. Globals are checked only when there is no parent at all.
   */
  @Override
  public void removeProperty(String key) {
    if (variableMap.containsKey(key)) {
      // The variable is destroyed before the map loses its reference to it.
      variableMap.get(key).destroy();
      variableMap.put(key, null);
      variableMap.remove(key);
      variableMap.keySet().remove(key);
    } else if (parent != null) {
      if (parent.hasVariable(key)) {
        parent.removeProperty(key);
      }
    } else {
      if (getRuntime().globalVariableExists(key)) {
        getRuntime().removeGlobalVariable(key);
      }
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public void setProperty(String key, ZPEType value) throws ZPERuntimeException {
    setProperty(key, value, YASSByteCodes.MIXED);
  }

  /**
   * Resolution order: an existing local is updated in place. A name still held as a parameter
   * moves out of parameterMap into variableMap as an untyped MIXED variable, so from then on the
   * parameter's declared type is no longer checked. Next comes a parent that has the name, then an
   * existing global. Failing all of these, a new local is created with the given type.
   */
  @Override
  public void setProperty(String key, ZPEType value, byte type) throws ZPERuntimeException {
    try {
      // Watch output fires only when both monitor settings are set; keys carry a leading dollar
      // sign, so monitorVar "count" matches key "$count".
      if (ownerRuntime.monitorFunction != null && ownerRuntime.monitorVar != null) {
        if (name.equals(ownerRuntime.monitorFunction) && key.equals("$" + ownerRuntime.monitorVar)) {
          System.out.println(
              ZPEHelperFunctions.setConsoleEffectToMagenta(
                  "<Watched variable `$" + ownerRuntime.monitorVar + "` in function `" + ownerRuntime.monitorFunction
                      + "` has changed to " + value + ">"));
        }
      }
      if (variableMap.containsKey(key)) {
        getRawVariable(key).setValue(value);
      } else if (parameterMap.containsKey(key)) {
        parameterMap.remove(key);
        pushProperty(key, createGeneralVariable(key, value, 0, this, YASSByteCodes.MIXED));
      } else {
        // For a parent that is a ZPEFunction, hasVariable looks only at its locals, so a parameter
        // of the parent that was never reassigned is not updated here.
        if (parent != null && parent.hasVariable(key)) {
          ZPEVariable var = getParent().getRawVariable(key);
          var.setValue((value));
        } else {
          if (getRuntime().globalVariableExists(key)) {
            getRuntime().addGlobalVariable(key, value, 0, type);
          } else {
            pushProperty(key, createGeneralVariable(key, value, 0, this, type));
          }
        }
      }
    } catch (ClassCastException e) {
      if (name.isEmpty()) {
        ZPECore.printError("Incorrect type assigned to variable `" + key + "` in anonymous function");
      } else {
        ZPECore.printError("Incorrect type assigned to variable `" + key + "` in function `" + name + "`");
      }
    }
  }

  /**
   * Looks only at locals: it returns null for a name that exists only as a parameter, in the
   * parent or as a global.
   */
  @Override
  public ZPEVariable getRawVariable(String key) {
    if (hasVariable(key)) {
      return variableMap.get(key);
    }
    return null;
  }

  void pushProperty(String key, ZPEVariable variable) {
    variableMap.put(key, variable);
  }

  /**
   * Lookup order: locals, parameters, then the parent. Once there is a parent, the result comes
   * from the parent's own lookup and globals are not consulted here; UNDEFINED means nothing
   * matched.
   */
  @Override
  public ZPEType getVariable(String key) {
    if (variableMap.containsKey(key)) {
      return variableMap.get(key).getValue();
    }
    if (parameterMap.containsKey(key)) {
      return parameterMap.get(key).getValue();
    }
    if (parent != null) {
      return parent.getVariable(key);
    }
    if (getRuntime().globalVariableExists(key)) {
      return getRuntime().getGlobalVariable(key);
    }

    return ZPECore.UNDEFINED;
  }

  private boolean isValidReturnType() {
    for (byte returnType : returnTypes) {
      if (ZPEHelperFunctions.checkType(lastReturn, returnType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Runs most of the heavy lifting inside this function.
   *
   * @return Any return object from the traverse command.
   */
  public ZPEType run() throws ExitHalt, ZPERuntimeException, BreakPointHalt {
    // The flags are reset so that a return from an earlier run does not stop this one straight
    // away.
    try {
      mustReturn = false;
      lastReturn = null;

      //Add to the call stack
      getRuntime().pushToCallStack(this);

      if (isAnAnonymousFunction) {
        traverse(code);
      } else {
        if (code.left != null) {
          traverse(code.left);
        }
      }

      // The frame is popped before the return type check, so an UnacceptableTypeException leaves
      // with the frame already removed.
      getRuntime().removeFromCallStack();

      // A null lastReturn, meaning no return statement ran, skips the type check.
      if (lastReturn != null) {
        if (!isValidReturnType()) {
          YASSByteCodes byteCodes = new YASSByteCodes();
          throw new UnacceptableTypeException("Runtime exception occurred in '" + name
              + "' => \"Incorrect data type " + byteCodes.symbolToString(
              ZPEHelperFunctions.getDataType(lastReturn)) + " returned.\"");
        }
      }
      return lastReturn;
    } catch (ClassCastException e) {
      String msg = "Casting error";
      ZPECore.log(e.getMessage());
      // Messages that mention Java internals are replaced with the plain "Casting error" text.
      if (!e.getMessage().contains("java")) {
        msg = "Casting error: " + e.getMessage();
      }
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPECore.printError("Java stack trace as follows:");
        e.printStackTrace();
      }
      ZPECore.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");
      getRuntime().removeFromCallStack();
      return null;
    } catch (IndexOutOfBoundsException e) {
      String msg = "Index out of range";
      if (e.getMessage() != null && !e.getMessage().contains("java")) {
        msg = "Index out of range: " + e.getMessage();
      }
      ZPECore.log(e.getMessage());
      ZPECore.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPECore.printError("Java stack trace as follows:");
        e.printStackTrace();
      }
      getRuntime().removeFromCallStack();
      return null;
    } catch (ExitHalt | BreakPointHalt | ZPERuntimeException e) {
      throw e;
    } catch (StackOverflowError e) {
      String msg = "Stack overflow";
      ZPECore.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPECore.printError("Java stack trace as follows:");
        e.printStackTrace();
      }
      throw e;
    } catch (PluginSecurityException e) {
      ZPECore.printError(
          e.plugin + " attempted to use the " + e.className + " class which violates ZPE Sandbox Security.");
      getRuntime().removeFromCallStack();
      return null;
    } catch (Exception e) {
      String msg = "Error has been logged if logging is enabled.";
      ZPECore.log(e.getMessage());
      ZPECore.printError("Runtime exception occurred in \"" + name + "\" => \"" + e.getMessage() + "\"");
      printZPEStack();
      if (ZPEInstance.ERROR_LEVEL >= 3) {
        ZPECore.printError("Java stack trace as follows:");
        e.printStackTrace();
      }
      getRuntime().removeFromCallStack();
      return null;
    }
  }

  /**
   * template.value is the head of a linked chain: STRING parts are appended as literal text and
   * every other part is evaluated in this function's scope. For example, a literal "Hi " followed
   * by $name holding "Bob" yields the ZPEString "Hi Bob".
   */
  ZPEType evaluateTemplate(IAST template) throws ExitHalt, BreakPointHalt, ZPEException {
    IAST current = (IAST) template.value;
    StringBuilder output = new StringBuilder();
    while (current != null) {
      // Literal parts are appended as they are, other parts are evaluated
      if (current.type == YASSTemplateCompiler.TemplateByteCodes.STRING) {
        output.append(current.value.toString());
      } else {
        output.append(getRuntime().evaluateExpression((IAST) current.value, this));
      }
      current = current.next;
    }
    return new ZPEString(output.toString());
  }

  /**
   * Evaluates the right-hand side from node.value: a String becomes a ZPEString, and an IAST is
   * either evaluated or, for templates, built into a string. A ZPECoreType result is copied unless
   * the expression is a REFERENCE, which gives value semantics. The shape of the target
   * node.middle then selects typed, indexed, record-field, accessor, multi-return or plain
   * assignment.
   */
  void assignVariable(IAST node)
      throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

    ZPEType value = null;

    IAST var = node.middle;

    if (node.value instanceof String) {
      value = new ZPEString((String) node.value);
    } else if (node.value instanceof IAST) {
      IAST innerNode = (IAST) node.value;
      if (innerNode.type == YASSByteCodes.EXPRESSION && innerNode.value instanceof IAST) {
        if (((IAST) innerNode.value).type == YASSByteCodes.VARIABLE) {
          //Must copy the value as likely to be pass by value
          value = getRuntime().evaluateExpression(innerNode, this);
          if (value instanceof ZPECoreType && ((IAST) innerNode.value).type != YASSByteCodes.REFERENCE) {
            value = ((ZPECoreType) value).copyOfMe();
          }
        } else if (innerNode.value instanceof IAST && ((IAST) innerNode.value).type == YASSByteCodes.TEMPLATE) {
          value = evaluateTemplate((IAST) innerNode.value);
        } else {
          value = getRuntime().evaluateExpression(innerNode, this);
          if (value instanceof ZPECoreType && innerNode.value != null && ((IAST) innerNode.value).type
              != YASSByteCodes.REFERENCE) {
            value = ((ZPECoreType) value).copyOfMe();
          }
        }
      } else {
        if (innerNode.value instanceof IAST && ((IAST) innerNode.value).type == YASSByteCodes.TEMPLATE) {
          value = evaluateTemplate((IAST) innerNode.value);
        } else {
          value = getRuntime().evaluateExpression(innerNode, this);
          if (value instanceof ZPECoreType && innerNode.value != null && ((IAST) innerNode.value).type
              != YASSByteCodes.REFERENCE) {
            value = ((ZPECoreType) value).copyOfMe();
          }
        }
      }
    }

    // With a type annotation the value is stored under var.id at once, whatever shape the target
    // has.
    if (node.left != null) {
      // An explicit type was given for the assignment
      if (node.left.type == YASSByteCodes.TYPE_ANNOTATION) {
        setProperty(var.id, value, (byte) node.left.value);
        return;
      }
    }

    // The container node is retyped to REFERENCE so that evaluating it yields the container rather
    // than a copy; this changes the tree for later runs too. For $a[2] = 5, setIndex returns the
    // updated container, which is stored back under var.id.
    if (var.type == YASSByteCodes.INDEX) {
      if (var.left.type == YASSByteCodes.VARIABLE) {
        var.left.type = YASSByteCodes.REFERENCE;
      }
      ZPEType current = getRuntime().evaluateExpression(var.left, this);
      ZPEType index = getRuntime().evaluateExpression((IAST) var.value, this);

      ZPEType output = ZPERuntimeEnvironment.setIndex(current, index, value);

      setProperty(var.id, output);

    } else if (var.type == YASSByteCodes.RECORD_FIELD) {
      // If the named variable is not a ZPERecord, the assignment has no effect.
      ZPEType current = getVariable(var.id);

      if (current instanceof ZPERecord) {
        ZPERecord record = (ZPERecord) current;
        record.setField(var.left.id, value);
      }
    } else if (var.type == YASSByteCodes.ACCESSOR) {
      Object current;
      // THIS targets the enclosing object; any other target is evaluated as an expression. Either
      // way, setInnerValue's result is stored back under var.middle.id.
      if (var.middle.type == YASSByteCodes.THIS) {
        current = getParentObject();
      } else {
        current = getRuntime().evaluateExpression(var.middle, this);
      }

      if (current instanceof ZPEObject) {
        ZPEObject obj = (ZPEObject) current;
        IAST access = (IAST) var.value;
        obj = obj.setInnerValue(access, value, this);
        setProperty(var.middle.id, obj);
      } else {
        throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
      }

    } else if (value instanceof ZPEMultipleReturnArray) {
      //Only the first of multiple returned values is assigned
      value = ((ZPEMultipleReturnArray) value).elements.get(0);
      setProperty(var.id, value, YASSByteCodes.MIXED);
    } else {
      setProperty(var.id, value, YASSByteCodes.MIXED);
    }
  }

  /**
   * Prints the method names of the current Java thread's stack.
   */
  void printStack() {
    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
      ZPECore.print(element.getMethodName());
    }
  }

  void printZPEStack() {
    // The frames are printed from the most recent one, and the runtime call stack is left as it is.
    if (!getRuntime().callStack.get().empty()) {
      System.err.println("Call stack {" + hashCode() + "} as follows:");
    }
    for (int i = getRuntime().callStack.get().size() - 1; i >= 0; i--) {
      System.err.println(getRuntime().callStack.get().get(i).toString());
    }
  }

  /**
   * Actually processes commands inside the function.
   *
   * @param code The code token to process.
   * @return Any object created if the code to be run returns an object.
   */
  ZPEType traverse(IAST code) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    // Walks the statement chain through next; last holds the result of the most recent statement,
    // and a return statement ends the walk early.
    IAST current = code;
    ZPEType last = null;
    while (current != null) {
      boolean nextJump = true;
      // Return statement
      if (current.type == YASSByteCodes.RETURN && !mustReturn) {
        // Several return expressions chained through next produce a ZPEMultipleReturnArray; for
        // example, return 1, 2 gives two elements, while a single expression is returned as it is.
        if (current.left.next != null) {
          ZPEMultipleReturnArray arr = new ZPEMultipleReturnArray();
          IAST currentReturn = current.left;
          while (currentReturn != null) {
            arr.elements.add(getRuntime().LAME.evaluateExpressions(currentReturn));
            currentReturn = currentReturn.next;
          }
          lastReturn = arr;
          mustReturn = true;
          return arr;
        }
        ZPEType value = getRuntime().LAME.evaluateExpressions(current.left);
        lastReturn = value;
        mustReturn = true;
        return value;
      } else if (current.type == YASSByteCodes.GOTO) {

        if (!ownerRuntime.labels.containsKey(current.id)) {
          throw new ZPERuntimeException("Label reference " + current.id + " in goto does not exist");
        }
        // Any pending break count is cleared so it does not carry over to the jump target.
        mustBreak();
        // The target may lie outside this chain; in that case the next pass meets it as a LABEL
        // that is not in the chain and throws GotoSignal.
        current = ownerRuntime.labels.get(current.id);
        nextJump = false;

      } else if (current.type == YASSByteCodes.LABEL && !inChain(code, current)) {
        // A goto reached a label outside the chain this call runs (e.g. from inside an if body):
        // the enclosing traverse that runs the label's chain goes on from it.
        throw new GotoSignal(current);
      } else {
        try {
          // A GotoSignal from a nested statement continues here only if the label is in this
          // call's chain; otherwise it is passed outward to an enclosing traverse.
          last = ZPERuntimeEnvironment.constructTraverse(current, this, getRuntime());
        } catch (GotoSignal jump) {
          if (!inChain(code, jump.label)) {
            throw jump;
          }
          current = jump.label;
          nextJump = false;
        }
      }
      if (nextJump) {
        current = current.next;
      }

      // The runtime hook runs after every step, including jumps.
      if (ownerRuntime.traverseAction != null) {
        ownerRuntime.traverseAction.run();
      }
    }
    return last;
  }

  /**
   * Compares node identity while walking next from start, so the cost is linear in the length of
   * the chain.
   */
  private static boolean inChain(IAST start, IAST node) {
    for (IAST c = start; c != null; c = c.next) {
      if (c == node) {
        return true;
      }
    }
    return false;
  }

  /**
   * Raised when a goto reaches a label outside the chain being traversed; the traverse whose chain
   * holds the label catches it and continues at the label.
   */
  static final class GotoSignal extends ZPERuntimeException {
    /**
     * Transient, so the label node is left out when the exception is serialized.
     */
    final transient IAST label;

    GotoSignal(IAST label) {
      super("Label " + label.id + " cannot be reached from here.");
      this.label = label;
    }
  }

  /**
   * Consumes any pending break levels: with breakBubbles at 2 it returns true and resets the count
   * to 0; at 0 it returns false.
   */
  boolean mustBreak() {
    if (breakBubbles > 0) {
      breakBubbles = 0;
      return true;
    }
    return false;
  }

  /**
   * An id with "~" is qualified by module: "m~f" looks up module m and then its function f.
   * Otherwise the local functionMap is searched, then the parent chain by the parent's type; a
   * parent of any other type yields null.
   */
  public ZPEFunction getFunction(String id) {
    if (id.contains("~")) {
      String[] parts = id.split("~");

      ZPEModule module = ownerRuntime.modules.get(parts[0]);

      return module.getFunction(parts[1]);
    } else {
      if (functionMap.containsKey(id)) {
        return functionMap.get(id);
      } else if (parent != null) {
        if (parent instanceof ZPEFunction) {
          ZPEFunction parentFunction = (ZPEFunction) parent;
          return parentFunction.getFunction(id);
        } else if (parent instanceof ZPEStructure) {
          ZPEStructure parentStructure = (ZPEStructure) parent;
          return parentStructure.getFunction(id);
        } else if (parent instanceof ZPEObject) {
          ZPEObject parentObject = (ZPEObject) parent;
          return parentObject.getFunction(id);
        } else if (parent instanceof ZPEModule) {
          ZPEModule parentModule = (ZPEModule) parent;
          return parentModule.getFunction(id);
        }
      }
    }
    return null;
  }

  /**
   * Anonymity is decided here by an empty name, not by isAnAnonymousFunction. The returnTypes
   * array and parameterNames list are shared with the copy, and each parameter variable is rebuilt
   * with its current value and assigned type. Locals, nested functions and documentation start
   * empty in the copy.
   */
  public ZPEFunction getInstanceOfMe() throws ZPERuntimeException {
    ZPEFunction functionCopy = new ZPEFunction(getRuntime(), name, code, name.isEmpty());
    functionCopy.returnTypes = returnTypes;
    functionCopy.parent = parent;
    functionCopy.parameterNames = parameterNames;
    for (String parameterName : parameterMap.keySet()) {
      ZPEVariable variable = parameterMap.get(parameterName);
      ZPEType value = variable.getValue();
      functionCopy.parameterMap.put(parameterName,
          ZPEHelperFunctions.createTypedVariable(parameterName, value, 0, functionCopy, variable.getAssignedType()));
    }
    functionCopy.acceptInfiniteParams = acceptInfiniteParams;
    return functionCopy;
  }

  @Override
  public ZPEType copyOfMe() {
    return getInstanceOfMe();
  }
}
