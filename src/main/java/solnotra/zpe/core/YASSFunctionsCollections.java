/*
 * Implements the script-level list and map functions, each as a small class whose constructor
 * passes its manual header, return type and minimum argument count to the List or Map base class;
 * functions() gathers one instance of each. Each run reads its list or map through list() or
 * map(), which throw a type error for any other value, then either changes that same object in
 * place or builds a new one. Lookups by value go through the runtime's evaluateEquality, via
 * position() for lists and findKey() for maps, so matching follows the language's == rather than
 * Java equals. Indexes a script sees are shifted by base(), so 0-based Java positions become
 * 1-based when OPTION_BASE_1 is set.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal functions of the List and Map categories. Functions that change a list or map change the
 * one given and also return it. List indexes follow OPTION_BASE_1 (first element at 1 with it on,
 * at 0 with it off), as indexing with [] does. Numbers are compared by value, so 1 and 1.0 are the
 * same element or key.
 */
final class YASSFunctionsCollections {

    /**
     * Holds only nested classes and a static factory, so it is never instantiated.
     */
    private YASSFunctionsCollections() {
    }

    /**
     * Builds a fresh instance of each of the sixteen functions on every call; List.of gives an
     * unmodifiable list. list_to_map extends MapFunction, so it is listed under Map even though
     * its name starts with list.
     */
    static List<YASSFunctions> functions() {
        return List.of(new list_add_element(), new list_remove_element(), new list_get_at_index(), new list_get_index_of(),
                new list_insert_at_index(), new list_set_at_index(), new list_get_data_type(), new list_pop(),
                new list_to_map(), new map_get(), new map_remove(), new map_put(), new map_contains(), new map_get_keys(),
                new map_flip(), new map_create_ordered());
    }

    /**
     * Fixes the manual category to List; permission level and mode stay at 0, so these functions
     * need no permission and may be overwritten.
     */
    abstract static class ListFunction extends YASSFunctions {
        ListFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("List", parameters, returnType, minimumArguments, entry);
        }
    }

    /**
     * Fixes the manual category to Map, also used by list_to_map because its result is a map.
     */
    abstract static class MapFunction extends YASSFunctions {
        MapFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("Map", parameters, returnType, minimumArguments, entry);
        }
    }

    /**
     * The 0-based position of the first element equal to the value (as the language's == decides), or -1.
     */
    private static int position(ZPEList l, ZPEType value, ZPERuntimeEnvironment runtime) {
        // Linear scan where the first match wins, e.g. in [2, 1, 1.0] the value 1.0 gives position
        // 1.
        for (int i = 0; i < l.size(); i++) {
            if (runtime.LAME.evaluateEquality(l.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    static final class list_add_element extends ListFunction {
        list_add_element() {
            super("(list l, mixed value)", LIST, 2, "Adds the value to the end of the list and returns the list.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // The list given is changed in place, so a script sees the new element through its own
            // variable as well as through the returned value.
            ZPEList l = list(a, 0);
            l.add(a[1]);
            return l;
        }
    }

    static final class list_remove_element extends ListFunction {
        list_remove_element() {
            super("(list l, mixed value)", LIST, 2, "Removes the first element equal to the value from the list and returns the list.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList l = list(a, 0);
            // Only the first equal element goes: removing 1 from [2, 1, 1] leaves [2, 1]. A value
            // that is not found leaves the list unchanged and raises no error.
            int i = position(l, a[1], runtime);
            if (i >= 0) {
                l.remove(i);
            }
            return l;
        }
    }

    static final class list_get_at_index extends ListFunction {
        list_get_at_index() {
            super("(list l, number index)", MIXED, 2, "Returns the element at the index of the list, like l[index] does "
                    + "(with INDEX_SAFETY on, an index out of range gives undefined).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Uses the same routine as l[index], so base handling and INDEX_SAFETY behave exactly
            // as with the indexing syntax.
            return ZPERuntimeEnvironment.getIndex(list(a, 0), a[1]);
        }
    }

    static final class list_get_index_of extends ListFunction {
        list_get_index_of() {
            super("(list l, mixed value)", NUMBER, 2, "Returns the index of the first element equal to the value, or -1 if there is none.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            int i = position(list(a, 0), a[1], runtime);
            // Shifts the 0-based position into the script's base: a match at the first element
            // gives 0, or 1 with OPTION_BASE_1 on. The -1 for no match is returned unshifted.
            return num(i < 0 ? -1 : i + base());
        }
    }

    static final class list_insert_at_index extends ListFunction {
        list_insert_at_index() {
            super("(list l, number index, mixed value)", LIST, 3,
                    "Inserts the value at the index, moving the elements from there on one place up, and returns the list.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList l = list(a, 0);
            // With OPTION_BASE_1 on, a script index of 1 becomes 0 here.
            int index = index(a, 1);
            // An index equal to the size is allowed and appends at the end: on a 3-element list
            // with base 0, index 3 adds after the last element, while 4 throws. The message shows
            // the index as the script gave it, not the shifted one.
            if (index < 0 || index > l.size()) {
                throw new IndexOutOfBoundsException("Index " + integer(a, 1) + " out of bounds for length " + l.size());
            }
            // The list only adds at its end, so the elements after the index are taken off and put back.
            List<ZPEType> after = new ArrayList<>();
            while (l.size() > index) {
                // Taking from the end and inserting each at position 0 of after keeps the removed
                // elements in their order: inserting x at 1 into [a, b, c] leaves [a] with after =
                // [b, c], then gives [a, x, b, c].
                after.add(0, l.remove(l.size() - 1));
            }
            l.add(a[2]);
            for (ZPEType v : after) {
                l.add(v);
            }
            return l;
        }
    }

    static final class list_set_at_index extends ListFunction {
        list_set_at_index() {
            super("(list l, number index, mixed value)", LIST, 3, "Replaces the element at the index with the value (the index just after the end "
                    + "appends it) and returns the list, like l[index] = value does.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // The index is passed in the script's own form, since setIndex is the routine behind
            // l[index] = value and handles the base itself.
            return ZPERuntimeEnvironment.setIndex(list(a, 0), a[1], a[2]);
        }
    }

    static final class list_get_data_type extends ListFunction {
        list_get_data_type() {
            super("(list l)", STRING, 1, "Returns the type (as the type function names it) that all elements of the list share, "
                    + "or mixed if they differ or the list is empty.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // type stays null until the first element is seen, so an empty list falls through to
            // mixed; [1, 2] gives number, while [1, "a"] returns mixed as soon as the second
            // element differs.
            String type = null;
            for (ZPEType v : list(a, 0)) {
                String t = ZPEHelperFunctions.getTypeString(v);
                if (type != null && !type.equals(t)) {
                    return str("mixed");
                }
                type = t;
            }
            return str(type == null ? "mixed" : type);
        }
    }

    static final class list_pop extends ListFunction {
        list_pop() {
            super("(list l)", MIXED, 1, "Removes the last element of the list and returns it.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList l = list(a, 0);
            // Turns an empty list into a language error rather than asking the list for position
            // -1.
            if (l.size() == 0) {
                throw new ZPERuntimeException("list_pop cannot remove an element from an empty list.");
            }
            return l.remove(l.size() - 1);
        }
    }

    static final class list_to_map extends MapFunction {
        list_to_map() {
            super("(list l)", MAP, 1, "Returns a map whose keys are the indexes of the list and whose values are its elements.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList l = list(a, 0);
            ZPEMap out = new ZPEMap();
            for (int i = 0; i < l.size(); i++) {
                // Keys are numbers shifted by base(), so with OPTION_BASE_1 on, [a, b] becomes {1
                // => a, 2 => b}, matching how a script indexes the list.
                out.put(num(i + base()), l.get(i));
            }
            return out;
        }
    }

    static final class map_get extends MapFunction {
        map_get() {
            super("(map m, mixed key)", MIXED, 2, "Returns the value stored under the key, or undefined if the key is not in the map.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEMap m = map(a, 0);
            // findKey tries an exact containsKey first and then a scan by equality, so 1.0 finds a
            // key stored as 1; the stored key found that way is the one passed to get.
            ZPEType key = findKey(m, a[1], runtime);
            return key == null ? ZPECore.UNDEFINED : m.get(key);
        }
    }

    static final class map_remove extends MapFunction {
        map_remove() {
            super("(map m, mixed key)", MAP, 2, "Removes the key and its value from the map and returns the map.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEMap m = map(a, 0);
            // Removes by the stored key rather than the given one, so removing 1.0 drops an entry
            // stored under 1.
            ZPEType key = findKey(m, a[1], runtime);
            if (key != null) {
                m.remove(key);
            }
            return m;
        }
    }

    static final class map_put extends MapFunction {
        map_put() {
            super("(map m, mixed key, mixed value)", MAP, 3, "Stores the value under the key, replacing any value already there, and returns the map.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEMap m = map(a, 0);
            ZPEType key = findKey(m, a[1], runtime);
            // Reusing the stored equal key keeps a single entry per key: putting 1.0 into a map
            // holding 1 replaces the value under 1 instead of adding a second key.
            m.put(key == null ? a[1] : key, a[2]);
            return m;
        }
    }

    static final class map_contains extends MapFunction {
        map_contains() {
            super("(map m, mixed key)", BOOLEAN, 2, "Returns true if the key is in the map.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // A null from findKey means no key in the map is equal to the given one.
            return bool(findKey(map(a, 0), a[1], runtime) != null);
        }
    }

    static final class map_get_keys extends MapFunction {
        map_get_keys() {
            super("(map m)", LIST, 1, "Returns the keys of the map as a list.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEList out = new ZPEList();
            // Keys are added in the order the map's keySet gives them.
            for (ZPEType k : map(a, 0).keySet()) {
                out.add(k);
            }
            return out;
        }
    }

    static final class map_flip extends MapFunction {
        map_flip() {
            super("(map m)", MAP, 1, "Returns a new map with the keys and values swapped (of equal values, the last key wins).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            ZPEMap m = map(a, 0);
            ZPEMap out = new ZPEMap();
            for (ZPEType k : m.keySet()) {
                ZPEType v = m.get(k);
                // Without this step a value equal by == to an earlier one, such as 1 and 1.0,
                // would become a second key. Removing the earlier entry first means the key
                // visited later wins, e.g. {a => 1, b => 1.0} flips to {1.0 => b} when a is
                // visited before b.
                ZPEType existing = findKey(out, v, runtime);
                if (existing != null) {
                    out.remove(existing);
                }
                out.put(v, k);
            }
            return out;
        }
    }

    static final class map_create_ordered extends MapFunction {
        map_create_ordered() {
            super("(map entries = [=>])", MAP, 0, "Returns a new ordered map, which keeps its keys in the order they were added, "
                    + "holding the entries of the given map.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // With no argument the ordered map starts empty; minimumArguments is 0 for this
            // reason.
            ZPEOrderedAssociativeArray out = new ZPEOrderedAssociativeArray();
            if (a.length > 0) {
                // A non-map argument raises the type error through map(); entries are put in the
                // given map's keySet order, which then becomes the kept order.
                ZPEMap m = map(a, 0);
                for (ZPEType k : m.keySet()) {
                    out.put(k, m.get(k));
                }
            }
            return out;
        }
    }
}
