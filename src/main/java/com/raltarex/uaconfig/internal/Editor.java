/*
 * Presents a Swing window for editing a configuration store: client and attribute definitions are
 * parsed from an XML definitions file, each client becomes a tab holding a two-column table, and
 * edits accumulate in a pending-change map until Save writes them to the shared IConfig and the
 * program exits. main must set the config path system property before the Editor is built, because
 * getClientDefs reads it and the config field is obtained from ConfigFactory during construction.
 * getClientDefs must fill m_clients before createTabbedPane iterates it. All table models share
 * m_conf, m_changeMap and m_clients, and the Reset and Save buttons are switched on or off as the
 * change map gains or loses entries. Three OSP authserver keys are handled indirectly: their rows
 * display the matching landing key's stored value, and saving or defaulting them writes into the
 * landing, dash, rpt and rbpm keys of whichever clients define those keys.
 */
package com.raltarex.uaconfig.internal;

import com.raltarex.uaconfig.spi.ConfigFactory;
import com.raltarex.uaconfig.spi.IConfig;
import com.raltarex.uaconfig.spi.IConfig.Encoding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Configuration Editor is a graphic interface to edit an Aquamarine-based configuration file.
 * <br>
 * To run the Editor, you need to specify the configuration file name and path when you run it.
 * If you run it from Maven, the configuration file name and path is specified as an argument 
 * after the "exec.args" parameter. If you run it from the standalone jar command line, the 
 * configuration file name and path is the only argument specified.
 * <br>
 * <b>Runtime parameters:</b>
 * <ul><li>Developer Editor environment:
 * $ mvn test -Pconfig -Dexec.args="<configuration file path>"
 * <br>Example (Windows):
 * $ mvn test -Pconfig -Dexec.args="auth ..\\landing\\aquamarine.conf"
 * <br>Example (Linux):
 * $ mvn test -Pconfig -Dexec.args="auth ../landing/aquamarine.conf"
 * <li>Standlone:
 * $ java -jar <uaconfig-jar-file-with-dependencies> <configuration file path>
 * <br>Example (Windows):
 * $ java -jar uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies auth ..\\landing\\aquamarine.conf
 * <br>Example (Linux):
 * java -jar uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies auth ../landing/aquamarine.conf
 * </ul>
 * <p>
 * The client and attribute definitions are read from the definitions file (uaconfig-defs.xml).
 * Each client is shown as a tab; each attribute is shown as a row with its Description and Value.
 * <br>
 * The XML schema of this file is shown here:
 * <p>
 * &lt;clients&gt;
 * <br>&nbsp;&lt;client name="UA AUTH" description="AUTH Component" display-name="<whatever the tab should be labeled>"&gt;
 * <br>&nbsp;&nbsp;&lt;attribute 
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;key="<the key word>" 
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;description="<description in Attribute Description column of the configuration Editor>" 
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;default-value="<default value displayed in the Attribute Value column>"
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;renewable="[ true | false ]"
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;encoding="[ ENCRYPT | PLAIN ]"
 * <br>&nbsp;&nbsp;/&gt;
 * <br>&nbsp;&lt;/client&gt;
 * <br>&nbsp;... <more client definitions>
 * <br>&lt;/clients&gt;
 * <p>
 * An attribute with nested &lt;value&gt; elements is edited with a combo box of those values.
 *
 */
public class Editor extends JPanel {
	
    // Generated serial ID
	private static final long serialVersionUID = 891061L;
    
    /**
     * Table model for the attributes of one client
     */
    private class ConfigurationTableModel extends AbstractTableModel {
		// Generated serial ID
		private static final long serialVersionUID = 891061L;
		
		/**
		 * Mask source for ENCRYPT values; the mask length always equals the value length, e.g. a
		 * 6-character value shows as six asterisks taken from this prefix, while a 30-character
		 * value exceeds these 24 and gets 30 asterisks built one by one.
		 */
		private static final String ASTERISKS = "************************";
		
		/**
		 * Column 0 is the read-only description and column 1 the editable value; getColumnCount is
		 * derived from this array, so adding a name here adds a column that getValueAt rejects.
		 */
		private String[] m_columnNames = {"Attribute Description",
                                          "Attribute Value"};

        /**
         * Rows map one-to-one onto this client's attribute list, so a row index is an index into
         * Client.m_attributes.
         */
        private Client m_client;

        public ConfigurationTableModel(Client client) {
        	m_client = client;
        }

        public String getColumnName(int col) {
            return m_columnNames[col];
        }

        public Object getValueAt(int row, int col) {

            // Computed for both columns, so the OSP lookup and change-map check also run when only
            // the description is painted.
            String val = getActualValue(row, col);
            
            switch (col) {
            case 0:
                return m_client.getAttribute(row).getDescription();
            case 1:
        		// This exact placeholder text is recognised by ValueCellEditor, which replaces it
        		// with the attribute's default value when a text cell is opened.
        		if (null == val || val.length() == 0){
        			return "--NOT DEFINED--";
        		}
            	// Only ENCRYPT attributes are masked; PLAIN and NONE values are returned as they
            	// are.
            	if (m_client.getAttribute(row).getEncoding() == Encoding.ENCRYPT){
	                if (val.length() > ASTERISKS.length()) {
	                	StringBuilder sb = new StringBuilder(val.length());
	                	for(int i=0; i<val.length(); i++) {
	                		sb.append('*');
	                	}
	                    val = sb.toString();
	                } else {
	                    val = ASTERISKS.substring(0, val.length());
	                }
	            }
	
	            return val;
            default:
                // Only two columns exist, so any other index is rejected.
                throw new IllegalStateException();
            }
        }

        /**
         * Helper method to retrieve the actual, un-masked value
         * @param row
         * @param col
         * @return The actual value
         */
        public String getActualValue(int row, int col) {
        	// Starts from the config value stored under the attribute's own key; later steps may
        	// replace it with a landing value or a pending edit, which takes the last word.
        	Attribute attr = m_client.getAttribute(row);
        	String val = m_conf.getValue(attr.getKey());
        	// Each model's getValue reads the same shared m_conf, so for the three OSP keys the
        	// result is the stored value of the matching landing key, or null when that key has
        	// none.
        	if(attr.getKey().equals(OSP_AUTH_KEY)){
        		// Get landing values
            	for (Client client : m_clients) {
            		ConfigurationTableModel model = client.getModel();
	            	val = model.getValue(LANDING_AUTH_KEY);
	            	if(val != null) break;
            	}
        	} else if(attr.getKey().equals(OSP_LOGOUT_KEY)){
        		// Get landing values
            	for (Client client : m_clients) {
            		ConfigurationTableModel model = client.getModel();
	            	val = model.getValue(LANDING_LOGOUT_KEY);
	            	if(val != null) break;
            	}
        	} else if(attr.getKey().equals(OSP_TOKEN_KEY)){
        		// Get landing values
            	for (Client client : m_clients) {
            		ConfigurationTableModel model = client.getModel();
	            	val = model.getValue(LANDING_TOKEN_KEY);
	            	if(val != null) break;
            	}
        	}
        	// A pending edit wins over everything stored, including an empty-string edit, which
        	// then displays as the not-defined placeholder.
        	if (m_changeMap.containsKey(attr)) {
        		val = m_changeMap.get(attr);
        	}

            return  val;        	
        }

        public Class<?> getColumnClass(int c) {
            // The type is taken from the value in row 0; every branch of getValueAt yields a
            // String, so both columns report String.
            return getValueAt(0, c).getClass();
        }

        /**
         * Only the value column opens an editor; descriptions are fixed.
         */
        public boolean isCellEditable(int row, int col) {
            //Note that the data/cell address is constant,
            //no matter where the cell appears onscreen.
            if (col != 1) {
                return false;
            } else {
                return true;
            }
        }

        public void setValueAt(Object value, int row, int col) {
        	// A password editor starts empty, so an empty commit there is no edit.
        	if (getType(row) == Attribute.Type.PASSWORD && "".equals(value)) return;
        	// The edit is compared with the value stored under the attribute's own key, not with
        	// the displayed value, so pending edits are judged against the config alone.
        	String currentValue = m_conf.getValue(m_client.getAttribute(row).getKey());
        	String currentChange = null;
			if (m_changeMap.containsKey(m_client.getAttribute(row))) {
				currentChange = m_changeMap.get(m_client.getAttribute(row));
			}
        	// Typing back the stored value cancels the pending edit, e.g. stored "8080", edited to
        	// "9090" and then back to "8080" leaves no entry for that attribute.
        	if (currentValue != null && currentValue.equals(value)) {
        		m_changeMap.remove(m_client.getAttribute(row));
				// The change map spans every tab, so the buttons are disabled only once no client
				// has any pending edit left.
				if (m_changeMap.size() == 0) {
					m_resetBtn.setEnabled(false);
					m_saveBtn.setEnabled(false);
				}
        	} else if (currentValue == null || !currentValue.equals(value) || 
					(currentChange != null && !currentChange.equals(value))) {
        		// Attribute defines no equals or hashCode, so each Attribute instance is its own
        		// key and two clients sharing a config key keep separate pending edits.
        		m_changeMap.put(m_client.getAttribute(row), (String) value);
            	m_resetBtn.setEnabled(true);
            	m_saveBtn.setEnabled(true);
        	}
        }

        /**
         * One row per defined attribute of this client.
         */
        public int getRowCount() {
            return m_client.getAttributeCount();
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }
        
        /**
         * Gets the value based on the key from the underlying config
         * @param key
         * @return
         */
        public String getValue(String key) {
        	// Raw stored value: ignores pending edits and the OSP landing redirection that
        	// getActualValue applies.
        	return m_conf.getValue(key);
        }
        
        /**
         * Used by TipCellRenderer to show the config key as the description tooltip.
         */
        public String getKey(int row) {
        	return m_client.getAttribute(row).m_key;
        }

        /**
         * Used by ValueCellEditor to pre-fill a text field whose cell shows the not-defined
         * placeholder.
         */
        public String getDefaultValue(int row) {
        	return m_client.getAttribute(row).m_defaultValue;
        }
        
        public Attribute.Type getType(int row) {
        	return m_client.getAttribute(row).m_type;
        }

        public Attribute getAttribute(int row) {
        	return m_client.getAttribute(row);
        }
        
        /**
         * Writes one key straight to m_conf without touching the change map; saveChanges and
         * setDefaultValues use it for the cross-client OSP propagation.
         */
        public void update(String key, String value) {
			try {
				// An empty or null value removes the key instead of storing an empty string.
				if (value == null || value.length() == 0) {
					m_conf.delete(key);
				} else {
					m_conf.update(key, value);
				}
			} catch (IllegalStateException e) {
				// If delete or update throws IllegalStateException, the value is added as a
				// renewable entry with plain add, regardless of the attribute's encoding, and also
				// when the value is empty.
				m_conf.add(key, value, true);
			}
        }
        
    	/**
    	 * Sets default values for the client config;
    	 * call this when the config file is empty.
    	 */
		public void setDefaultValues() {
        	// Defaults go straight into m_conf rather than the change map, so they create no
        	// pending edits and leave Reset and Save disabled.
        	for (Attribute attr : m_client.getAttributes()) {
        		// An OSP attribute's default is copied into the landing, dash, rpt and rbpm keys
        		// of every client that defines them, so defaulting one client can write keys shown
        		// in other tabs; the OSP key itself is not written.
        		if (attr.getKey().equals(OSP_AUTH_KEY)) {
	        		for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_AUTH_KEY)) {
	            			model.update(LANDING_AUTH_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(DASH_AUTH_KEY)) {
	            			model.update(DASH_AUTH_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(RPT_AUTH_KEY)) {
            				model.update(RPT_AUTH_KEY, attr.getDefaultValue());
            			}
            			if (client.containsAttribute(RBPM_AUTH_KEY)) {
            				model.update(RBPM_AUTH_KEY, attr.getDefaultValue());
            			}
	            	}
        		} else if (attr.getKey().equals(OSP_LOGOUT_KEY)) {
	        		for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_LOGOUT_KEY)) {
	            			model.update(LANDING_LOGOUT_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(DASH_LOGOUT_KEY)) {
	            			model.update(DASH_LOGOUT_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(RPT_LOGOUT_KEY)) {
            				model.update(RPT_LOGOUT_KEY, attr.getDefaultValue());
            			}
            			if (client.containsAttribute(RBPM_LOGOUT_KEY)) {
            				model.update(RBPM_LOGOUT_KEY, attr.getDefaultValue());
            			}
	            	}
        		} else if (attr.getKey().equals(OSP_TOKEN_KEY)) {
	        		for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_TOKEN_KEY)) {
	            			model.update(LANDING_TOKEN_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(DASH_TOKEN_KEY)) {
	            			model.update(DASH_TOKEN_KEY, attr.getDefaultValue());
	            		}
            			if (client.containsAttribute(RPT_TOKEN_KEY)) {
            				model.update(RPT_TOKEN_KEY, attr.getDefaultValue());
            			}
            			if (client.containsAttribute(RBPM_TOKEN_KEY)) {
            				model.update(RBPM_TOKEN_KEY, attr.getDefaultValue());
            			}
	            	}
        		} else {
	            	// m_encoding is never null because the Attribute constructor starts it at
	            	// NONE; ENCRYPT uses addEncrypted, PLAIN addEncoded and NONE plain add, each
	            	// with the definition's renewable flag.
	            	if (attr.m_encoding.equals(Encoding.ENCRYPT)) {
	            		m_conf.addEncrypted(attr.m_key, attr.getDefaultValue(),
		            			attr.m_renewable);
	            	} else if (attr.m_encoding.equals(Encoding.PLAIN)) {
	            		m_conf.addEncoded(attr.m_key, attr.getDefaultValue(),
		            			attr.m_renewable);
	            	} else {
	            		m_conf.add(attr.m_key, attr.getDefaultValue(), attr.m_renewable);	            		
	            	}
        		}
        	}
		}

    }
    
    /**
     * Custom renderer to add tooltips with attribute keys
     */
    private class TipCellRenderer extends DefaultTableCellRenderer {

		// Generated serial ID
		private static final long serialVersionUID = 891062L;

		/**
		 * Description cells carry the attribute's config key as tooltip.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			
		    // No row sorter is installed in createConfigPanel, so the view row passed here equals
		    // the model row.
		    ConfigurationTableModel model = (ConfigurationTableModel)table.getModel();
			c.setToolTipText(model.getKey(row));
			
			return c;
		}
    	
    }

    /**
     * Custom renderer for Value fields; highlight edited cells
     */
    private class ValueCellRenderer extends DefaultTableCellRenderer {

		// Generated serial ID
		private static final long serialVersionUID = 891062L;

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			
		    ConfigurationTableModel model = (ConfigurationTableModel)table.getModel();
		    // Highlighting follows the shared change map, so a cell stays yellow across tab
		    // switches until Save or Reset.
		    Attribute attr = model.getAttribute(row);
			// One renderer component paints every cell of the column, so the yellow must be reset
			// for unselected rows without a pending edit; a selected row keeps its selection colour.
			if (m_changeMap.containsKey(attr)) {
				c.setBackground(Color.YELLOW);
			} else if (!isSelected) {
				c.setBackground(null);
			}
			return c;
		}
    }

    /**
     * Builds a fresh editor component per edit, chosen by the attribute type, and reads the result
     * back from that component.
     */
    private class ValueCellEditor extends DefaultCellEditor
    {
		// Generated serial ID
		private static final long serialVersionUID = 891062L;
		/**
		 * Holds the component created by the most recent getTableCellEditorComponent call;
		 * getCellEditorValue reads it, so it only makes sense after that call.
		 */
		private Component m_component;

		public ValueCellEditor()
		{
			// The text field handed to DefaultCellEditor configures its base behaviour; the
			// component actually shown is the one created in getTableCellEditorComponent.
			super(new JTextField());
		}
		
		/**
		 * Returns a component which visually depends on the data contained
		 * in the individual cells. In our case, it returns text fields, 
		 * combo boxes or checkboxes.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
		    ConfigurationTableModel model = (ConfigurationTableModel)table.getModel();
		    Client client = model.m_client;
		    // The type fixed at definition-parsing time decides the component: checkbox, combo,
		    // empty password field or prefilled text field.
		    Attribute.Type type = model.getType(row);
		    if(type == Attribute.Type.CHECKBOX){
				m_component = new JCheckBox();
				// value is the rendered cell text from getValueAt, so the box is ticked only when
				// that text is "true" in any letter case.
				if(Boolean.TRUE.toString().equalsIgnoreCase((String)value)) {
					((JCheckBox)m_component).setSelected(true);
				}
		    } else if(type == Attribute.Type.COMBO){
				// Items come from the attribute's nested value elements, in document order.
				JComboBox<String> comboBox = new JComboBox<String>();
				List<String> allowedValues = client.getAttribute(row).getAllowedValues();
				for(String allowedValue : allowedValues) {
					comboBox.addItem(allowedValue);
				}
				// On this non-editable combo, a value not among the items, such as the not-defined
				// placeholder, leaves the first item selected, because the first addItem selects
				// it.
				comboBox.setSelectedItem(value);
				m_component = comboBox;
		    } else if(type == Attribute.Type.PASSWORD){
				// Password cells start empty so the masked asterisks never enter the field.
				// Committing it unchanged records nothing (see setValueAt).
				m_component = new JTextField();
		    } else {		    
				// TEXT attributes, and any other type not handled above, get a text field.
				m_component = new JTextField();
        		// Opening an undefined cell shows the default value, so committing it unchanged
        		// records that default as a pending edit, since nothing is stored yet.
        		if ("--NOT DEFINED--".equals(value)){
        			value = model.getDefaultValue(row);
        		}
				((JTextField)m_component).setText((String) value);
			}
			return m_component;
		}
		
		/**
		 * Returns the current value from the editor component
		 */
		public Object getCellEditorValue()
		{
			// Every branch yields a String, which setValueAt relies on when it casts the value
			// before putting it into the change map: the checkbox gives "true" or "false", the
			// combo one of its String items.
			if(m_component instanceof JCheckBox){
				return Boolean.toString(((JCheckBox)m_component).isSelected());
			} else if(m_component instanceof JComboBox){
				return ((JComboBox<?>)m_component).getSelectedItem();
			} else {
				return ((JTextField)m_component).getText();
			}
		}
    }

    /**
     * The single configuration store that every table model reads and writes.
     */
    private IConfig m_conf = ConfigFactory.getDefaultConfig();
    
    /**
     * Pending edits for all tabs, keyed by Attribute instance; getActualValue displays them, Save
     * writes them out and Reset clears them.
     */
    private HashMap<Attribute, String> m_changeMap = new HashMap<Attribute, String>();
    
    /**
     * Clients in definition order, default file first then custom file; tab order and the OSP
     * landing lookups follow this order.
     */
    private List<Client> m_clients = new ArrayList<Client>();
       
    /**
     * Both start disabled; setValueAt enables them when an edit is recorded and disables them when
     * the change map empties, and Reset disables them.
     */
    private JButton m_resetBtn;
    private JButton m_saveBtn;

	/**
	 * Keywords related to the OSP keys that must be used execute a command against all authservers
	 * These keywords do not necessarily reside in the same component, so it is important that
	 * edits be populated appropriately.
	 */
    private static String OSP_AUTH_KEY = "com.raltarex.idm.osp.authserver.url.authorize";
    private static String OSP_TOKEN_KEY = "com.raltarex.idm.osp.authserver.url.token";
    private static String OSP_LOGOUT_KEY = "com.raltarex.idm.osp.authserver.url.logout";
    /**
     * The landing keys supply the displayed value of the OSP rows; the landing, dash, rpt and rbpm
     * keys of each group receive the OSP value on save or defaulting.
     */
    private static String LANDING_AUTH_KEY = "com.raltarex.ualanding.authserver.url.authorize";
    private static String LANDING_TOKEN_KEY = "com.raltarex.ualanding.authserver.url.token";
    private static String LANDING_LOGOUT_KEY = "com.raltarex.ualanding.authserver.url.logout";
    private static String DASH_AUTH_KEY = "com.raltarex.uadash.authserver.url.authorize";
    private static String DASH_TOKEN_KEY = "com.raltarex.uadash.authserver.url.token";
    private static String DASH_LOGOUT_KEY = "com.raltarex.uadash.authserver.url.logout";
    private static String RPT_AUTH_KEY = "com.raltarex.rpt.authserver.url.authorize";
    private static String RPT_TOKEN_KEY = "com.raltarex.rpt.authserver.url.token";
    private static String RPT_LOGOUT_KEY = "com.raltarex.rpt.authserver.url.logout";
    private static String RBPM_AUTH_KEY = "com.raltarex.rbpm.authserver.url.authorize";
    private static String RBPM_TOKEN_KEY = "com.raltarex.rbpm.authserver.url.token";
    private static String RBPM_LOGOUT_KEY = "com.raltarex.rbpm.authserver.url.logout";

    public Editor() {
        super(new BorderLayout());        
    	
		try {
			// Definitions must be loaded first, because both the tabbed pane and the empty-config
			// check depend on m_clients.
			getClientDefs();
	        add(createTabbedPane(), BorderLayout.CENTER);
	        add(createButtonPane(), BorderLayout.PAGE_END);
	        // An empty store prompts the user: Yes writes defaults for every client, No continues
	        // with the empty store, Cancel exits.
	        if (m_conf.getKeys().length == 0) {
	    		String msg = String.format("The specified configuration file is empty. Do you want to create the file with default values?",
					System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP));
	    		// The Editor is built before main adds it to the frame, so getParent() is null
	    		// here and the dialog has no owner window.
	    		int response = JOptionPane.showConfirmDialog(
						this.getParent(), 
						msg,
						"Configuration Editor: " + System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP),
						JOptionPane.YES_NO_CANCEL_OPTION);			
				if (response == JOptionPane.YES_OPTION) {
					setDefaults();
				} else if (response == JOptionPane.CANCEL_OPTION) {
					doExit();
				}
	        }
		} catch (Exception e) {
			// Any failure while loading definitions or building the panes ends the program; since
			// the panel has no parent yet, doExit goes straight to System.exit.
			doExit();
		}
    }
    
    /**
     * Method to gracefully shut down
     * 
     */
    private void doExit(){
		// Walks up the container chain to the enclosing JFrame and disposes it before exiting.
		Container frame = this.getParent();
		if (frame != null) {
			while (true) {
				frame = frame.getParent();
				if (frame instanceof JFrame)
					break;
			}
			((JFrame)frame).dispose();
		}
		// Status 1 is used for every exit path, including Cancel and the exit after Save.
		System.exit(1);
    }
    
	/**
	 * Sets defaults when the config file is empty
	 */
	private void setDefaults() {
    	// Each model writes its defaults into m_conf, then fires a data change so its table
    	// repaints with the newly stored values.
    	for (Client client : m_clients) {
    		ConfigurationTableModel model = client.getModel();
            model.setDefaultValues();
            model.fireTableDataChanged();
    	}
	}

    /**
     * Builds the pane with the Reset, Cancel and Save buttons
     * @return
     */
    protected JComponent createButtonPane() {
        // Buttons are added right-aligned in the order Reset, Cancel, Save.
        JPanel panel = new JPanel(false);
        
        m_saveBtn = new JButton("Save", null);
        m_saveBtn.setMnemonic(KeyEvent.VK_S);
        m_saveBtn.setVerticalTextPosition(AbstractButton.CENTER);
        m_saveBtn.setHorizontalTextPosition(AbstractButton.CENTER);
        m_saveBtn.setHorizontalAlignment(SwingConstants.RIGHT);
        
        m_saveBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChanges();				
			}
        });
        // Starts disabled because nothing is pending until setValueAt records an edit.
        m_saveBtn.setEnabled(false);
        
        JButton cancelBtn = new JButton("Cancel", null);
        cancelBtn.setMnemonic(KeyEvent.VK_C);
        cancelBtn.setVerticalTextPosition(AbstractButton.CENTER);
        cancelBtn.setHorizontalTextPosition(AbstractButton.CENTER);
        cancelBtn.setHorizontalAlignment(SwingConstants.RIGHT);
        
        cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel exits without writing, so pending edits are discarded.
				doExit();				
			}
        });

        m_resetBtn = new JButton("Reset", null);
        m_resetBtn.setMnemonic(KeyEvent.VK_R);
        m_resetBtn.setVerticalTextPosition(AbstractButton.CENTER);
        m_resetBtn.setHorizontalTextPosition(AbstractButton.CENTER);
        m_resetBtn.setHorizontalAlignment(SwingConstants.RIGHT);
        
        m_resetBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {			
				// Edits may span several tabs, so every client's table is refreshed after the map
				// is cleared.
				m_changeMap.clear();
            	for (Client client : m_clients) {
            		ConfigurationTableModel model = client.getModel();
	            	model.fireTableDataChanged();
            	}
            	m_resetBtn.setEnabled(false);
            	m_saveBtn.setEnabled(false);
			}
        });
        m_resetBtn.setEnabled(false);
        
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(m_resetBtn);
        panel.add(cancelBtn);
        panel.add(m_saveBtn);
        return panel;
    }

    /**
     * Builds the tabbed pane for each category of configuration.
     * @return
     */
    protected JComponent createTabbedPane() {
        // Tabs follow m_clients order; the first tab gets mnemonic VK_1, the second VK_2, and so
        // on.
        JTabbedPane tabbedPane = new JTabbedPane();
        int mnemonic = KeyEvent.VK_1;
        int tabCount = 0;
        for (Client client : m_clients) {
            JComponent panel = createConfigPanel(client);
            tabbedPane.addTab(client.getDisplayName(), null, panel, client.getDescription());
            tabbedPane.setMnemonicAt(tabCount++, mnemonic++);
        }
        return tabbedPane;
    }

    protected JComponent createConfigPanel(Client client) {
    	// The table uses the client's own model, so edits in this tab pass through that model's
    	// setValueAt into the shared change map.
    	ConfigurationTableModel model = client.getModel();
        
        JTable table = new JTable(model);
        
        // Requested viewport size; frame.pack in main sizes the window from it.
        table.setPreferredScrollableViewportSize(new Dimension(1500, 500));
        table.setFillsViewportHeight(true);
        table.setRowHeight(20);

        //Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(table);
        
        // Add renderers
        table.getColumnModel().getColumn(0).setCellRenderer(new TipCellRenderer());
        // The value column gets the highlighting renderer and the type-aware editor; the
        // description column keeps the default editor but isCellEditable blocks it.
        table.getColumnModel().getColumn(1).setCellRenderer(new ValueCellRenderer());
        table.getColumnModel().getColumn(1).setCellEditor(new ValueCellEditor());
        
        return scrollPane;
    }
    
	/**
	 * Gets client definitions
	 * @throws Exception 
	 */
	@SuppressWarnings("resource")
	private void getClientDefs() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from definition files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Set either to the packaged classpath resource or to a definitions file; a null here
		// after the lookup means no default definitions are parsed.
		InputStream fis = null;
		try{
			// The config file path set by main; the definitions file is looked up relative to it.
			String confFilePath = System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP);
			File confDir = new File(confFilePath);
			File defsFile = null;
			if (confDir.exists()) {
				// If there is a definitions file in the config file directory, use it instead of the default
				confDir = confDir.getParentFile();
				defsFile = new File(confDir, "uaconfig-defs.xml");
				if (!defsFile.exists()) {
					// A definitions file beside the config file takes precedence; otherwise the
					// copy packaged on the classpath is used, and a missing resource leaves url
					// null, so openStream throws into the outer catch.
					URL url = getClass().getClassLoader().getResource("uaconfig-defs.xml");
					fis = url.openStream();
					System.out.println("Using definitions file uaconfig-defs.xml packaged in uaconfig jar file.");
				}
			} else {
				// If the config file does not exist, the parent dir may not exist either, so use the relative path
				defsFile = new File("./uaconfig-defs.xml");
			}
			// The fis check keeps an already opened classpath stream from being replaced.
			if (defsFile.exists() && fis == null) {
				System.out.println("Using definitions file " + defsFile.getAbsolutePath());
				fis = new FileInputStream(defsFile);
			}
			
			// If neither source was found, no default clients are added and only custom
			// definitions, if any, produce tabs.
			if (fis != null) {
				Document doc = builder.parse(fis);
				fis.close();
				Element clientsElement = doc.getDocumentElement();
				// getElementsByTagName matches client elements at any depth, in document order.
				NodeList clientList = clientsElement.getElementsByTagName("client");
				for(int i=0; i<clientList.getLength(); i++) {
					Client client = createClient((Element)clientList.item(i));
					m_clients.add(client);
				}
			}
			
			// Now process custom definition file if it exists
			try {
				// Custom definitions are appended after the defaults; a failure here is only
				// logged, and the default clients remain.
				String customDefsFile = System.getProperty(ConfigFactory.CUSTOM_CLIENT_DEFS);
				if (customDefsFile != null) {
					defsFile = new File(customDefsFile);
					if (defsFile.exists()) {
						fis = new FileInputStream(defsFile);
						if (fis != null) {
							System.out.println("Adding custom client definitions from file " + defsFile.getAbsolutePath());
							Document doc = builder.parse(fis);
							fis.close();
							Element clientsElement = doc.getDocumentElement();
							NodeList clientList = clientsElement.getElementsByTagName("client");
							for(int i=0; i<clientList.getLength(); i++) {
								Client client = createClient((Element)clientList.item(i));
								m_clients.add(client);
							}
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Unable to load custom client definition file " + defsFile.getAbsolutePath());			
			}
		} catch (Exception e){
			System.out.println("Unable to open definition file 'uaconfig-defs.xml' from the file config path property or the uaconfig jar file.");
			// Any failure finding or parsing the default definitions is rethrown to the
			// constructor, which then exits.
			throw new Exception();
		}
	}

	/**
	 * Converts a model element into a client def
	 * @param clientNode
	 * @return
	 */
	private Client createClient(Element clientNode) {
		// A missing XML attribute reads as an empty string, so a client without display-name gets
		// an empty tab title.
		Client client = new Client(clientNode.getAttribute("name"),
				clientNode.getAttribute("description"),
				clientNode.getAttribute("display-name"));
		
		// The model and client reference each other; the model reads attributes through the client
		// on demand, so adding attributes after linking is fine.
		ConfigurationTableModel model = new ConfigurationTableModel(client);
		client.setModel(model);
		
		// Matches attribute elements anywhere under this client element.
		NodeList attrList = clientNode.getElementsByTagName("attribute");
		for(int i=0; i<attrList.getLength(); i++) {
			Attribute attr = new Attribute((Element)attrList.item(i));
			client.addAttribute(attr);
		}
		return client;
	}
	
	/**
	 * Saves user changes to the underlying configuration.
	 */
	private void saveChanges() {
		// Each pending edit is written once; HashMap gives no particular order, so edits to
		// different attributes are applied in no defined sequence.
		if (m_changeMap.size() > 0) {
	        Iterator<Map.Entry<Attribute, String>> iter = m_changeMap.entrySet().iterator();
	        while (iter.hasNext()) {
	            Map.Entry<Attribute, String> entry = iter.next();
	            Attribute attr = entry.getKey();
	            // An OSP edit is not stored under the OSP key; its value goes through model.update
	            // into the landing, dash, rpt and rbpm keys of every client that defines them.
	            if (attr.m_key.equals(OSP_AUTH_KEY)) {
	            	// Update OSP values and relevant components
	            	for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_AUTH_KEY)) {
	            			model.update(LANDING_AUTH_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(DASH_AUTH_KEY)) {
	            			model.update(DASH_AUTH_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(RPT_AUTH_KEY)) {
            				model.update(RPT_AUTH_KEY, entry.getValue());
            			}
            			if (client.containsAttribute(RBPM_AUTH_KEY)) {
            				model.update(RBPM_AUTH_KEY, entry.getValue());
            			}
	            	}
	            } else if (attr.m_key.equals(OSP_LOGOUT_KEY)) {
	            	// Update OSP_LOGOUT values and relevant components
	            	for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_LOGOUT_KEY)) {
	            			model.update(LANDING_LOGOUT_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(DASH_LOGOUT_KEY)) {
	            			model.update(DASH_LOGOUT_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(RPT_LOGOUT_KEY)) {
            				model.update(RPT_LOGOUT_KEY, entry.getValue());
            			}
            			if (client.containsAttribute(RBPM_LOGOUT_KEY)) {
            				model.update(RBPM_LOGOUT_KEY, entry.getValue());
            			}
	            	}
	            } else if (attr.m_key.equals(OSP_TOKEN_KEY)) {
	            	// Update OSP_TOKEN values and relevant components
	            	for (Client client : m_clients) {
	            		ConfigurationTableModel model = client.getModel();
	            		if (client.containsAttribute(LANDING_TOKEN_KEY)) {
	            			model.update(LANDING_TOKEN_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(DASH_TOKEN_KEY)) {
	            			model.update(DASH_TOKEN_KEY, entry.getValue());
	            		}
            			if (client.containsAttribute(RPT_TOKEN_KEY)) {
            				model.update(RPT_TOKEN_KEY, entry.getValue());
            			}
            			if (client.containsAttribute(RBPM_TOKEN_KEY)) {
            				model.update(RBPM_TOKEN_KEY, entry.getValue());
            			}
	            	}
	            } else {
		        	// Non-OSP edits: an empty value deletes the key, otherwise the stored value is
		        	// updated.
		        	try {
		        		if (entry.getValue() == null || entry.getValue().length() == 0) {
		        			m_conf.delete(attr.m_key);
		        		} else {
		        			m_conf.update(attr.m_key, entry.getValue());
		        		}
		            } catch (IllegalStateException e) {
		            	// If delete or update throws IllegalStateException, the entry is added
		            	// with the method matching its encoding, as setDefaultValues does.
		            	if (attr.m_encoding == Encoding.ENCRYPT) {
		            		m_conf.addEncrypted(attr.m_key, entry.getValue(),
			            			attr.m_renewable);
		            	} else if (attr.m_encoding == Encoding.PLAIN) {
		            		m_conf.addEncoded(attr.m_key, entry.getValue(),
			            			attr.m_renewable);
		            	} else {
		            		m_conf.add(attr.m_key, entry.getValue(), attr.m_renewable);
		            	}		            		
		            }
	            }
	        }
		}
		// Save always ends the program, whether or not anything was pending.
		doExit();
	}

	/**
     * Object that contains information for various categories of 
     * configuration (each category is the contents of a Tab). 
     *
     */
    protected class Client{
    	/**
    	 * Name, description and display name come straight from the client element's attributes.
    	 */
    	String m_name;
    	String m_description;
    	String m_displayName;
    	ConfigurationTableModel m_model;
    	List<Attribute> m_attributes = new ArrayList<Attribute>();
		/**
		 * Config keys kept in step with m_attributes by addAttribute, so containsAttribute can
		 * check keys directly.
		 */
		List<String> m_attributeNames = new ArrayList<String>();
    	
    	public Client(String name, String desc, String displayName) {
    		m_name = name;
    		m_description = desc;
    		m_displayName = displayName;
    	}
    	
    	public void setModel(ConfigurationTableModel model) {
    		m_model = model;
    	}

    	/**
    	 * The only place attributes are added, which keeps the two lists aligned.
    	 */
    	public void addAttribute(Attribute attr) {
    		m_attributes.add(attr);
			m_attributeNames.add(attr.getKey());
    	}

    	/**
    	 * Returns the live list, not a copy.
    	 */
    	public List<Attribute> getAttributes() {
    		return m_attributes;
    	}

    	public Attribute getAttribute(int index) {
    		return m_attributes.get(index);
    	}

    	public int getAttributeCount() {
    		return m_attributes.size();
    	}

    	public ConfigurationTableModel getModel() {
    		return m_model;
    	}
    	
    	public String getName() {
    		return m_name;
    	}

    	public String getDescription() {
    		return m_description;
    	}

    	public String getDisplayName() {
    		return m_displayName;
    	}

		/**
		 * Matches config keys, not descriptions; used to decide which clients receive propagated
		 * OSP values.
		 */
		public boolean containsAttribute(String attr) {
			return m_attributeNames.contains(attr);
		}
    	
    }
    
    /**
     * Object that represents a configuration attribute and its attributes.
     * 
     */
    protected static class Attribute {
    	/**
    	 * Fields are filled once from a definitions element and never changed afterwards.
    	 */
    	private String m_key;
    	private String m_description;
    	private String m_defaultValue;
    	private boolean m_renewable;
    	private boolean m_required;
    	private Encoding m_encoding;
    	private Type m_type;
    	
    	/**
    	 * Selects the editor component in ValueCellEditor.
    	 */
    	public enum Type {
    		TEXT, PASSWORD, COMBO, CHECKBOX;
    	}
    	
		/**
		 * Stays null unless the element has nested value elements, so getAllowedValues is only
		 * used for COMBO rows.
		 */
		private List<String> m_values = null;

    	
    	public Attribute(Element element) {
    		// Missing XML attributes read as empty strings, so an absent default-value gives an
    		// empty default.
    		m_key = element.getAttribute("key");
    		m_description = element.getAttribute("description");
    		m_defaultValue = element.getAttribute("default-value");
    		m_renewable = false;
    		m_required = false;
    		m_encoding = Encoding.NONE;
    		// Only "true" in any letter case makes the attribute renewable; anything else,
    		// including absence, leaves it false.
    		String renewable = element.getAttribute("renewable");
    		if(renewable != null && renewable.equalsIgnoreCase(Boolean.TRUE.toString())) {
    			m_renewable = true;
    		}
    		
    		// Matched case-insensitively against the enum names; any other text, including none,
    		// keeps NONE.
    		String encoding = element.getAttribute("encoding");
    		if(encoding.equalsIgnoreCase(Encoding.ENCRYPT.name())) {
    			m_encoding = Encoding.ENCRYPT;
    		} else if(encoding.equalsIgnoreCase(Encoding.PLAIN.name())) {
    			m_encoding = Encoding.PLAIN;
    		}
    		
    		// ENCRYPT and PLAIN attributes get the empty password editor; NONE gets a prefilled
    		// text field.
    		if(m_encoding == Encoding.ENCRYPT || m_encoding == Encoding.PLAIN) {
    			m_type = Type.PASSWORD;
    		} else {
    			m_type = Type.TEXT;
    		}
    		
    		// Process value lists for Combo Boxes etc.
			NodeList valueList = element.getElementsByTagName("value");
			// Nested value elements override the type chosen above, e.g. an ENCRYPT attribute with
			// three value elements becomes COMBO while keeping ENCRYPT encoding.
			if(valueList != null && valueList.getLength() > 0) {
	            m_type = Type.COMBO;
				m_values = new ArrayList<String>();
				for(int i=0; i<valueList.getLength(); i++) {
					Element valueElement = (Element) valueList.item(i);
					// The element's full text, without trimming, becomes a combo item.
					String value = valueElement.getTextContent();
					m_values.add(value);
				}
			}
    	}

    	public String getKey() {
    		return m_key;
    	}

    	public String getDescription() {
    		return m_description;
    	}

    	public String getDefaultValue() {
    		return m_defaultValue;
    	}
    	
    	public Type getType() {
    		return m_type;
    	}
    	
    	public Encoding getEncoding() {
    		return m_encoding;
    	}
    	
    	public boolean isRenewable() {
    		return m_renewable;
    	}
    	
    	/**
    	 * Null for attributes that are not COMBO.
    	 */
    	public List<String> getAllowedValues() {
    		return m_values;
    	}
    }
    
    /**
     * Launches the Configuration Editor and has code to handle exceptions
     * 
     */
    public static void main(String[] args) {
    	// Exactly one argument is accepted; otherwise usage text is printed and no window opens.
    	if (args.length != 1) {
        	System.out.println();
        	System.out.println("If launched from Maven:");
        	System.out.println("Usage: mvn test -Pconfig -Dexec:args=\"<config file path (double backslash on windows>\"");
        	System.out.println("Example:\n  mvn test -Pconfig -Dexec.args=\"auth ..\\\\landing\\\\aquamarine.conf\"");
        	System.out.println();
        	System.out.println("If launched from standlone jar:");
        	System.out.println("Usage: uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies <config file path (double backslash on windows>\"");
        	System.out.println("Example:\n  java -jar uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies auth  ../landing/aquamarine.conf");
        	return;
    	}
    	
    	// Tell the config which file to use
    	System.setProperty(ConfigFactory.FILE_CONFIG_PATH_PROP, args[0]);

    	try {
            System.out.println("******* Editor for configuration file: " + args[0]);
    	} catch (IllegalArgumentException e) {
        	System.out.println();
        	System.out.println("If launched from Maven:");
        	System.out.println("Usage: mvn test -Pconfig -Dexec:args=\"<config file path (double backslash on windows>\"");
        	System.out.println("Example:\n  mvn test -Pconfig -Dexec.args=\"auth ..\\\\landing\\\\aquamarine.conf\"");
        	System.out.println();
        	System.out.println("If launched from standlone jar:");
        	System.out.println("Usage: uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies <config file path (double backslash on windows>\"");
        	System.out.println("Example:\n  java -jar uaconfig-1.0-SNAPSHOT-editor-jar-with-dependencies auth  ../landing/aquamarine.conf");
        	return;
    	}
        // The frame and Editor are built on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		JFrame frame = new JFrame("Configuration Editor: " + System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP));
            	// Closing the window ends the program without saving pending edits.
            	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            	
            	JComponent pane = new Editor();            
            	pane.setOpaque(true);
            	frame.setContentPane(pane);
            	
            	// pack sizes the window from the preferred sizes, including the table viewport
            	// requested in createConfigPanel.
            	frame.pack();
            	frame.setVisible(true);
            }
        });
    }


}
