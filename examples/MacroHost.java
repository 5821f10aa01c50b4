import solnotra.generic.BinarySearchTree;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A host program that lets its users write YASS macros against one of its own objects: a stock
 * level, seen by macros as $stock, with a property "count" and a native method "add".
 *
 * Run from the project root after "mvn package":
 *   java -cp target/zpe.jar examples/MacroHost.java
 */
public class MacroHost {

    /**
     * The host's object, built like the built-in objects: a structure with a public property and a
     * native method.
     */
    static class Stock extends ZPEStructure {

        Stock(ZPERuntimeEnvironment runtime) {
            super(runtime, null, "stock");
            addProperty("count", new ZPENumber(10), 2);
            addNativeMethod("add", new AddCommand());
        }

        /**
         * Expects "count" to hold a ZPENumber; any other value there makes the cast throw
         * ClassCastException.
         */
        int count() {
            return ((ZPENumber) getProperty("count")).intValue();
        }

        /**
         * add(amount): adds to the count and returns the new count.
         */
        class AddCommand implements ZPEObjectNativeMethod {

            @Override
            public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
                // A call without an amount adds 1. The argument is read through its text, so
                // Integer.parseInt throws NumberFormatException when that text is not a plain
                // integer.
                int amount = parameters.containsKey("amount") ? Integer.parseInt(parameters.get("amount").toString()) : 1;
                // Reads the count and stores the sum. From the starting count of 10, add(5) stores
                // and returns 15.
                ZPENumber total = new ZPENumber(count() + amount);
                setProperty("count", total);
                System.out.println("[host] stock is now " + total);
                return total;
            }

            @Override
            public String[] getParameterNames() {
                // Names and types pair up by index, and "amount" must match the key read in
                // MainMethod.
                return new String[] {"amount"};
            }

            @Override
            public String[] getParameterTypes() {
                return new String[] {"number"};
            }

            @Override
            public int getRequiredPermissionLevel() {
                return 0;
            }

            @Override
            public String getName() {
                return "add";
            }
        }
    }

    public static void main(String[] args) {
        new BalfSplashScreen("Macro Host", "Macro Host", "An example ZPE host", "Loading",
                ZPEHelperFunctions.getLogo(), new Color(30, 60, 110), null).showFor(1500);

        HashMap<String, String> macros = new HashMap<>();
        // One run of this macro moves the stock from 10 to 15 before printing it.
        macros.put("Restock", "// Adds five items and shows the new level\n$stock->add(5)\nstd_out(\"Stock: \", $stock->count)\n");

        // The runtime, the host object and the window are all created on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
            Stock stock = new Stock(runtime);
            ZPEMacroInterface window = new ZPEMacroInterface(runtime, new ZPEObject[] {stock}, macros);
            // A new macro is keyed "Macro " plus the next map size, so with only Restock stored
            // the first one is "Macro 2".
            window.addAddNewMacroButtonListener(text -> macros.put("Macro " + (macros.size() + 1), text));
            // Saving replaces any entry with the same name.
            window.addSaveMacroButtonListener(macros::put);
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }
}
