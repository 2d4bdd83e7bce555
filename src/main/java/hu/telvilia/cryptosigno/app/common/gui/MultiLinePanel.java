/*
 * Shows text as a vertical stack of transparent labels, one label per line, and rebuilds the
 * labels on each setText call.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.GridLayout;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.util.UTIL_;

public class MultiLinePanel extends JPanel
{
	protected String Text;

	public MultiLinePanel()
	{
		this(null);
	}

	public MultiLinePanel(String text)
	{
		setOpaque(false);

		Text = text;
		if (text!=null)  init(text);
	}

	protected void init(String text)
	{
		Text = text;
		if (UTIL_.Empty(text)) return;

		StringTokenizer stok = new StringTokenizer(text);
		Vector v = new Vector();
		while (stok.hasMoreTokens())
		{
			// The first nextToken call switches the delimiters from whitespace to "|" and newline,
			// so "a|b\nc" gives three labels; empty segments between two delimiters are skipped
			// and leading spaces are kept.
			String line = stok.nextToken("|\n");  // lines are delimited by "|" or newline
			v.add(line);
		}
		int n = v.size();
		setLayout(new GridLayout(n,1));
		for (int i=0;i<n;i++)
		{
			String s = (String)v.elementAt(i);

			// One to three leading spaces are trimmed away, while four or more are kept as
			// indentation; e.g. "  x" becomes "x" but "    x" stays as it is.
			if (s.startsWith(" ")&&(!(s.startsWith("    "))))
			{
				s = s.trim();
			}

			JLabel label = new JLabel(s);
			label.setOpaque(false);
			add(label);
		}

		revalidate();
	}

	public void setText(String text)
	{
		// Removes the old labels first so they do not stack up with the new ones.
		removeAll();
		init(text);
	}

	public String getText()
	{
		return Text;
	}
}
