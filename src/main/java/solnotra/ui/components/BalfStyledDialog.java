/*
 * A dialog that takes its colours from the manager's dark palette while dark mode is on, and uses
 * black text on the system window colour otherwise. The background is applied to both the dialog
 * and its content pane. It sizes itself with pack() at construction and reports zero insets.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JDialog;

public class BalfStyledDialog extends JDialog{
    public BalfStyledDialog(Frame owner){
        super(owner);
        BalfLafManager.getInstance().addDarkModeListener((enabled)->{
            if(enabled){
                setForeground(BalfLafManager.getInstance().getDarkColorForeground());
                setBackground(BalfLafManager.getInstance().getDarkColorComponentBackground());
                getContentPane().setBackground(BalfLafManager.getInstance().getDarkColorComponentBackground());
            }else{
                setForeground(Color.BLACK);
                setBackground(SystemColor.window);
                getContentPane().setBackground(SystemColor.window);
            }

        });

        pack();
    }

    @Override
	public Insets getInsets() {
		return new Insets(0,0,0,0);
	}

}
