/*
 * Keeps named structure and record definitions for a scope and turns them into live objects and
 * records. Name lookups climb the getParent chain, casting each parent to ZPEEntity, and stop at
 * the nearest scope that holds the name, so inner definitions shadow outer ones. A structure is
 * built by running its code in a scratch runtime. Its functions, variables and nested definitions
 * are then copied into a new ZPEStructure, and inherited properties are added where missing. A
 * record first evaluates each field's default in this entity's runtime and is locked;
 * generateRecord then overwrites fields by position with the call's arguments.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPERecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract class ZPEEntity implements ZPEPropertyWrapper, ZPEType {

    /**
     * Runtime used to evaluate record defaults and call arguments; structures built from this
     * entity are given the same runtime.
     */
    protected ZPERuntimeEnvironment ownerRuntime;

    Map<String, ZPEStructure> structureMap = new HashMap<>();

    Map<String, ZPERecord> recordMap = new HashMap<>();

    /**
     * Definitions by name; hasStructure and hasRecord consult only these two abstract maps.
     */
    Map<String, AbstractStructure> abstractStructureMap = new HashMap<>();
    Map<String, AbstractRecord> abstractRecordMap = new HashMap<>();

    /**
     * Returns the nearest enclosing definition of id, or null when no scope up to the root has it;
     * each parent on the way must be a ZPEEntity because of the cast.
     */
    public AbstractStructure getAbstractStructure(String id){
        ZPEEntity current = this;
        while(current.hasStructure(id) == false){
            if(current.getParent() != null){
                current = (ZPEEntity) current.getParent();
            } else {
                break;
            }
        }
        // The loop also ends at the root without a match, so the check is repeated to tell a hit
        // from running out of parents.
        if(current.hasStructure(id)){
            return current.abstractStructureMap.get(id);
        }
        return null;
    }

    protected ZPERuntimeEnvironment getRuntime(){
        return ownerRuntime;
    }

    /**
     * Same upward search as getAbstractStructure, over record definitions.
     */
    public AbstractRecord getAbstractRecord(String id){
        ZPEEntity current = this;
        while(current.hasRecord(id) == false){
            if(current.getParent() != null){
                current = (ZPEEntity) current.getParent();
            } else {
                break;
            }
        }
        if(current.hasRecord(id)){
            return current.abstractRecordMap.get(id);
        }
        return null;
    }



    /**
     * Converts an abstract structure into a structure
     *
     * @param id    the id of the model
     * @param owner the object that uses the model
     * @return a ZPEObject that represents the model
     * @throws ZPEException if there is an error with the ZPE subsytem
     * @throws ExitHalt     if the script halted
     */

    static ZPEObject abstractModelToObject(String id, ZPEEntity caller, ZPEEntity owner) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The instance takes the owner's runtime, but the definition's code runs in a fresh
        // runtime so its top-level names do not land in the owner's global scope.
        ZPEStructure newStructure = new ZPEStructure(owner.ownerRuntime, owner, id);
        ZPERuntimeEnvironment temp = new ZPERuntimeEnvironment();

        AbstractStructure struct = owner.abstractStructureMap.get(id);

        newStructure.scope = (byte) struct.access;

        // Access level 2 needs no checks; 1 and 0 restrict who may create the structure
        if(newStructure.scope != YASSByteCodes.PUBLIC){
            if(newStructure.scope == YASSByteCodes.PRIVATE && !caller.isDescendantOf(owner)) {
                ZPECore.printError("The structure " + id + " is private and cannot be accessed.");
                return null;
            }
            else if(newStructure.scope == 0 && (!caller.isDescendantOf(owner)) && (!caller.isDescendantOf(owner.ownerRuntime.globalFunction) ) ) {
                ZPECore.printError("The structure " + id + " is private and cannot be accessed.");
                return null;
            }
        }

        if (struct.code != null) {
            // The tree is copied before traversal so the stored definition stays intact for later
            // instantiations.
            temp.globalTraverse(IAST.copy(struct.code));

            for (String name : temp.globalFunction.functionMap.keySet()) {
                ZPEFunction func = temp.globalFunction.functionMap.get(name);
                // Each function is re-parented to the new instance and given its runtime, so calls
                // inside it resolve names against this instance.
                func.parent = newStructure;
                func.ownerRuntime = newStructure.getRuntime();
                newStructure.properties.put(name, new ZPEVariable(name, func, func.scope, newStructure, YASSByteCodes.FUNCTION_TYPE));
            }
            for (String name : temp.getGlobalVariableKeyset()) {
                ZPEVariable variable = temp.globalFunction.variableMap.get(name);
                // Variables are rebuilt through the owner's typed-variable factory with the new
                // instance as their container.
                newStructure.properties.put(name, owner.createGeneralVariable(name, variable.getValue(), variable.scope, newStructure, variable.type));

            }

            // Nested definitions are shared by reference, so every instance points at the same
            // AbstractStructure objects.
            for(String name : temp.globalFunction.abstractStructureMap.keySet()){
                AbstractStructure structure = temp.globalFunction.abstractStructureMap.get(name);
                newStructure.abstractStructureMap.put(name, structure);
            }

            // The parent structure is instantiated for the same caller; its properties are added
            // only where this one has no property of that name, so an own member a hides an
            // inherited a while inherited b and c are added.
            if (!struct.inherits.isEmpty()) {
                ZPEObject inherit = owner.getStructure(struct.inherits, caller);
                if (inherit == null) {
                    throw new ZPERuntimeException("Structure '" + struct.inherits + "' not found.");
                }
                for (String property : inherit.properties.keySet()) {
                    if (!newStructure.properties.containsKey(property)) {
                        newStructure.properties.put(property, inherit.properties.get(property));
                    }
                }
            }
            // Set only after building, so the instance's parent chain runs through the scope that
            // created it, which later access checks walk.
            newStructure.parent = caller;
            return newStructure;
        } else {
            // A definition with no code cannot be instantiated.
            throw new ZPERuntimeException("Empty structure was created.");
        }

    }


    /**
     * Walks the definition's field list through next: each node's id names the field and its type
     * types it, and a null value leaves the field null instead of evaluating a default.
     */
    public ZPERecord getZPERecord(String id) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        AbstractRecord prototype = getAbstractRecord(id);
        if (prototype == null) {
            return null;
        }
        IAST current = prototype.code;
        ZPERecord newRecord = new ZPERecord(this, id);

        while (current != null) {
            String identifier = current.id;
            byte type = current.type;
            ZPEType value = null;
            if (current.value != null) {
                value = ownerRuntime.evaluateExpression((IAST) current.value, this);
            }
            newRecord.addField(identifier, createGeneralVariable(identifier, value, type));
            current = current.next;
        }

        newRecord.lock();

        return newRecord;
    }


    public ZPEObject getStructure(String id, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEEntity current = this;

        // When the name is not local, climbs parents until one holds it or the chain ends with
        // current set to null.
        if (!hasStructure(id)) {
            boolean found = false;
            while (current != null) {
                if (found) {
                    break;
                } else {
                    current = (ZPEEntity) current.getParent();
                    if (current != null && current.hasStructure(id)) {
                        found = true;
                    }
                }
            }
        }

        // The name "object" is never instantiated here, even if defined; not found also yields
        // null.
        if (!id.equals("object") && current != null && current.hasStructure(id)) {
            return abstractModelToObject(id, caller, current);
        } else {
            return null;
        }

    }

    public boolean hasRecord(String key) {
        return abstractRecordMap.containsKey(key);
    }

    public boolean hasStructure(String key) {
        return abstractStructureMap.containsKey(key);
    }

    @Override
    public ZPEPropertyWrapper getParentObject() {
        // Skips parents that are not ZPEObject, recursing upward until an object or the root is
        // reached.
        if (getParent() != null) {
            if (getParent() instanceof ZPEObject) {
                return getParent();
            } else {
                return getParent().getParentObject();
            }
        }
        return null;
    }

    public ZPEObject generateStructure(IAST structure_tree, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEObject out = getStructure(structure_tree.id, caller);

        if (out == null) {
            throw new ZPERuntimeException("Structure '" + structure_tree.id + "' not found.");
        }

        try{
            // Any exception from the constructor is only logged, and the object is returned
            // regardless.
            out.construct((IAST) structure_tree.value);
        }
        catch (Exception e){
            ZPECore.log(e.getMessage());
        }

        return out;
    }

    public ZPERecord generateRecord(IAST structure_tree, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPERecord out = getZPERecord(structure_tree.id);
        if(out == null){
            return null;
        }
        // Arguments fill fields by position, in field order. Fields past the last argument keep
        // their evaluated defaults; more arguments than fields raise ArgumentException (in
        // debugging mode the extra ones are dropped).
        ZPEType[] params = ownerRuntime.generateArguments((IAST) structure_tree.value);
        if (params.length > out.getFieldNames().size()) {
            ExceptionObject.ThrowArgumentError(structure_tree.id, "" + out.getFieldNames().size());
            params = Arrays.copyOf(params, out.getFieldNames().size());
        }
        int i = 0;
        for (ZPEType value : params) {
            // Index i follows getFieldNames order: for fields x, y, z and arguments (1, 2), x
            // becomes 1 and y becomes 2.
            String current = out.getFieldNames().get(i).toString();
            out.setField(current, value);
            i++;
        }
        return out;
    }

    /**
     * Compares by identity along getParent links, starting with this entity itself, so an entity
     * counts as its own descendant.
     */
    public boolean isDescendantOf(ZPEPropertyWrapper o) {
        ZPEPropertyWrapper cur = this;
        while (cur != null) {
            if (cur == o) {
                return true;
            }
            cur = cur.getParent();
        }
        return false;
    }

    @Override
    public abstract ZPEType getVariable(String name);

    @Override
    public abstract void setProperty(String name, ZPEType value) throws ZPERuntimeException;

    @Override
    public abstract void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException;

    @Override
    public abstract void removeProperty(String id);

    @Override
    public abstract boolean hasVariable(String name);

    @Override
    public abstract ZPEVariable getRawVariable(String s);

    @Override
    public abstract ZPEPropertyWrapper getParent();

    /**
     * Short form with scope 0 and no container.
     */
    public ZPEVariable createGeneralVariable(String id, ZPEType value, byte type) throws ZPERuntimeException {
        return createGeneralVariable(id, value, 0, null, type);
    }

    public ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper container, byte type) throws ZPERuntimeException {
        return ZPEHelperFunctions.createTypedVariable(id, value, scope, container, type);
    }

}
