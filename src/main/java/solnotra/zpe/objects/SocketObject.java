/*
 * Exposes a script-level "Socket" structure with three native methods: connect as a client, open
 * as a single-connection server that passes each received line to a script callback, and write one
 * line. All three share _clientSocket, _in and _out, so write needs a prior connect or open to
 * have set _out. open blocks first until a client connects, then until that client closes its end.
 * Every method requires permission level 4.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketObject extends ZPEStructure {

    private static final long serialVersionUID = -5810570296221694219L;
    boolean _running = false;
    /**
     * Shared by all three commands; each successful connect or open replaces these with the newest
     * connection's socket and streams.
     */
    Socket _clientSocket;
    ServerSocket _serverSocket;
    BufferedReader _in;
    PrintWriter _out;

    public SocketObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "Socket");
        addNativeMethod("connect", new connect_Command());
        addNativeMethod("open", new open_Command());
        addNativeMethod("write", new write_Command());


    }

    class connect_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"hostname", "port"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string", "number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {

            String hostname = parameters.get("hostname").toString();
            // The number parameter is read through its string form and converted with
            // HelperFunctions.stringToInteger.
            int port_number = HelperFunctions.stringToInteger(parameters.get("port").toString());

            try {
                _clientSocket = new Socket(hostname, port_number);
                // Auto-flush here only acts on println, printf and format, so write_Command still
                // flushes after each write.
                _out = new PrintWriter(_clientSocket.getOutputStream(), true);
                _in = new BufferedReader(new InputStreamReader(_clientSocket.getInputStream()));
                _clientSocket.setKeepAlive(true);
            } catch (Exception e) {
                ZPECore.log(e.getMessage());
                ZPECore.log("Port " + port_number + " could not be opened.");
                return new ZPEBoolean(false);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "connect";
        }
    }

    class open_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"port", "function"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            _running = true;
            // The callback's first declared parameter name is reused as the slot for each line.
            // Registering it with type MIXED lets a string be bound to it, and a failure there is
            // only logged.
            ZPEFunction f = (ZPEFunction)ZPEHelperFunctions.toFunction(parameters.get("function"));
            String name = f.getParameterNames().get(0);
            try {
                f.addParameter(name, YASSByteCodes.MIXED);
            } catch (ZPERuntimeException e) {
                ZPECore.log(e.getMessage());
            }

            int port_number = HelperFunctions.stringToInteger(parameters.get("port").toString());
            try {
                _serverSocket = new ServerSocket(port_number);
                // accept blocks until one client connects, and only that one client is served per
                // call.
                _clientSocket = _serverSocket.accept();

                // No auto-flush on this writer, unlike connect, so write_Command's explicit flush
                // is what sends data.
                _out = new PrintWriter(_clientSocket.getOutputStream());
                _in = new BufferedReader(new InputStreamReader(_clientSocket.getInputStream()));
                String line = "";

                // Each received line is passed to the callback function
                while ((line = _in.readLine()) != null) {
                    // For example, receiving "hi" then "bye" runs the callback twice, first with
                    // "hi" and then with "bye". readLine returns null once the client closes its
                    // end, which ends the loop.
                    f.setParameter(name, new ZPEString(line));
                    f.run();
                }
                _clientSocket.close();
            } catch (IOException | ZPERuntimeException e) {
                return new ZPEBoolean(false);
            } catch (ExitHalt e) {
                throw new RuntimeException(e);
            } catch (BreakPointHalt e) {
                return new ZPEBoolean(true);
            } finally {
                // Closed however open ends, so a later open can listen on the same port.
                try {
                    if (_serverSocket != null) {
                        _serverSocket.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "open";
        }
    }

    class write_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            String s = parameters.get("message").toString();
            // The appended newline makes each message one line for a reader using readLine on the
            // other side.
            _out.write(s + "\n");
            _out.flush();
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "write";
        }
    }
}
