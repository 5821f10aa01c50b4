/*
 * Holds a named record whose fields are ZPEVariable entries keyed by ZPEString, plus a separate
 * ZPEList of names that keeps the order in which fields were added. addField builds the record
 * until lock is called; after that, new fields are silently ignored. setField and getField then
 * work on existing fields only. Four script-callable methods, get, set, get_id and set_id, are
 * registered at construction and act on this record's fields through its own setField and
 * getField.
 */
package solnotra.zpe.types;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ZPERecord extends ZPEMemberType implements Serializable {

    private static final long serialVersionUID = -7819831393461871698L;

    /**
     * Values are ZPEVariable and are cast on every read. Keying by ZPEString works because its
     * equals and hashCode compare only the text.
     */
    private final Map<ZPEString, Object> fields;
    String name;

    /**
     * Kept alongside fields to fix the display order, which the HashMap does not preserve.
     */
    private final ZPEList fieldNames;

    ZPEPropertyWrapper par;

    private boolean locked = false;

    public ZPERecord(ZPEPropertyWrapper parent, String name) {
        fields = new HashMap<ZPEString, Object>();
        fieldNames = new ZPEList();
        this.name = name;
        par = parent;
        addMethod("get", new get_Command());
        addMethod("set", new set_Command());
        addMethod("get_id", new get_id_Command());
        addMethod("set_id", new set_id_Command());
    }

    public void lock() {
        this.locked = true;
    }

    public ZPEList getFieldNames() {
        // Returns a copy, so a caller changing the list does not alter the record's field order.
        return (ZPEList) fieldNames.copyOfMe();
    }

    public boolean hasField(String id) {
        return fields.containsKey(new ZPEString(id));
    }

    public void addField(String id, ZPEVariable value) {
        // Once the record is locked, a call here is dropped without error.
        if (!locked) {
            fields.put(new ZPEString(id), value);
            fieldNames.add(new ZPEString(id));
        }
    }

    public void setField(String id, ZPEType value) throws ZPERuntimeException {
        // A field that does not exist is ignored rather than created, so setting cannot add fields
        // to a record.
        if (fields.containsKey(new ZPEString(id))) {
            ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));
            var.setValue(value);
        }
    }

    public ZPEType getField(String id) {
        if (!fields.containsKey(new ZPEString(id))) {
            // Missing fields read as ZPECore.UNDEFINED, not null.
            return ZPECore.UNDEFINED;
        }
        ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));
        return var.getValue();
    }

    public String toString() {
        StringBuilder out = new StringBuilder("record structure " + name + " {");

        ZPEVariable var;
        int size = this.fields.size();
        int i = 0;
        // Iterates fieldNames, so fields appear in the order they were added.
        for (Object o : this.fieldNames) {
            var = (ZPEVariable) fields.get(o);
            // A field without a value prints only its type and name, such as "x", rather than "x =
            // 5".
            if (var.getValue() != null) {
                String valueStr = var.getValue().toString();

                out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType())).append(" ").append(o.toString())
                        .append(" = ").append(valueStr);
            } else {
                out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType())).append(" ").append(o.toString());
            }

            // Compares against the map size, so with fields a and b the separator is written after
            // a only.
            if (i < size - 1) {
                out.append(", ");
            }
            i++;
        }

        out.append("}");
        return out.toString();
    }

    @Override
    public ZPEType copyOfMe() {
        // Returns this same record, so a copy shares all its fields with the original.
        return this;
    }

    class get_Command implements ZPEReferenceMethod {

        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            String identifier = arguments[0].toString();
            return getField(identifier);
        }
    }

    class set_Command implements ZPEReferenceMethod {

        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException {
            String identifier = arguments[0].toString();
            ZPEType value = arguments[1];
            setField(identifier, value);
            // Returns the record itself so set calls can be chained.
            return owner;
        }
    }

    class get_id_Command implements ZPEReferenceMethod {

        String id = "id";

        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            return getField(id);
        }

    }

    class set_id_Command implements ZPEReferenceMethod {

        String id = "id";

        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException {
            // With no argument this acts as a getter and reads the "id" field, as get_id does.
            if (arguments.length != 0) {
                ZPEType value = arguments[0];
                setField(id, value);
                return owner;
            } else {
                return getField(id);
            }

        }
    }
}
