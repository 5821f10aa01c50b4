package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * A class which represents an object in ZPE. An object has named properties and given permissions.
 */
public class ZPEObject extends ZPEEntity implements Iterable<String>, ZPEPropertyWrapper, Serializable {
  private static final long serialVersionUID = -6866976117394947674L;
  protected BinarySearchTree<String, ZPEVariable> properties = new BinarySearchTree<>();

  ZPEPropertyWrapper parent;
  byte scope = 0;
  int type = 0;

  private ZPEType returnValue = null;

  private String id;
  boolean anonymous = false;


  /**
   * The class constructor.
   *
   * @param runtime The ZPERuntimeEnvironment within which this object exists
   * @param parent  The parent of the object. There may not necessarily be one.
   * @param name    The name of the object
   */
  public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
    this.ownerRuntime = runtime;
    this.id = name;
    this.parent = parent;
  }

  /**
   * The class copy constructor
   *
   * @param o the object to create a copy of
   */
  public ZPEObject(ZPEObject o) {
    this.ownerRuntime = o.ownerRuntime;
    this.id = o.id;
    this.parent = o.parent;
    this.scope = o.scope;
    this.type = o.type;
    this.returnValue = o.returnValue;
    // The ZPEVariable instances are shared, not duplicated, so setValue on a property of either
    // object is seen by both. The anonymous flag is not copied and stays false.
    for (String prop : o.properties.keySet()) {
      this.properties.put(prop, o.properties.get(prop));
    }
  }

  protected void copyData(ZPEObject o) {
    o.ownerRuntime = this.ownerRuntime;
    o.id = this.id;
    o.parent = this.parent;
    o.scope = this.scope;
    o.type = this.type;
    // Like the copy constructor, this shares the ZPEVariable instances. It does not carry over
    // returnValue or the anonymous flag.
    for (String prop : this.properties.keySet()) {
      o.properties.put(prop, this.properties.get(prop));
    }
  }


  @Override
  public ZPEType copyOfMe() {
    // Returns this same instance rather than a copy, so anything that "copies" an object through
    // this call still shares its properties and state with the original.
    return this;
  }

  /**
   * Whether this object is equal to a given ZPEObject.
   *
   * @param obj The object to compare
   * @return A boolean which represents the result
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ZPEObject)) {
      return false;
    }

    ZPEObject comparison = (ZPEObject) obj;

    // Only an object with a _compare property can ever be equal to anything; without one this
    // returns false even when obj is this same instance.
    if (properties.containsKey("_compare")) {
      Object o = getVariable("_compare");
      if (o instanceof ZPEObjectNativeMethod) {
        BinarySearchTree<String, ZPEType> parameters = new BinarySearchTree<>();
        // Every declared parameter of the native comparer receives the other object, whatever its
        // name.
        for (String s : ((ZPEObjectNativeMethod) o).getParameterNames()) {
          parameters.put(s, comparison);
        }
        try {
          return ZPEHelperFunctions.ToBoolean(((ZPEObjectNativeMethod) o).MainMethod(parameters, this));
        } catch (ZPERuntimeException e) {
          throw new RuntimeException(e);
        } catch (ExitHalt halt) {
          return false;
        }
      } else if (o instanceof ZPEFunction) {

        ZPEFunction f = (ZPEFunction) o;

        // A failure to declare a parameter aborts the comparison, but a failure to assign one is
        // only logged, and the function still runs.
        for (String s : f.parameterNames) {
          try {
            f.addParameter(s);
          } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
          }
          try {
            f.setParameter(s, comparison);
          } catch (ZPERuntimeException e) {
            ZPECore.log(e.getMessage());
          }
        }
        try {
          return ZPEHelperFunctions.ToBoolean(f.run());
        } catch (ExitHalt | BreakPointHalt e) {
          return false;
        } catch (ZPERuntimeException e) {
          throw new RuntimeException(e);
        }
      }
    }

    return false;
  }

  /**
   * Gets the value of a given property. Note: the property is different to a variable in that a property has permissions associated with it, whereas a variable does not.
   *
   * @param propertyName The identifier of the property to retrieve
   * @return The object at the given property
   */
  public ZPEType getProperty(String propertyName) {
    if (properties.containsKey(propertyName)) {
      ZPEVariable prop = properties.get(propertyName);
      // Only public properties (scope 2) are readable here unless the object is anonymous. Missing
      // or hidden names both give null.
      if (prop.scope == YASSByteCodes.PUBLIC || anonymous) {
        return prop.getValue();
      }
    }
    return null;
  }

  /**
   * The string representation of this object.
   *
   * @return The string representation of this object.
   */
  @Override
  public String toString() {

    // A user-supplied _output function or native method replaces the default text. Any other value
    // stored under _output is ignored and the default listing is used.
    if (properties.containsKey("_output") && (properties.get("_output").getValue() instanceof ZPEFunction || properties.get("_output").getValue() instanceof ZPEObjectNativeMethod)) {
      if (properties.get("_output").getValue() instanceof ZPEObjectNativeMethod) {
        ZPEObjectNativeMethod output = (ZPEObjectNativeMethod) properties.get("_output").getValue();
        try {
          // The native method leaves its result in returnValue, which is read straight after. An
          // exit inside it yields an empty string.
          runNativeMethod(output, new IAST());
          return returnValue.toString();
        } catch (ExitHalt e) {
          return "";
        } catch (BreakPointHalt | ZPEException e) {
          throw new RuntimeException(e);
        }
      } else {
        ZPEFunction output = (ZPEFunction) properties.get("_output").getValue();

        // Rebinding the parent lets the _output function resolve this object's properties while it
        // runs.
        output.parent = this;
        try {
          return output.run().toString();
        } catch (ExitHalt | BreakPointHalt e) {
          return "";
        } catch (ZPERuntimeException e) {
          throw new RuntimeException(e);
        }
      }

    } else {
      StringBuilder values = new StringBuilder();
      for (Map.Entry<String, ZPEVariable> f : properties.entrySet()) {
        // Null variables are skipped, and non-public names are listed only for anonymous objects.
        // Example: public x and y on object "point" give "point => {x, y}".
        if (f.getValue() != null && (f.getValue().scope == YASSByteCodes.PUBLIC || anonymous)) {
          if (!values.toString().isEmpty()) {
            values.append(", ");
          }
          values.append(f.getKey());
        }
      }
      return id + " => {" + values + "}";
    }
  }

  /**
   * Creates a 'nice' or beautified representation of this object.
   *
   * @return The beautified representation of this object.
   */
  public String printBeautified() {
    int pos = 0;
    StringBuilder values = new StringBuilder();
    for (Map.Entry<String, ZPEVariable> f : properties.entrySet()) {
      if (f.getValue().scope == YASSByteCodes.PUBLIC) {
        values.append("  [").append(f.getKey()).append("]");
        // The check compares against the count of all properties, not just the public ones
        // printed, so a line break is left out only when the very last property is public.
        if (pos + 1 != properties.keySet().size()) {
          values.append(System.lineSeparator());
        }
      }
      pos++;
    }

    return id + System.lineSeparator() + "(" + System.lineSeparator() + values + System.lineSeparator() + ")";
  }

  @Override
  protected ZPERuntimeEnvironment getRuntime() {
    return this.ownerRuntime;
  }

  /**
   * Sets the current runtime environment to the given one.
   *
   * @param runtime The environment to set
   */
  void setRuntime(ZPERuntimeEnvironment runtime) {
    this.ownerRuntime = runtime;
  }

  /**
   * Gets the identifier of the object
   *
   * @return The identifier of the object
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the identifier of the object
   *
   * @param id The new identifier of the object
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Removes the property with the given name. If this object does not have it, the parent or the global variables are tried instead.
   *
   * @param propertyName The name of the property to remove
   */
  @Override
  public void removeProperty(String propertyName) {
    // The variable is destroyed before it is unlinked from the tree, so other holders of the same
    // ZPEVariable see the destroyed state.
    if (properties.containsKey(propertyName)) {
      properties.get(propertyName).destroy();
      properties.put(propertyName, null);
      properties.remove(propertyName);
      properties.keySet().remove(propertyName);
    } else {
      // Names not held here are removed from the parent, but only when the parent reports having
      // them. Globals are tried only by an object with no parent.
      if (parent != null) {
        if (parent.hasVariable(propertyName)) {
          parent.removeProperty(propertyName);
        }
      } else if (ownerRuntime.globalVariableExists(propertyName)) {
        ownerRuntime.removeGlobalVariable(propertyName);
      }

    }
  }

  void pushProperty(String name, ZPEVariable variable) throws ZPERuntimeException {
    // A named object (non-empty id) that is not anonymous only accepts properties it already has.
    // New names are dropped silently. An empty id or the anonymous flag lets new names be added.
    if (!id.isEmpty() && !properties.containsKey(name) && !anonymous) {
      return;
    }

    properties.put(name, variable);
  }

  /**
   * Retrieves an array of the public properties in the object.
   *
   * @return A list of public properties in the object
   */
  public String[] getProperties() {
    ArrayList<String> props = getPublicProperties();

    String[] o = new String[props.size()];
    for (int i = 0; i < props.size(); i++) {
      o[i] = props.get(i);
    }

    return o;
  }

  /**
   * Whether the object contains any properties.
   *
   * @return A boolean representing whether the object contains any properties
   */
  public boolean isEmpty() {
    return properties.isEmpty();
  }

  /**
   * Sets the property with the given name to the given value. If the property doesn't exist, then it is created.
   *
   * @param name  The name of the property to set/create.
   * @param value The value to set the property to.
   * @throws ZPERuntimeException If there is a problem setting the property
   */
  @Override
  public void setProperty(String name, ZPEType value) throws ZPERuntimeException {
    // This overload creates new properties with scope 0, and the pushProperty guard still applies.
    if (!id.isEmpty() && !properties.containsKey(name) && !anonymous) {
      return;
    }

    if (!name.isEmpty()) {
      int scope = 0;

      // hasVariable looks only at this object's own properties, not the parent chain.
      if (hasVariable(name)) {
        properties.get(name).setValue(value);
      } else {
        pushProperty(name, createGeneralVariable(name, value, scope, this, YASSByteCodes.MIXED));
      }
    }
  }

  /**
   * Sets the property with the given name to the given value. If the property doesn't exist, then it is created. Also includes a type declaration of the variable. For more information see the documentation on strict typing.
   *
   * @param name  The name of the property to set/create.
   * @param value The value to set the property to.
   * @param type  The type to declare the variableValue as.
   * @throws ZPERuntimeException If there is a problem setting the property
   */
  @Override
  public void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException {

    // Unlike the other overloads this guard ignores the anonymous flag, so a named anonymous
    // object cannot gain new names through it. New properties take this object's own scope field
    // as their scope.
    if (!id.isEmpty() && !properties.containsKey(name)) {
      return;
    }

    if (hasVariable(name)) {
      properties.get(name).setValue(value);
    } else {
      pushProperty(name, createGeneralVariable(name, value, scope, this, type));
    }
  }

  /**
   * Sets the property with the given name to the given value. If the property doesn't exist, then it is created. Also includes a scope and a type declaration of the variable. For more information see the documentation on strict typing.
   *
   * @param name  The name of the property to set/create.
   * @param value The value to set the property to.
   * @param scope The scope to declare the variableValue as.
   * @param type  The type to declare the variableValue as.
   * @throws ZPERuntimeException If there is a problem setting the property
   */
  public void setProperty(String name, ZPEType value, byte scope, byte type) throws ZPERuntimeException {
    if (!id.isEmpty() && !properties.containsKey(name) && !anonymous) {
      return;
    }

    // For an existing property the scope is overwritten, and the type argument is ignored; it only
    // applies on creation.
    if (hasVariable(name)) {
      properties.get(name).setValue(value);
      properties.get(name).scope = scope;
    } else {
      pushProperty(name, createGeneralVariable(name, value, scope, this, type));
    }
  }

  /**
   * Gets the (undiluted) variableValue of the given property.
   *
   * @param name The name of the property to fetch
   * @return The variableValue of the property
   */
  @Override
  public ZPEType getVariable(String name) {
    // Lookup order is: own properties, then the parent chain, then globals (only at the root). A
    // name found nowhere yields ZPECore.UNDEFINED rather than null.
    if (properties.containsKey(name)) {
      return properties.get(name).getValue();
    } else {
      if (parent != null) {
        return parent.getVariable(name);
      } else {
        if (ownerRuntime.globalVariableExists(name)) {
          return ownerRuntime.getGlobalVariable(name);
        }
        return ZPECore.UNDEFINED;
      }
    }
  }

  /**
   * Whether the object has the given variableValue or not.
   *
   * @param key The variable to check
   * @return Whether or not the property exists
   */
  @Override
  public boolean hasVariable(String key) {
    return properties.containsKey(key);
  }

  /**
   * Runs the object constructor, if it exists.
   *
   * @param paramsAST The initial arguments to the object
   * @throws ZPEException         If there is an error with the runtime execution
   * @throws ExitHalt             If the exit function has executed
   * @throws BreakPointHalt       If there is a breakpoint
   * @throws InternalException    If a programming error occurs in ZPE.
   */
  void construct(IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    // A _construct property takes precedence over a property named after the object's id. With
    // neither present, construction does nothing.
    if (properties.containsKey("_construct") || properties.containsKey(this.id)) {
      Object var;
      if (properties.containsKey("_construct")) {
        var = properties.get("_construct").getValue();
      } else {
        var = (properties.get(this.id).getValue());
      }

      if (var instanceof ZPEFunction) {
        ZPEFunction constructor = (ZPEFunction) var;

        ZPEType[] parameters = ownerRuntime.generateArguments(paramsAST);

        // Clearing first keeps arguments from an earlier construction from leaking into this one.
        constructor.parameterMap.clear();
        // Fewer arguments than parameters is allowed and leaves the rest unset; more raises
        // ArgumentException (in debugging mode the extra ones are dropped). Example: 3 parameters
        // with 2 arguments binds the first two.
        if (parameters.length > constructor.parameterNames.size()) {
          ExceptionObject.ThrowArgumentError("Generate structure", "" + constructor.parameterNames.size());
          parameters = Arrays.copyOf(parameters, constructor.parameterNames.size());
        }
        for (int i = 0; i < parameters.length; i++) {
          String n = constructor.parameterNames.get(i);
          constructor.addParameter(n);
          constructor.setParameter(n, parameters[i]);
        }

        // The constructor runs with this object as parent, so its assignments land on this
        // object's properties.
        constructor.parent = this;
        constructor.ownerRuntime = ownerRuntime;
        constructor.run();
      } else if (var instanceof ZPEObjectNativeMethod) {
        ZPEObjectNativeMethod constructor = (ZPEObjectNativeMethod) var;

        runNativeMethod(constructor, paramsAST);

      } else {
        throw new IncorrectDataTypeException("function", "object constructor");
      }
    }
  }

  void inherit(String id, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEObject inherit = getStructure(id, caller);
    if (inherit == null) {
      throw new ZPERuntimeException("Structure '" + id + "' not found.");
    }

    for (String var : inherit.properties.keySet()) {
      // Properties already present win over inherited ones, and inherited ZPEVariable instances
      // are shared with the source structure. They are put directly, as pushProperty would drop
      // new names.
      if (!properties.containsKey(var)) {
        properties.put(var, inherit.properties.get(var));
      }
    }
  }

  ZPEBoolean serialise(String file) throws ZPERuntimeException {
    // Writing to disk requires permission level 4 or higher. Below that, false is returned and no
    // file is touched.
    if (ownerRuntime.getPermissionLevel() < 4) {
      return new ZPEBoolean(false);
    }
    try (FileOutputStream fout = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fout)) {
      SerialisableObject s = SerialiseObject(this);

      oos.writeObject(s);
      return new ZPEBoolean(true);
    } catch (Exception e) {
      throw new ZPERuntimeException("Problem serialising object.");
    }
  }

  public ZPEString getDefinition() {
    return new ZPEString(id);
  }

  /**
   * Serializes this object into a SerializableObject, which can easily be written to disk.
   *
   * @param obj The object to serialise
   * @return The serialised object
   */
  private SerialisableObject SerialiseObject(ZPEObject obj) throws ZPERuntimeException {
    SerialisableObject s = new SerialisableObject();
    s.name = obj.id;
    for (String v : obj.properties.keySet()) {
      ZPEVariable var = obj.properties.get(v);

      // Each variable is stored with its value converted by getValue and with no owner attached.
      s.pushVariable(v, new ZPEVariable(v, serialisableValue(var.getValue()), null));
    }
    return s;
  }

  private ZPEType serialisableValue(ZPEType value) throws ZPERuntimeException {
    ZPEType output = null;
    if (value instanceof ZPEFunction) {
      IAST ast = new IAST();
      ast.left = ((ZPEFunction) value).code;
      ast.type = YASSByteCodes.FUNCTION;
      ast.id = ((ZPEFunction) value).name;
      return ast;
    }

    // A function is stored as that tree: its name and its code, which for a named function is its
    // own definition node. Objects become SerialisableObjects, and lists and maps are rebuilt with
    // nested containers converted recursively (map keys as well as values). Every other value is
    // stored as it is.
    if (value instanceof ZPEObject) {
      output = SerialiseObject((ZPEObject) value);
    } else if (value instanceof ZPEList) {
      ZPEList l = (ZPEList) value;
      ZPEList out = new ZPEList();
      for (ZPEType o : l.items()) {
        if (o instanceof ZPEFunction || o instanceof ZPEObject || o instanceof ZPEList || o instanceof ZPEMap) {
          out.add(serialisableValue(o));
        } else {
          out.add(o);
        }
      }
      output = out;
    } else if (value instanceof ZPEMap) {
      ZPEMap l = (ZPEMap) value;
      ZPEMap out = new ZPEMap();
      for (ZPEType o : l.keySet()) {
        ZPEType key = o;
        if (o instanceof ZPEFunction || o instanceof ZPEObject || o instanceof ZPEList || o instanceof ZPEMap) {
          key = serialisableValue(key);
        }

        ZPEType v = l.get(o);
        if (v instanceof ZPEFunction || v instanceof ZPEObject || v instanceof ZPEList || v instanceof ZPEMap) {
          v = serialisableValue(v);
        }

        out.put(key, v);
      }
      output = out;
    } else {
      output = value;
    }
    return output;
  }

  /**
   * Sets the given property to a given value. If an expression has already been applied to an object, then sub-properties can also be set. The object can also be an array.
   *
   * @param node   The node of the abstract syntax structure
   * @param v      The value to set the given property to
   * @param caller the executing location of this function; this indicates the scope of the code.
   * @return This object for future use
   * @throws ZPEException         If there is an error with the runtime execution
   * @throws ExitHalt             If the exit function has executed
   * @throws BreakPointHalt       If there is a breakpoint
   * @throws InternalException    If a programming error occurs in ZPE.
   */
  ZPEObject setInnerValue(IAST node, ZPEType v, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    byte type = YASSByteCodes.MIXED;
    if (node.left != null && node.left.type == YASSByteCodes.TYPE_ANNOTATION) {

    }

    // For a chained path, the head must resolve to an object. The remainder is set inside it, and
    // the result is reassigned under the head name.
    if (node.next != null) {

      Object o = getVariable(node.id);
      if (!(o instanceof ZPEObject)) {
        throw new IncorrectDataTypeException("object or structure", "pointer value");
      }

      ZPEObject zo = (ZPEObject) o;
      ZPEObject var = zo.setInnerValue(node.next, v, caller);

      setProperty(node.id, var);
    } else {
      ZPEType output = v;

      String name = node.id;

      // For an indexed target, the container is named by node.left, and only the indexed element
      // is replaced inside the current value.
      if (node.type == YASSByteCodes.INDEX) {
        assert node.left != null;
        name = node.left.id;
        ZPEType current = getVariable(name);

        ZPEType index = ownerRuntime.evaluateExpression((IAST) node.value, this);
        output = ZPERuntimeEnvironment.setIndex(current, index, v);

      } else {
        output = v;
      }

      if (properties.containsKey(name)) {
        int s = properties.get(name).scope;

        boolean set = false;

        // Write rules: public always; protected only when caller and this object are related in
        // either direction; private only when the caller descends from this object. A denied write
        // prints a warning and changes nothing.
        if (s == YASSByteCodes.PUBLIC) {
          set = true;
        } else if (s == 0) {
          if (caller.isDescendantOf(this) || this.isDescendantOf(caller)) {
            set = true;
          } else {
            ZPECore.printWarning("The variable " + name + " is protected and cannot be accessed.");
          }
        } else if (s == YASSByteCodes.PRIVATE && caller.isDescendantOf(this)) {
          set = true;
        } else {
          returnValue = null;
          ZPECore.printWarning("The variable " + name + " is private and cannot be accessed.");
        }

        if (set) {
          setProperty(name, output, properties.get(name).scope, type);
        }
      } else {
        // Unknown names are created as public, subject to the pushProperty guard.
        setProperty(name, output, YASSByteCodes.PUBLIC, type);
      }
    }

    return this;
  }

  /**
   * Fetches the most recent returnValue set by native functions.
   *
   * @return The most recent returnValue of the object
   */
  ZPEType getReturnValue() {
    return this.returnValue;
  }

  /**
   * Gives the variableValue of the given name, depending on whether the executing function has permissions to access it.
   *
   * @param name   The name of the variableValue to get
   * @param caller the executing location of this function; this indicates the scope of the code.
   * @return The (diluted) value of the property
   */
  private Object getVariableCheck(String name, ZPEFunction caller) {
    // Private properties (scope 1) are returned only when the caller's parent is this object.
    // Missing names give null.
    if (properties.get(name) == null) {
      return null;
    }
    if (caller.parent == this || properties.get(name).scope != YASSByteCodes.PRIVATE) {
      return properties.get(name).getValue();
    }
    return null;
  }

  /**
   * Checks whether the calling function may access the given function of this object.
   *
   * @param fun    The function to be accessed
   * @param caller the executing location of this function; this indicates the scope of the code.
   * @return Whether the function can be accessed
   * @throws ZPERuntimeException If there is a problem accessing the function
   */
  private boolean canAccessFunction(ZPEFunction fun, ZPEFunction caller) throws ZPERuntimeException {
    if (fun.scope == YASSByteCodes.PRIVATE) {

      if (caller.parent == this) {
        return true;
      }
      ZPECore.printError("The function " + fun.name + " is private and cannot be accessed.");
      return false;
    } else if (fun.scope == 0 && !(caller.isDescendantOf(this) || this.isDescendantOf(caller))) {
      ZPECore.printError("The function " + fun.name + " is protected and cannot be accessed.");
      return false;
    }

    return true;
  }

  /**
   * Whether there exists an inner value of the object for a given AST node.
   *
   * @param node   The node of the abstract syntax structure
   * @param caller the executing location of this function; this indicates the scope of the code.
   * @return A boolean representing whether something at the end of AST node path exists in this object.
   */
  public boolean hasInnerValue(IAST node, ZPEFunction caller) {
    // A chained path fails as soon as a segment is missing or is not an object.
    if (node.next != null) {
      if (!properties.containsKey(node.id)) {
        return false;
      }
      if (!(properties.get(node.id).getValue() instanceof ZPEObject)) {
        return false;
      }

      return ((ZPEObject) properties.get(node.id).getValue()).hasInnerValue(node.next, caller);
    } else {
      // The last step is resolved through getInnerValue, so it may run methods or print access
      // errors. Only a thrown exception gives false here.
      try {
        if (getInnerValue(node, caller) == null) {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the inner value of the struct at that point and runs any struct or array indices.
   *
   * @param node   The node from the AST
   * @param caller the function object that called the method. This can be determined automatically if you know the call stack but has been provided to speed up processing a tad.
   * @return This object, with the retrieved value stored as its return value
   * @throws ZPEException         Normal ZPE errors
   * @throws ExitHalt             Normal ZPE errors
   * @throws BreakPointHalt       Normal ZPE errors
   * @throws InternalException    Normal ZPE errors
   */
  public ZPEObject getInnerValue(IAST node, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {


    // The result is left in returnValue and this object is returned, so callers read
    // getReturnValue afterwards.
    if (node.type != YASSByteCodes.CALL && node.type != 71) {
      if (node.type == YASSByteCodes.INDEX) {
        ZPEType variable = ownerRuntime.evaluateExpression(node.left, this);
        ZPEType index = ownerRuntime.evaluateExpression((IAST) node.value, this);

        try {
          returnValue = ZPERuntimeEnvironment.getIndex(variable, index);
        } catch (
            UnacceptableTypeException e) {
          ZPECore.printError(e.getMessage());
        }


      } else {
        ZPEVariable z = properties.get(node.id);
        if (z == null) {

          // Reading a name that is not an own property is an error, unlike getVariable, which
          // falls back to parent and globals.
          throw new ZPERuntimeException(node.id + " is not a property of " + id + ".");
        }

        int scope = z.scope;

        boolean giveBack = false;

        // Read rules mirror setInnerValue, except that private access requires the caller's parent
        // to be this object.
        if (scope == YASSByteCodes.PUBLIC) {
          giveBack = true;
        } else if (scope == 0) {
          if (caller.isDescendantOf(this) || this.isDescendantOf(caller)) {
            giveBack = true;
          } else {
            returnValue = null;
            ZPECore.printError("The variable " + node.id + " is protected and cannot be accessed.");
          }
        } else if (scope == YASSByteCodes.PRIVATE && caller.parent == this) {
          giveBack = true;
        } else {
          returnValue = null;
          ZPECore.printError("The variable " + node.id + " is private and cannot be accessed.");
        }

        if (giveBack) {

          ZPEType current = getVariable(node.id);
          if (node.type == YASSByteCodes.INDEX) {
            ZPEType index = ownerRuntime.evaluateExpression((IAST) node.value, this);
            ZPEType output = null;
            try {
              output = ZPERuntimeEnvironment.getIndex(current, index);

            } catch (
                UnacceptableTypeException e) {
              ZPECore.printError(e.getMessage());
            }
            returnValue = output;
          } else {
            returnValue = current;


          }
        }
      }
    } else {
      if (node.type == YASSByteCodes.CALL) {
        // These built-in names are checked before user properties, so a property with the same
        // name is never called through this path.
        if (node.id.equals("inherit")) {
          ZPEType[] params = ownerRuntime.generateArguments((IAST) node.value);
          inherit(params[0].toString(), caller);
          returnValue = ZPECore.UNDEFINED;
          return this;
        }
        if (node.id.equals("serialise")) {
          ZPEType[] params = ownerRuntime.generateArguments((IAST) node.value);
          returnValue = serialise(params[0].toString());
          return this;
        }
        if (node.id.equals("get_definition")) {
          returnValue = getDefinition();
          return this;
        }
        if (node.id.equals("get_properties")) {
          ZPEList l = new ZPEList();
          // All property names are listed, whatever their scope.
          l.addAll(properties.keySet());
          returnValue = l;
          return this;
        }

        if (node.id.equals("has_function")) {

          ZPEType[] params = ownerRuntime.generateArguments((IAST) node.value);
          if (properties.containsKey(params[0].toString())) {
            ZPEVariable v = properties.get(params[0].toString());
            if (v.getValue() instanceof ZPEFunction) {
              ZPEFunction f = (ZPEFunction) v.getValue();
              returnValue = new ZPEBoolean(canAccessFunction(f, caller));
              return this;
            }
          }

          returnValue = new ZPEBoolean(false);
          return this;
        }

      }
      Object v = null;
      if (node.type == 71) {
        v = getVariableCheck(node.left.id, caller);
      } else {
        v = getVariableCheck(node.id, caller);
      }

      if (v instanceof ZPEFunction) {
        ZPEFunction fun = ((ZPEFunction) v);

        // The function is rebound to this object before running, so a function instance shared
        // through copying or inheritance resolves properties on whichever object calls it.
        fun.parent = this;
        boolean accessible = true;

        if (node.type == YASSByteCodes.CALL) {
          accessible = canAccessFunction(fun, caller);
        }

        returnValue = null;
        if (accessible) {
          ZPEType[] params = ownerRuntime.generateArguments((IAST) node.value);

          // Each call runs on a fresh copy, so recursion and repeated calls do not share parameters
          // and locals. Arguments bind positionally; extra arguments are dropped and missing ones
          // leave later parameters unset.
          fun = fun.getInstanceOfMe();
          int i = 0;
          for (String k : fun.parameterNames) {
            if (i >= params.length) {
              break;
            }

            fun.addParameter(k);
            fun.setParameter(k, params[i]);
            i++;
          }

          ZPEType value = fun.run();

          if (node.left != null && node.left.type == YASSByteCodes.INDEX) {

            // The index is evaluated in the current function's scope, not in this object.
            ZPEType index = ownerRuntime.evaluateExpression((IAST) node.left.value, ownerRuntime.getCurrentFunction());

            try {
              value = ZPERuntimeEnvironment.getIndex(value, index);

            } catch (UnacceptableTypeException e) {
              ZPECore.printWarning(e.getMessage());
            }

          }

          returnValue = value;
        }


      } else if (v instanceof ZPEObjectNativeMethod) {

        ZPEObjectNativeMethod fun = (ZPEObjectNativeMethod) v;

        runNativeMethod(fun, (IAST) node.value);
      } else {
        throw new IncorrectDataTypeException("object", "pointer evaluation");
      }
    }

    // For a chained path, the inner object is written back under node.id (unless node.id names a
    // method, which must keep its function), and its result becomes this object's returnValue.
    if (node.next != null) {
      Object o = returnValue;
      if (!(o instanceof ZPEObject)) {
        throw new IncorrectDataTypeException("object or structure", "pointer evaluation");
      }

      ZPEObject zo = (ZPEObject) o;
      zo = zo.getInnerValue(node.next, caller);

      if (node.type != YASSByteCodes.CALL && node.type != 71) {
        setProperty(node.id, zo);
      }

      returnValue = zo.getReturnValue();
      return this;
    }

    return this;
  }

  @Override
  public ZPEVariable getRawVariable(String name) {
    if (hasVariable(name)) {
      return properties.get(name);
    }
    return null;
  }

  /**
   * Gets a function by its id.
   *
   * @param id The ID of the function to get
   * @return The function in the object
   */
  public ZPEFunction getFunction(String id) {
    // If the name is not a function here, the search continues up through parent functions and
    // objects. Any other kind of parent ends the search with null.
    if (properties.containsKey(id)) {
      Object v = properties.get(id).value;
      if (v instanceof ZPEFunction) {
        return (ZPEFunction) v;
      }
    }

    if (parent != null) {
      if (parent instanceof ZPEFunction) {
        ZPEFunction p = (ZPEFunction) parent;
        return p.getFunction(id);
      } else if (parent instanceof ZPEObject) {
        ZPEObject p = (ZPEObject) parent;
        return p.getFunction(id);
      }
    }

    return null;
  }

  @Override
  public ZPEPropertyWrapper getParent() {
    return parent;
  }

  /**
   * Adds a public property with the given name to the object with an undefined value
   *
   * @param name The name of the property to create.
   */
  public void addPropertyByName(String name) throws ZPERuntimeException {
    // This replaces any existing property of that name and bypasses the pushProperty guard.
    properties.put(name, new ZPEVariable(name, new Undefined(), YASSByteCodes.PUBLIC, this, YASSByteCodes.MIXED));
  }

  /**
   * Runs a native ZPE method on this object.
   *
   * @param fun   The native function to run.
   * @param paramsAST The AST containing the parameters in the native function
   * @throws ZPEException         Obligatory ZPE exception if there is something within the contents of the method
   * @throws ExitHalt             If the method triggers the exit keyword
   * @throws BreakPointHalt       If the method triggers a breakpoint
   * @throws InternalException    If a programming error occurs in ZPE.
   */
  private void runNativeMethod(ZPEObjectNativeMethod fun, IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType[] params = ownerRuntime.generateArguments(paramsAST);

    int i = 0;
    BinarySearchTree<String, ZPEType> parameterMap = new BinarySearchTree<>();
    for (String k : fun.getParameterNames()) {
      if (i >= params.length) {
        break;
      }

      parameterMap.put(k, params[i]);
      i++;
    }

    // Below the method's required permission level it is not run; a warning is printed and the
    // result is UNDEFINED.
    if (ownerRuntime.getPermissionLevel() >= fun.getRequiredPermissionLevel()) {
      returnValue = fun.MainMethod(parameterMap, this);
    } else {
      ZPECore.printWarning("Function " + fun.getName() + " requires a permission level of " + fun.getRequiredPermissionLevel() + " and cannot be run.");
      returnValue = ZPECore.UNDEFINED;
    }
  }

  /**
   * Lists the public properties of this object
   *
   * @return The public properties in a list
   */
  private ArrayList<String> getPublicProperties() {
    ArrayList<String> props = new ArrayList<>();

    for (String prop : properties.keySet()) {
      if (properties.get(prop).scope == YASSByteCodes.PUBLIC) // only public scopes
      {
        props.add(prop);
      }
    }

    return props;
  }


  @Override
  public Iterator<String> iterator() {
    // Iteration covers public property names only. It runs over a fresh list, so changing
    // properties while iterating does not affect it.
    return getPublicProperties().iterator();
  }
}
