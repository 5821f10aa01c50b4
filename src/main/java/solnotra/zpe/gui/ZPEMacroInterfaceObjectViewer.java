/*
 * Shows one read-only table row for each name returned by object.getProperties, beside a short
 * text for that property's value. The constructor fills the table once through refresh but leaves
 * showing the window to its caller. The Refresh button calls the same method, which reads every
 * value from the object again each time rather than keeping earlier ones.
 */
package solnotra.zpe.gui;

import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the public properties of an object linked to the macro window with their current values;
 * methods are shown with their parameter names. Refresh reads the values again (after a macro ran).
 */
public class ZPEMacroInterfaceObjectViewer extends JFrame {

    private static final long serialVersionUID = 1L;

    private final ZPEObject object;
    final DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // The model is not linked back to the object, so an edited cell would change nothing;
            // every cell is therefore read-only.
            return false;
        }
    };

    public ZPEMacroInterfaceObjectViewer(ZPEObject object) {
        super("Object: " + object.getId());
        this.object = object;
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createTitledBorder("Public properties of " + object.getId()));

        BalfButton refresh = new BalfButton("Refresh", 15);
        refresh.addActionListener(e -> refresh());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(refresh);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        refresh();
        setSize(new Dimension(420, 300));
        setLocationRelativeTo(null);
    }

    /**
     * Reads the object's public properties again.
     */
    void refresh() {
        // Emptied first so that repeated refreshes replace the rows instead of adding duplicates.
        model.setRowCount(0);
        for (String name : object.getProperties()) {
            model.addRow(new Object[] {name, describe(object.getProperty(name))});
        }
    }

    /**
     * A native method with parameters a and b shows as "native method(a, b)", any function as just
     * "function", and anything else through String.valueOf, so a null value shows as "null".
     */
    private static String describe(ZPEType value) {
        if (value instanceof ZPEObjectNativeMethod) {
            return "native method(" + String.join(", ", ((ZPEObjectNativeMethod) value).getParameterNames()) + ")";
        }
        if (value instanceof ZPEFunction) {
            return "function";
        }
        return String.valueOf(value);
    }
}
