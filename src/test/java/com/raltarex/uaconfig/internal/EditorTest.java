/*
 * Builds an Editor from a definitions file and a stored configuration in a temporary folder, then
 * searches its Swing tree for tabs, tables and buttons. It checks cell values, tooltips and when
 * Reset and Save are enabled as a value is edited, reset, and a password cell is committed
 * untouched.
 */
package com.raltarex.uaconfig.internal;

import com.raltarex.uaconfig.spi.ConfigFactory;
import com.raltarex.uaconfig.spi.CryptoUtils;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private void write(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Depth-first search that returns the first component of the type; a non-null text is compared
	 * with the JButton text, so text is only for buttons, and null takes the first match.
	 */
	private static <T> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void testOpenEditAndReset() throws Exception {
		// The three clients become three tabs in this order, titled by display-name, as the
		// "Landing" check on tab 1 shows.
		write(new File(m_folder.getRoot(), "uaconfig-defs.xml"),
				"<clients>\n" +
				" <client name=\"APP\" description=\"Application\" display-name=\"App\">\n" +
				"  <attribute key=\"app.secret\" description=\"Secret\" encoding=\"ENCRYPT\"/>\n" +
				"  <attribute key=\"app.mode\" description=\"Mode\" default-value=\"fast\"><value>fast</value><value>safe</value></attribute>\n" +
				" </client>\n" +
				" <client name=\"LANDING\" description=\"Landing\" display-name=\"Landing\">\n" +
				"  <attribute key=\"com.raltarex.ualanding.authserver.url.authorize\" description=\"Landing URL\"/>\n" +
				" </client>\n" +
				" <client name=\"OSP\" description=\"Authentication\" display-name=\"OSP\">\n" +
				"  <attribute key=\"com.raltarex.idm.osp.authserver.url.authorize\" description=\"URL\"/>\n" +
				" </client>\n" +
				"</clients>\n");
		File conf = new File(m_folder.getRoot(), "editor.conf");
		// The secret is stored only enciphered, with ':' escaped as "\:" for the properties
		// format.
		write(conf, "app.secret._attr_value=" + CryptoUtils.encipher("hidden".getBytes("UTF-8")).replace(":", "\\:") + "\n" +
				"app.secret._attr_encoding=ENCRYPT\n" +
				"app.mode._attr_value=fast\n" +
				"com.raltarex.ualanding.authserver.url.authorize._attr_value=https\\://landing/authorize\n");

		String saved = System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP);
		// The path is set only around the constructor, so the test relies on Editor reading it
		// there.
		System.setProperty(ConfigFactory.FILE_CONFIG_PATH_PROP, conf.getPath());
		Editor editor;
		try {
			editor = new Editor();
		} finally {
			System.setProperty(ConfigFactory.FILE_CONFIG_PATH_PROP, saved);
		}

		JTabbedPane tabs = find(editor, JTabbedPane.class, null);
		Assert.assertEquals(3, tabs.getTabCount());
		Assert.assertEquals("Landing", tabs.getTitleAt(1));
		// Each tab is a JScrollPane whose view is the client's JTable.
		JTable app = (JTable) ((JScrollPane) tabs.getComponentAt(0)).getViewport().getView();
		TableModel model = app.getModel();
		Assert.assertEquals("Secret", model.getValueAt(0, 0));
		// Column 0 holds the description; the encrypted value is shown masked as six asterisks.
		Assert.assertEquals("******", model.getValueAt(0, 1));
		// The description cell's tooltip is the attribute key.
		Assert.assertEquals("app.secret", ((JComponent) app.prepareRenderer(app.getCellRenderer(0, 0), 0, 0)).getToolTipText());
		TableModel osp = ((JTable) ((JScrollPane) tabs.getComponentAt(2)).getViewport().getView()).getModel();
		// The OSP attribute has no stored value, yet shows the Landing URL stored under the
		// landing key.
		Assert.assertEquals("https://landing/authorize", osp.getValueAt(0, 1));

		JButton reset = find(editor, JButton.class, "Reset");
		JButton save = find(editor, JButton.class, "Save");
		Assert.assertFalse(save.isEnabled());
		// Row 1 is app.mode; moving it off its stored "fast" enables both buttons.
		model.setValueAt("safe", 1, 1);
		Assert.assertEquals("safe", model.getValueAt(1, 1));
		Assert.assertTrue(reset.isEnabled() && save.isEnabled());
		// Reset brings back the stored value and disables both buttons again.
		reset.doClick();
		Assert.assertEquals("fast", model.getValueAt(1, 1));
		Assert.assertFalse(reset.isEnabled() || save.isEnabled());

		// The password editor starts empty: committing it untouched keeps the stored secret.
		app.editCellAt(0, 1);
		app.getCellEditor().stopCellEditing();
		Assert.assertEquals("******", model.getValueAt(0, 1));
		Assert.assertFalse(save.isEnabled());
	}
}
