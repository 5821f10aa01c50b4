/*
 * Lets a script record HTTP response details in the global variable $_RESPONSE_HEADERS, a map held
 * by the runtime's global function. set_header stores a header name and value, and
 * set_http_response stores the status under the key "http_status" in the same map. Either method
 * creates the map the first time it is needed, so they can be called in any order.
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * The response object.
 */
public class ResponseObject extends ZPEStructure
{

    /**
     * Kept to reach the global function, where the shared map lives.
     */
    ZPERuntimeEnvironment runtime;

    /**
     * The response object.
     */
    public ResponseObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
    {
        super(runtime, parent, "ResponseObject");

        this.runtime = runtime;

        addNativeMethod("set_header", new set_header_Command());
        addNativeMethod("set_http_response", new set_http_response_Command());
    }

    class set_header_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "header", "value" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string", "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            String header = parameters.get("header").toString();
            String value = parameters.get("value").toString();

            // Creates an empty map on first use so that the cast and put below always have a map
            // to work on.
            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("$_RESPONSE_HEADERS"))
            {
                ZPEKit.getGlobalFunction(runtime).setProperty("$_RESPONSE_HEADERS", new ZPEMap());
            }

            // Read back after the possible creation, so both paths go on with the object stored in
            // the variable.
            ZPEMap headers = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("$_RESPONSE_HEADERS");

            // Setting the same header again replaces its value, so the last call wins.
            headers.put(new ZPEString(header), new ZPEString(value));

            // The changed map is stored under the same variable name again after each update.
            ZPEKit.getGlobalFunction(runtime).setProperty("$_RESPONSE_HEADERS", headers);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "set_header";
        }
    }

    class set_http_response_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "status" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            // The status is kept in its text form, whatever type was passed.
            ZPEString value = new ZPEString(parameters.get("status").toString());

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("$_RESPONSE_HEADERS"))
            {
                ZPEKit.getGlobalFunction(runtime).setProperty("$_RESPONSE_HEADERS", new ZPEMap());
            }

            ZPEMap headers = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("$_RESPONSE_HEADERS");

            // A header that set_header stored under the name "http_status" shares this key, so
            // whichever call runs last decides the value.
            headers.put(new ZPEString("http_status"), value);

            ZPEKit.getGlobalFunction(runtime).setProperty("$_RESPONSE_HEADERS", headers);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "set_http_response";
        }
    }

}
