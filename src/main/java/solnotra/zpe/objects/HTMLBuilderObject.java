/*
 * Provides a script-side object whose three native commands turn script lists and maps into HTML
 * strings: nested bulleted or numbered lists, definition lists and tables. Each command reads its
 * inputs by name from the parameter tree and builds the markup in one StringBuilder. Each returns
 * a ZPEString on success, or ZPEBoolean false when the main argument has the wrong type. The
 * commands keep no state between calls, so the same object can serve any number of conversions.
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * The Class HTMLBuilderObject. ZPE Native Implementation of the <strong>HTMLBuilderObject</strong> Class.
 */
public class HTMLBuilderObject extends ZPEStructure {
  
  private static final long serialVersionUID = 6815367120366638702L;

  /**
   * Instantiates a new HTML builder object.
   *
   * @param runtime         the runtime
   * @param propertyWrapper the wrapper
   * @throws ZPERuntimeException on a runtime error.
   */
  public HTMLBuilderObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper propertyWrapper) throws ZPERuntimeException {
    super(runtime, propertyWrapper, "HTMLBuilderObject");
    // Each command is registered under the same string its getName returns.
    addNativeMethod("list_to_html_list", new list_to_html_list_Command());
    addNativeMethod("map_to_html_definition_list", new map_to_html_definition_list_Command());
    addNativeMethod("list_to_html_table", new list_to_html_table_Command());
  }
  
  /**
   * The Class list_to_html_list_Command.
   */
  class list_to_html_list_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      // These names are the keys MainMethod looks up in the parameters tree, so the two lists must
      // stay in step.
      return new String[]{"array", "ordered"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"list", "boolean"};
    }

    /**
     * Do action.
     *
     * @param l       the list
     * @param ordered the ordered or unordered list
     * @return the string
     */
    public String doAction(ZPEList l, boolean ordered) {
      // Builds the whole list recursively, and every nested level uses the same list kind as the
      // outer one.
      StringBuilder output;
      if (ordered) {
        output = new StringBuilder("<ol>");
      } else {
        output = new StringBuilder("<ul>");
      }
      
      for (Object o : l) {
        // A nested list becomes a complete inner list inside its own li element, so [1,[2,3]]
        // gives <ul><li>1</li><li><ul><li>2</li><li>3</li></ul></li></ul>.
        if (o instanceof ZPEList) {
          output.append("<li>").append(doAction((ZPEList) o, ordered)).append("</li>");
        } else {
          // Any other element is inserted using its toString text as it stands.
          output.append("<li>").append(o.toString()).append("</li>");
        }
      }
      if (ordered) {
        output.append("</ol>");
      } else {
        output.append("</ul>");
      }
      
      return output.toString();
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // Anything other than a list yields false rather than an exception.
      if (!(parameters.get("array") instanceof ZPEList)) {
        return new ZPEBoolean(false);
      }
      
      boolean ordered = false;
      // The ordered flag is optional and defaults to unordered; only a value whose text is exactly
      // true turns it on.
      if (parameters.containsKey("ordered")) {
        if (parameters.get("ordered").toString().equals("true")) {
          ordered = true;
        }
      }
      
      ZPEList l = (ZPEList) parameters.get("array");
      return new ZPEString(doAction(l, ordered));
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "list_to_html_list";
    }
  }
  
  /**
   * The Class map_to_html_definition_list_Command.
   */
  class map_to_html_definition_list_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{"array"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"map"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      StringBuilder output;
      
      // A non-map argument yields false, as in the list commands.
      if (!(parameters.get("array") instanceof ZPEMap)) {
        return new ZPEBoolean(false);
      }
      
      ZPEMap map = (ZPEMap) parameters.get("array");
      
      output = new StringBuilder("<dl>");
      
      // Terms follow the order of the map's keySet, with each key's text as the term and its
      // value's text as the description.
      for (Object k : map.keySet()) {
        output.append("<dt>").append(k.toString()).append("</dt>");
        output.append("<dd>").append(map.get(k).toString()).append("</dd>");
      }
      
      output.append("</dl>");
      
      return new ZPEString(output.toString());
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "map_to_html_definition_list";
    }
  }
  
  /**
   * The Class list_to_html_table_Command.
   */
  class list_to_html_table_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{"array"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"list"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      StringBuilder output;
      
      if (!(parameters.get("array") instanceof ZPEList)) {
        return new ZPEBoolean(false);
      }
      
      ZPEList l = (ZPEList) parameters.get("array");
      
      // An empty outer list still produces an empty table element pair.
      output = new StringBuilder("<table>");
      
      for (Object r : l) {
        // Only elements that are lists become rows, and any other element is skipped silently.
        // Rows may differ in length: [[1,2],[3]] gives
        // <table><tr><td>1</td><td>2</td></tr><tr><td>3</td></tr></table>.
        if (r instanceof ZPEList) {
          output.append("<tr>");
          ZPEList row = (ZPEList) r;
          for (Object item : row) {
            output.append("<td>").append(item.toString()).append("</td>");
          }
          output.append("</tr>");
        }
      }
      
      output.append("</table>");
      
      return new ZPEString(output.toString());
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "list_to_html_table";
    }
  }
}
