/*
 * Renders column headers in bold, with colours taken from a plain JLabel's swapped colours pushed
 * further apart in brightness. The colours and font are static and shared by all instances. They
 * are computed once when the class loads and again on each updateUI. GUI_ header colours, when
 * defined, override the colours but not the font.
 */
package telvilia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import telvilia.util.UTIL_;

public class TableHeaderRenderer extends DefaultTableCellRenderer {

	private static Color abgcolor;
	private static Color afgcolor;
	private static Font afont;

	static {
		TableHeaderRenderer.forUpdateUI();
	}

	/**
	 * @param table JTable
	 * @param value Object
	 * @param isSelected boolean
	 * @param hasFocus boolean
	 * @param row int
	 * @param column int
	 * @return Component
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);

		// The same renderer instance is returned for every header, so colours and font are reset
		// on each call.
		setBackground(abgcolor);
		setForeground(afgcolor);
		setFont(afont);

		if (GUI_.IsTableHeaderColorsDefined()) {

			setForeground(GUI_.COLOR_TableHeaderFore);
			setBackground(GUI_.COLOR_TableHeaderBack);
		}

		return this;
	}

	public void updateUI() {

		TableHeaderRenderer.forUpdateUI();
		super.updateUI();
	}

	//private

	private static void forUpdateUI() {

		JLabel alabel = new JLabel();

		//one color is bg and other is fg

		abgcolor = alabel.getForeground();
		afgcolor = alabel.getBackground();

		// The darker of the two colours is darkened twice more and the other is brightened twice,
		// which widens the contrast.
		boolean bgisdarker = UTIL_.GetBrightness(abgcolor) < UTIL_
				.GetBrightness(afgcolor);
		if (bgisdarker) {
			afgcolor = afgcolor.brighter().brighter();
			abgcolor = abgcolor.darker().darker();
		} else {

			afgcolor = afgcolor.darker().darker();
			abgcolor = abgcolor.brighter().brighter();
		}

		afont = new Font(alabel.getFont().getName(), Font.BOLD, alabel.getFont().getSize());
	}

	/**
	 * Line height of the bold header font.
	 */
	public static int GetHeight() {

		JLabel alabel = new JLabel("XXX");
		FontMetrics fm = alabel.getFontMetrics(afont);

		return fm.getHeight();
	}

	public static Color GetForegroundColor() {

		return afgcolor;
	}

	public static Color GetBackgroundColor() {

		return abgcolor;
	}
}
