/*
 * Builds one export document (HTML, CSV, tab-separated plain text or tab-separated "Excel") as
 * text in a single buffer. Callers init a format, may call setTitle then setBody for HTML, append
 * headers and tables, then call finishOutput and read the result. A stack of closing tags records
 * what each HTML step opened, so finishing or ending a table emits the matching close tags in
 * reverse order. The static helpers map a format to a file suffix and a file chooser filter.
 */
package telvilia.ext.client;

import java.awt.Component;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import telvilia.gui.Table;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class DocFormatter
{
	public static final int FORMAT_HTML = 0;
	public static final int FORMAT_CSV = 1;
	public static final int FORMAT_PLAIN = 2;
	public static final int FORMAT_EXCEL = 3;

	/**
	 * One of the FORMAT_ constants; each create method branches on it, and an unknown value yields
	 * empty fragments.
	 */
	private int DocType;
	private String DocTitle;
	/**
	 * Closing tags still owed, pushed as elements open; only the HTML format ever pushes anything,
	 * so for other formats every finish emits nothing.
	 */
	private Vector ClosingStack;
	/**
	 * Accumulates the whole document; each add method appends its finished fragment here.
	 */
	private StringBuffer Output;
	private String TitleTag;//the <title> line, removable from the finished document

	public DocFormatter(int type)
	{
		this.initDocument(type);
	}

	/**
	 * Resets every piece of state, so one instance can be reused for a new document. Only HTML
	 * writes an opening tag and owes "</html>".
	 */
	public void initDocument(int type)
	{
		DocType = type; 	
		DocTitle = new String();
		TitleTag = new String();
		Output = new StringBuffer();
		ClosingStack = new Vector();
		switch (type)
		{
		case FORMAT_HTML: 	
			Output.append("<html>"); 	Output.append(UTIL_.CRLF); 	
			ClosingStack.addElement("</html>");
			break;
		}
	}

	/**
	 * For HTML, writes a head holding the stylesheet link, then the title line after it. That line
	 * is kept in TitleTag so getFinishedDocumentWithoutTitle can strip it. Call this before
	 * setBody so the head comes first.
	 */
	public void setTitle(String title)
	{
		DocTitle = title;
		if(DocType == FORMAT_HTML)
		{
			Output.append("<head>"); Output.append(UTIL_.CRLF);
			Output.append("<link href=\"default.css\" rel=\"Stylesheet\" type=\"text/css\">"); 
			Output.append("</head>"); Output.append(UTIL_.CRLF);
			TitleTag = "<title>"+title+"</title>" + UTIL_.CRLF;
			Output.append(TitleTag);
		}
	}
	/**
	 * The pattern is inserted as given inside the body tag as its attributes; "</body>" is then
	 * owed on the stack.
	 */
	public void setBody(String pattern)
	{
		if(DocType == FORMAT_HTML)
		{
			Output.append("<body " + pattern + ">");
			Output.append(UTIL_.CRLF);
			ClosingStack.addElement("</body>");
		}
	}

	public void finishOutput() {finishOutput(0);}
	/**
	 * Closes every open element above stack index no; 0 closes everything, including the body and
	 * html.
	 */
	public void finishOutput(int no)
	{
		Output.append(createFinishOutput(no));
	}
	private String createFinishOutput(int no)
	{
		StringBuffer buf = new StringBuffer();
		int size = ClosingStack.size();
		// Walks from the top down to index no, so the most recently opened tag is closed first and
		// removed from the stack.
		for(int idx = size-1; idx >= no; idx--)
		{
			String s = (String)ClosingStack.elementAt(idx);
			buf.append(s);
			buf.append(UTIL_.CRLF);
			ClosingStack.removeElementAt(idx);
		}
		return buf.toString();
	}
	public String getFinishedDocument()
	{
		if(Output == null) return "";
		return Output.toString();
	}
	public String getFinishedDocumentWithoutTitle()
	{
		String output = getFinishedDocument();
		output = UTIL_Text.Replace(output, TitleTag, "");
		return output;
	}

	public void addHeader(final String header, final String tag)
	{
		Output.append(createHeader(header, tag));
	}
	private String createHeader(String header, String tag)
	{
	StringBuffer buf = new StringBuffer();
		if(DocType == FORMAT_HTML)
		{
			buf.append("<"); buf.append(tag);buf.append(">");
			buf.append(header);
			buf.append("</"); buf.append(tag); buf.append(">");
			buf.append(UTIL_.CRLF);
		}
		return buf.toString();
	}

	public void addTableWithBorder(Table table){addTable(table, 1,0);}
	public void addTableWithoutBorder(Table table){addTable(table, 0,0);}
	/**
	 * Measures the stack depth before the table header pushes "</table>"; closing back to that
	 * depth shuts only this table. With html and body open, depth is 2, "</table>" lands at index
	 * 2, and createFinishOutput(2) emits just "</table>".
	 */
	public void addTable(Table table, int borderwidth, int delay)
	{
		StringBuffer buf = new StringBuffer();
		int size = ClosingStack.size();
		StringBuffer[] cells  = new StringBuffer[table.getColumnCount()];
		for(int c = 0 ; c < cells.length; c++)
		{
			cells[c] = new StringBuffer();
			// With no border the header cells stay empty, but a header row or line is still
			// written.
			if(borderwidth > 0)
			{
				if(DocType == FORMAT_HTML) 
				{ 
					Font font = table.getColumnHeaderFont(c);
					cells[c].append("<"); cells[c].append("font size");cells[c].append("=");
					// The HTML size is the column header font's point size minus 8; for example a
					// 12 point header gives "font size=4".
					cells[c].append(Integer.toString(font.getSize()-8));
					cells[c].append(">");
					if(font.isBold()) cells[c].append("<b>");
					cells[c].append(table.getColumnHeaderString(c));
					if(font.isBold()) cells[c].append("</b>");
				}
				else  cells[c].append(table.getColumnHeaderString(c));
			}
			UTIL_.LittleSleep(0);
		}
		buf.append(createDetailHeader(cells, borderwidth, 2, 0));
		String[] row = new String[table.getColumnCount()];
		int rowcount = table.getRowCount(); 
		for (int r = 0; r < rowcount; r++) 
		{
			for (int c = 0; c < row.length; c++) 
			{
				// Stays "?" if reading or rendering the cell throws, for example when a null value
				// reaches toString.
				String text = "?";
				try
				{
					Object value = table.getValueAt(r, c);
					TableCellRenderer renderer = table.getCellRenderer(r, c);
					Component rendered = renderer.getTableCellRendererComponent(
							table,
							value, 
							false,//isSelected
							false,//hasFocus
							r, 
							c);
					// Uses the text the table's own renderer shows, so formatted values match the
					// screen; non-label renderers fall back to the raw value.
					if(rendered instanceof JLabel)
					{
						JLabel label = (JLabel)rendered;
						text = label.getText();
					}
					else
					{
						text = value.toString();
					}
				}
				catch(Exception e){}
				row[c] = text;
				UTIL_.LittleSleep(0);
			}
			buf.append(createDetailLine(row));
		}

		buf.append(createFinishOutput(size));
		Output.append(buf.toString());
	}
	public String createDetailHeader(final StringBuffer[] detailheaders,
			int borderwidth, int cellpadding, int cellspacing)
	{
		return createDetailHeader(detailheaders, borderwidth, cellpadding, cellspacing, null);
	}
	/**
	 * Opens the table, so HTML owes "</table>" after this call; the other formats emit a
	 * separator-joined header line, skipped when there are no columns.
	 */
	public String createDetailHeader(final StringBuffer[] detailheaders,
			int borderwidth, int cellpadding, int cellspacing, String width)
	{
	StringBuffer buf = new StringBuffer();
		if(DocType == FORMAT_HTML)
		{
			buf.append("<table border="); buf.append(borderwidth);
			buf.append(" cellpadding="); buf.append(cellpadding);
			buf.append(" cellspacing="); buf.append(cellspacing);
			if(!UTIL_.Empty(width))
			{
				buf.append(" width="); buf.append(width);
			}
			buf.append(">"); buf.append(UTIL_.CRLF);
			ClosingStack.addElement("</table>");
			buf.append("<tr>");
			for(int i = 0; i < detailheaders.length; i++)
			{
				buf.append("<td>");buf.append(detailheaders[i]);buf.append("  </td>");
			}
			buf.append("</tr>");buf.append(UTIL_.CRLF);
		}
		else if(DocType == FORMAT_CSV)
		{
			for(int i = 0; i < detailheaders.length; i++)
			{
				if(i > 0) buf.append(",");
				buf.append(detailheaders[i]);
			}
			if(detailheaders.length > 0)buf.append(UTIL_.CRLF);
		}
		else if(DocType == FORMAT_PLAIN)
		{
			for(int i = 0; i < detailheaders.length; i++)
			{
				if(i > 0) buf.append(UTIL_.TAB);
				buf.append(detailheaders[i]);
			}
			if(detailheaders.length > 0)buf.append(UTIL_.CRLF);
		}
		else if(DocType == FORMAT_EXCEL)
		{
			for(int i = 0; i < detailheaders.length; i++)
			{
				if(i > 0) buf.append(UTIL_.TAB);
				buf.append(detailheaders[i]);
			}
			if(detailheaders.length > 0)buf.append(UTIL_.CRLF);
		}
		return buf.toString();
	}

	public String createDetailLine(final String[] row)
	{
	StringBuffer buf = new StringBuffer();
	boolean rownotempty = false;
		if(DocType == FORMAT_HTML)
		{
			buf.append(UTIL_.TAB); buf.append("<tr>");
			for(int i = 0; i < row.length; i++)
			{
				if(!UTIL_.Empty(row[i])) rownotempty = true;
				buf.append("<td>");
				if(row[i] != null) buf.append(row[i]);
				buf.append("  </td>");
			}
			buf.append("</tr>");buf.append(UTIL_.CRLF);
			// An HTML row whose cells are all empty is dropped completely.
			if(!rownotempty) buf.setLength(0);
		}
		else if(DocType == FORMAT_CSV)
		{
			for(int i = 0; i < row.length; i++)
			{
				if(i > 0) buf.append(",");
				buf.append("\"");
				// Each CSV cell is quoted and inner quotes are doubled: a"b becomes "a""b".
				if(row[i] != null) buf.append(row[i].replace("\"", "\"\""));
				buf.append("\"");
			}
			buf.append(UTIL_.CRLF);
		}
		else if(DocType == FORMAT_PLAIN)
		{
			// Plain and Excel cells are joined by tabs with no quoting, so a tab inside a value
			// shifts later columns.
			for(int i = 0; i < row.length; i++)
			{
				if(i > 0) buf.append(UTIL_.TAB);
				if(row[i] != null) buf.append(row[i]);
			}
			buf.append(UTIL_.CRLF);
		}
		else if(DocType == FORMAT_EXCEL)
		{
			for(int i = 0; i < row.length; i++)
			{
				if(i > 0) buf.append(UTIL_.TAB);
				if(row[i] != null) buf.append(row[i]);
			}
			buf.append(UTIL_.CRLF);
		}
		return buf.toString();
	}

	/**
	 * CSV, plain and any unknown type all map to "txt".
	 */
	public static String getFileSuffix(int type) 
	{
		if(type == FORMAT_HTML) return "htm";
		if(type == FORMAT_CSV) return "txt";
		if(type == FORMAT_PLAIN) return "txt";
		if(type == FORMAT_EXCEL) return "xls";
		return "txt";//default!
	}
	public static FileChooserFilter getFileChooserFilter(int type, final AppAssistant assistant)
	{
		String suffix = getFileSuffix(type);
		return getFileChooserFilter(suffix, assistant);
	}
	/**
	 * "htm" accepts html and htm, "xls" accepts xls, and any other suffix gets a text filter for
	 * txt and text; the description comes from assistant.translateIt.
	 */
	public static FileChooserFilter getFileChooserFilter(String suffix, final AppAssistant assistant)
	{
		FileChooserFilter filter;//possible combinations: CSV or plain text or HTML or Excel
		String desc;
		String[] suffixes;
		if(suffix.equalsIgnoreCase("htm"))
		{
			desc = assistant.translateIt("html f\u00e1jlok");
			suffixes = new String[2];
			suffixes[0] = "html";
			suffixes[1] = "htm";
		}
		else if(suffix.equalsIgnoreCase("xls"))
		{
			desc = assistant.translateIt("Excel f\u00e1jlok");
			suffixes = new String[1];
			suffixes[0] = "xls";
		}
		else //csv or plain
		{
			desc = assistant.translateIt("text f\u00e1jlok");
			suffixes = new String[2];
			suffixes[0] = "txt";
			suffixes[1] = "text";
		}
		filter = new FileChooserFilter(suffixes, desc);
		return filter;
	}
}
