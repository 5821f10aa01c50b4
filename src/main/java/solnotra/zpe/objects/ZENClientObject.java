/*
 * Wraps a ZENClient as a script-level "ZENClient" structure. _construct builds the client from a
 * host and port with the owning runtime and opens its connection. send_command, ls and cd then
 * forward text through that client. Each method returns the structure itself on success, so calls
 * can chain, and ZPEBoolean false if any exception is thrown. The three forwarding methods rely on
 * the client field that _construct sets, and all four need only permission level 0.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.zen.ZENClient;

public class ZENClientObject extends ZPEStructure {
    private static final long serialVersionUID = 8983790749687465222L;
    /**
     * Null until _construct runs; each _construct call replaces it with a new client.
     */
    ZENClient client = null;
    /**
     * Outer instance, used by the command classes both as their return value and to reach
     * ownerRuntime.
     */
    ZENClientObject _this = this;

    public ZENClientObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "ZENClient");
        addNativeMethod("_construct", new _construct_Command());
        addNativeMethod("send_command", new send_command_Command());
        addNativeMethod("ls", new ls_Command());
        addNativeMethod("cd", new cd_Command());
    }

    class _construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"host", "port"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            try {
                String host = parameters.get("host").toString();
                int port = HelperFunctions.stringToInteger(parameters.get("port").toString());

                // The client is assigned before openConnection. If that call throws, the field
                // still holds the unconnected client while false is returned.
                client = new ZENClient(host, port, _this.ownerRuntime);
                client.openConnection();
            } catch (Exception e) {
                return new ZPEBoolean(false);
            }

            // Returning the structure rather than a boolean is what lets script calls chain.
            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_construct";
        }
    }

    class send_command_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"cmd"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // The command text goes through sendZPECommand, whereas ls and cd use sendCommand
                // with a fixed prefix.
                client.sendZPECommand(parameters.get("cmd").toString());
            } catch (Exception e) {
                return new ZPEBoolean(false);
            }

            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "send_command";
        }
    }

    class ls_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // The path is appended after "ls " without quoting, so path "docs" sends "ls
                // docs".
                client.sendCommand("ls " + parameters.get("path").toString());
            } catch (Exception e) {
                return new ZPEBoolean(false);
            }

            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "ls";
        }
    }

    class cd_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // Built the same way as ls, so path "home" sends "cd home".
                client.sendCommand("cd " + parameters.get("path").toString());
            } catch (Exception e) {
                return new ZPEBoolean(false);
            }

            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "cd";
        }
    }
}
