/*
 * Shows a two-field logon dialog and returns what the user typed as Credentials, or null if the
 * dialog was cancelled or closed. Each public static entry point picks a Mode, which the
 * constructor maps to labels, masking and button texts before building a CuaLogonPanel and wiring
 * the buttons and window close. Both buttons and the close box set the credentials field and then
 * dispose the dialog. showDialog centres and shows the dialog, waits until it is closed, and then
 * reads that field.
 */
package selveria.cfmu.chmi.view;

import selveria.cfmu.chmi.model.Credentials;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CuaLogonDialog extends StandardDialog {
	private static final long serialVersionUID = 1L;
	private static final String DIALOG_TITLE = "Welcome to NM";
	private static final String DIALOG_PRIMARY_TEXT = "NM Authentication";
	private static final String DIALOG_USERNAME = "User name";
	private static final String DIALOG_NEW_PIN_CODE = "Enter new PIN code";
	private static final String DIALOG_LOG_ON = "Log on";
	private static final String DIALOG_OK = "Ok";
	private static final String DIALOG_CANCEL = "Cancel";
	private static final String DIALOG_CLOSE = "Close";
	private static final String DIALOG_PASSWORD = "Password";
	private static final String DIALOG_PASSCODE = "Passcode";
	private static final String DIALOG_NEXT_PASSCODE = "Next passcode";
	private static final String DIALOG_CONFIRM_NEW_PIN = "Confirm new PIN code";

	/**
	 * Selects which labels, masked fields and button texts the constructor uses; the two password
	 * modes are configured identically.
	 */
	private enum Mode {
		WWWPassword,
		ProxyPassword,
		AcePasscode,
		AceNextPasscode,
		AceNewPin
	}

	/**
	 * Pre-fills and locks the user name when previousUserName is not null; returns null if the
	 * user closes or cancels.
	 */
	public static Credentials showWWWPasswordDialog(
								String message,
								String previousUserName,
								Frame parent,
								boolean modal) {
		return showDialog(parent, Mode.WWWPassword, modal, message, previousUserName);
	}

	public static Credentials showProxyPasswordDialog(
								String message,
								String previousUserName,
								Frame parent,
								boolean modal) {
		return showDialog(parent, Mode.ProxyPassword, modal, message, previousUserName);
	}
	
	public static Credentials showAcePasscodeDialog(
								String message,
								String previousUserName,
								Frame parent,
								boolean modal) {
		return showDialog(parent, Mode.AcePasscode, modal, message, previousUserName);
	}
	
	public static Credentials showAceNextPasscodeDialog(
								String message,
								String previousUserName,
								Frame parent,
								boolean modal) {
		return showDialog(parent, Mode.AceNextPasscode, modal, message, previousUserName);
	}
	
	/**
	 * Passes no previous user name, so both masked fields start empty and editable; the cancel
	 * button returns null.
	 */
	public static Credentials showAceNewPincodeDialog(
								String message,
								Frame parent,
								boolean modal) {
		return showDialog(parent, Mode.AceNewPin, modal, message, null);
	}


	
	/**
	 * Set by the button and window-closing handlers just before dispose; null means no answer was
	 * accepted, and it stays null unless the first button is pressed.
	 */
	private Credentials credentials = null;
	
	
	private CuaLogonDialog(
						Frame parent,
						Mode mode,
						boolean modal,
						String message,
						String previousUserName) {
		super(parent);
		
		// Build panel
		String firstLabelText = null;
		String firstFieldText = null;
		boolean firstEncoded = false;
		String secondLabelText = null;
		String secondFieldText = null;
		boolean secondEncoded = false;
		String firstButtonText = null;
		String secondButtonText = null;
		
		// Each case fills every local the panel and buttons need; firstFieldText carries the
		// previous user name, and a non-null value locks the first field in the panel.
		switch (mode) {
		case WWWPassword:
			firstLabelText = DIALOG_USERNAME;
			firstFieldText = previousUserName;
			firstEncoded = false;
			secondLabelText = DIALOG_PASSWORD;
			secondFieldText = null;
			secondEncoded = true;
			firstButtonText = DIALOG_LOG_ON;
			secondButtonText = DIALOG_CLOSE;
			break;
			
		case ProxyPassword:
			firstLabelText = DIALOG_USERNAME;
			firstFieldText = previousUserName;
			firstEncoded = false;
			secondLabelText = DIALOG_PASSWORD;
			secondFieldText = null;
			secondEncoded = true;
			firstButtonText = DIALOG_LOG_ON;
			secondButtonText = DIALOG_CLOSE;
			break;

		case AcePasscode:
			firstLabelText = DIALOG_USERNAME;
			firstFieldText = previousUserName;
			firstEncoded = false;
			secondLabelText = DIALOG_PASSCODE;
			secondFieldText = null;
			secondEncoded = true;
			firstButtonText = DIALOG_LOG_ON;
			secondButtonText = DIALOG_CLOSE;
			break;

		case AceNextPasscode:
			firstLabelText = DIALOG_USERNAME;
			firstFieldText = previousUserName;
			firstEncoded = false;
			secondLabelText = DIALOG_NEXT_PASSCODE;
			secondFieldText = null;
			secondEncoded = true;
			firstButtonText = DIALOG_OK;
			secondButtonText = DIALOG_CLOSE;
			break;

		case AceNewPin:
			firstLabelText = DIALOG_NEW_PIN_CODE;
			firstFieldText = null;
			firstEncoded = true;
			secondLabelText = DIALOG_CONFIRM_NEW_PIN;
			secondFieldText = null;
			secondEncoded = true;
			firstButtonText = DIALOG_OK;
			secondButtonText = DIALOG_CANCEL;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid mode : " + mode);
		}
		
		// The panel is final so the anonymous listeners below can read its fields when a button is
		// pressed or focus arrives.
		final CuaLogonPanel panel = 
				new CuaLogonPanel(
						firstLabelText, 
						firstFieldText, 
						firstEncoded, 
						secondLabelText, 
						secondFieldText, 
						secondEncoded);
		setMainPanel(panel);
		
		JButton firstButton = new JButton(firstButtonText);
		firstButton.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{
						// Reads both fields at press time and trims them, so surrounding blanks
						// never reach the Credentials; the first value comes from the panel even
						// when that field is locked with the previous user name.
						credentials = 
								new Credentials(
										panel.getFirstField().getText().trim(),
										panel.getSecondField().getText().trim());
						// Disposing fires windowClosed, which ends the wait in showDialog.
						dispose();
					}
				});
		firstButton.setDefaultCapable(true);
		
		JButton secondButton = new JButton(secondButtonText);
		secondButton.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{
						credentials = null;
						dispose();
					}
				});
		
		JPanel buttonBar = new JPanel (new FlowLayout(FlowLayout.RIGHT));
		buttonBar.add(firstButton);
		buttonBar.add(secondButton);
		setButtonBar(buttonBar);
		// Makes pressing Enter in the dialog trigger the first button, that is log on or confirm.
		getRootPane().setDefaultButton(firstButton);
		
	    setPrimaryText(DIALOG_PRIMARY_TEXT);
	    // A null message leaves the header's secondary text unset rather than passing null to it.
	    if (message!=null) {
	    	setSecondaryText(message);
	    }
	    
	    setTitle(DIALOG_TITLE);
	    // getIcon throws a RuntimeException if the login image resource is missing, so
	    // construction fails rather than showing the dialog without it.
	    setIcon(
	    		ChmiIconManager.getIcon(
	    				FrameworkIcons.SELVERIA_CFMU_RESOURCES_IMAGES_LOGIN_GIF));
	    
	    // The close box does nothing by itself; the windowClosing handler below turns it into the
	    // same cancel as the second button, clearing credentials before disposing.
	    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	    
	    addWindowListener(
			new WindowAdapter() 
	    { 
	    	public void windowClosing(WindowEvent e) 
	    	{ 
				credentials = null;
				dispose();
	    	} 
	    }); 
    	
    	addFocusListener(
    		new FocusAdapter() 
	        { 
	        	// Forwards focus to the first enabled field; when a previous user name locked the
	        	// first field, the second field (password or passcode) gets focus instead.
	        	public void focusGained(FocusEvent e) 
	        	{
	        		if (panel.firstField.isEnabled()) {
	        			panel.firstField.requestFocusInWindow();
	        		} else if (panel.secondField.isEnabled()) {
	        			panel.secondField.requestFocusInWindow();
	        		}
	        	}
	        });
    
	    // Modality is applied before showDialog calls setVisible; a modal dialog blocks in
	    // setVisible until disposed, a modeless one returns at once.
	    setModal(modal);  
	    // The fixed 380 by 320 size is what showDialog reads to centre the dialog.
	    setSize (380, 320);
	}
	
    public Credentials getCredentials () {
    	return credentials;
    }

    
	/**
	 * Returns only after the dialog is closed, whatever the modal flag, so callers get the final
	 * answer.
	 */
	private static Credentials showDialog(
								Frame parent,
								Mode mode,
								boolean modal,
								String message, 
								String previousUserName)
	{
		CuaLogonDialog standardDialog =
			new CuaLogonDialog(parent, mode, modal, message, previousUserName);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = standardDialog.getSize();
		// Centres on the primary screen: with a 1920 by 1080 screen and the 380 by 320 size, the
		// location is ((1920-380)/2, (1080-320)/2) = (770, 380); the cast truncates the difference
		// before the integer division.
		standardDialog.setLocation((int)(screenSize.getWidth() - size.getWidth()) / 2,
	    		           (int)(screenSize.getHeight() - size.getHeight()) / 2);
		// A secondary loop lets the calling thread block while events keep being dispatched, so
		// the dialog's own buttons still work during the wait.
		final SecondaryLoop answered = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		// Registered before setVisible so the closing of the dialog, by whichever handler disposes
		// it, releases the wait.
		standardDialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				answered.exit();
			}
		});
		standardDialog.setVisible(true);
		if (!modal) {
			// a modeless dialog does not wait for the user: wait here, the events still served, until it is closed
			answered.enter();
		}
		
		// Reads the field set by whichever handler closed the dialog: trimmed credentials for the
		// first button, null for the second button or the close box.
		return standardDialog.getCredentials();
	}
    
    /**
     * Lays out two label-and-field rows in a grid: labels in column 0 anchored right, fields in
     * column 1 stretched to take the extra width.
     */
    private static class CuaLogonPanel extends JPanel {

        private static final long serialVersionUID = -906252097267112765L;

        private JLabel firstLabel;
        private JTextField firstField;
        private JLabel  secondLabel;
        private JTextField secondField;
        
        private CuaLogonPanel (
        					String firstLabelText,
		                    String firstFieldText,
		                    boolean firstEncoded,
		                    String secondLabelText,
		                    String secondFieldText,
		                    boolean secondEncoded) {
            	super();
            	
            	firstLabel = new JLabel(firstLabelText);
            	
            	// A masked field is a JPasswordField, which still answers getText, so the dialog
            	// reads both kinds of field the same way.
            	if (firstEncoded) {
            		firstField = new JPasswordField(20);
            	}
            	else {
                	firstField = new JTextField(20);
            	}
            	
            	// A preset value is shown but neither editable nor enabled, which is also what
            	// makes the focus handler skip to the second field.
            	if (firstFieldText!=null) {
                	firstField.setText(firstFieldText);
                	firstField.setEditable(false);
                	firstField.setEnabled(false);
            	}
            	
            	secondLabel = new JLabel (secondLabelText);
            	
            	if (secondEncoded) {
                	secondField = new JPasswordField("");
            	}
            	else {
                	secondField = new JTextField("");
            	}
            	
            	if (secondFieldText!=null) {
            		secondField.setText(firstFieldText);
                	secondField.setEditable(false);
            	}
            	
            	setLayout(new GridBagLayout());
            	
            	add(firstLabel, 
                            new GridBagConstraints(
                            		0,
                            		0,
                            		1, 
                            		1, 
                            		0.0,
                            		0.0,             
                            		GridBagConstraints.EAST,
                            		GridBagConstraints.NONE,
                            		new Insets(5,5,5,5),
                            		0,
                            		0));
            	
            	// Weight 1.0 in x with fill BOTH gives the field all horizontal growth, while its
            	// label keeps its preferred size.
            	add(firstField, 
                            new GridBagConstraints(
                                    1,
                                    0,
                                    1,
                                    1,
                                    1.0,
                                    0.0,               
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(5,5,5,5),
                                    0,
                                    0));

            	add(secondLabel,
                            new GridBagConstraints(
                                    0,
                                    1,
                                    1,
                                    1,
                                    0.0,
                                    0.0,               
                                    GridBagConstraints.EAST,
                                    GridBagConstraints.NONE,
                                    new Insets(5,5,5,5),
                                    0,
                                    0));

            	add(secondField, 
                            new GridBagConstraints(
                                    1,
                                    1,
                                    1,
                                    1,
                                    1.0,
                                    0.0,               
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(5,5,5,5),
                                    0,
                                    0));
            } // ctor   
        
        public JTextField getFirstField () {
            return firstField;
          }

          public JTextField getSecondField() {
            return secondField;
          }
        
    } // Subclass Panel
}
