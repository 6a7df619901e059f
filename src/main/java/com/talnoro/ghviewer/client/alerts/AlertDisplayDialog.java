/*
 * Shows one alert in a modal dialog with a Close button. showDialog builds the dialog, centres it
 * on the parent frame and blocks in setVisible until the Close handler disposes it. Static fields
 * keep the most recently built dialog and panel.
 */
package com.talnoro.ghviewer.client.alerts;

import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AlertDisplayDialog extends JDialog implements ActionListener {

	static private final String m_dialogTitle = "Alert Viewer";
	public static final int BTN_CANCEL = 0;
	public static final int BTN_OK = 1;

	static private int m_dialogReturn = BTN_CANCEL;
	
	static private AlertDisplayDialog m_dialog;
	static private AlertDisplayPanel m_alertPanel;
	static private Alert m_alert;
	
	/**
	 * Shared by every dialog; each dialog listens on this button only while it is shown.
	 */
	static private JButton m_btnClose = new JButton("Close");
	
	public static int showDialog(Component p_frameComp, Alert p_alert, IDbConnectionPool p_dbPool) {
	    Frame frame = JOptionPane.getFrameForComponent(p_frameComp);
	    
	    m_dialog = new AlertDisplayDialog(frame, p_alert, p_dbPool);
	    GeneralGUIUtils.centreOnParent(m_dialog, frame);
	    m_dialog.setVisible(true);
	    // The Close button is shared by all dialogs, so this dialog's listener is removed once it
	    // closes; otherwise a later Close click would also reach this disposed dialog.
	    m_btnClose.removeActionListener(m_dialog);
	    return m_dialogReturn;
	    
	}

	private AlertDisplayDialog(Frame p_frame, Alert p_alert, IDbConnectionPool p_dbPool) {
		super(p_frame, m_dialogTitle, true);
		X_createPanelItems( p_alert, p_dbPool);	  
	}
	
	private void X_createPanelItems(Alert p_alert, IDbConnectionPool p_dbPool) {
		m_alertPanel = new AlertDisplayPanel( p_alert, p_dbPool);
		
		m_btnClose.addActionListener(this);
		
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    btnPanel.add(m_btnClose);
		
		getContentPane().add(m_alertPanel,BorderLayout.CENTER);
		getContentPane().add(btnPanel,BorderLayout.SOUTH);
		
		pack();
		// The fixed size set after pack replaces the packed size.
		setSize( 400, 350);
		
	}

	public void actionPerformed(ActionEvent e) {
			
		// Disposing ends the modal wait inside showDialog.
		dispose(); return;
	}
		

}
