package com.talnoro.ghviewer.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ComponentWithHeader is a Panel that is simply a container for another component which provides a label
 * to identify the name of the contained component.
 */
public class ComponentWithHeader extends JPanel {


	private Component m_underlyingComponent;

	/**
	 * The label sits in a green etched bar above comp, in bold 9pt blue. comp fills the centre and
	 * is kept for getUnderlyingComponent.
	 */
	public ComponentWithHeader( Component comp, String title ) {
		super();
		setLayout( new BorderLayout() );

		m_underlyingComponent = comp;

		JLabel lbl = new JLabel( title );
		lbl.setFont( new Font("SansSerif", Font.BOLD, 9) );
		lbl.setForeground( Color.BLUE );


		JPanel titlePanel = new JPanel();
		titlePanel.setOpaque(true);
		titlePanel.setBackground( new Color(172, 224, 171) ); //light green hue
		titlePanel.add( lbl );
		titlePanel.setBorder( BorderFactory.createEtchedBorder() );

		this.add( titlePanel, BorderLayout.NORTH );
		this.add( comp, BorderLayout.CENTER );
	}

	public Component getUnderlyingComponent() {
		return m_underlyingComponent;
	}






}
