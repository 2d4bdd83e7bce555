package telvilia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.JTableHeader;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.MiddleOutput;
import telvilia.util.UTIL_;

/*
 * <div>This class implements the logic for a Print Preview function for Swing Tables.
 * This class can calculate how many pages are needed to print a table
 * (dependant on the pageformat), display what one of these pages look like, perform the actual print-command
 * and provides handy functions to navigate between the pages.
 *
 * This Preview also prints the Table Title Header on the first page.
 */
public class PrintPreviewRenderer extends JComponent implements Printable 
	{
	AppAssistant Ass;
	InputComboField ScaleCombo;
	MiddleOutput Middle;
	PageFormat ThePageFormat;
	private int CurrentPage;
	private int NumberOfPages;
	Font FooterFont;
	double PageHeight;
	double PageWidth;
	double OneRowHeight;
	double HeaderHeight;
	double TitleHeight;
	double FooterHeight;
	int NumberOfRowsOnFirstPage;
	int NumberOfRowsOnOtherPage;
	double Scale;
	double ScaledPageWidth;
	JComponent Comp;
	

	/**
	 * constructs a new PrintPreviewRenderer and paginates it right away
	 *
	 * @param ass the application assistant
	 * @param scalecombo the combo used to choose the scale, may be null
	 * @param middle the output holding the title panel and the table you want to preview/print
	 * @param pageformat the PageFormat to use as a template to format the table with
	 * @param comp a JComponent you want to be asked to repaint when the paging is
	 *          changed
	 */
	public PrintPreviewRenderer( AppAssistant ass, InputComboField scalecombo, MiddleOutput middle, PageFormat pageformat, JComponent comp )
		{
		Ass = ass;
		ScaleCombo = scalecombo;
		Middle = middle;
		ThePageFormat = pageformat;
		Scale = 1.0;
		Comp = comp;
		
		if( scalecombo != null )
			{
			// setup scale-combo
			ScaleCombo.addItem( "0.25", "25 %" );
			ScaleCombo.addItem( "0.50", "50 %" );
			ScaleCombo.addItem( "0.75", "75 %" );
			ScaleCombo.addItem( "1.0", "100 %" );
			ScaleCombo.addItem( "1.25", "125 %" );
			ScaleCombo.addItem( "1.50", "150 %" );
			ScaleCombo.addItem( "1.75", "175 %" );
			ScaleCombo.addItem( "2.00", "200 %" );
			
			// Selected before the listener is attached, so this first choice does not trigger a
			// paginate. Scale is already 1.0 to match it.
			ScaleCombo.setSelectedID( "1.0" );	// set normal first
		
			// listen to changes
			ScaleCombo.addItemListener
				( 
				new ItemListener() 
					{
					public void itemStateChanged( ItemEvent e )
						{
						// A selection change also fires DESELECTED for the old item. Acting only
						// on SELECTED paginates once per change.
						if( e.getStateChange() == ItemEvent.SELECTED )
							{
							// Item IDs must be numeric strings, because the ID itself becomes the
							// scale factor.
							Scale = Double.parseDouble( ScaleCombo.getSelectedID() );
							paginate();
							}
						}
					}
				);
			}
		
		JLabel label = new JLabel();
		Font oldfont = label.getFont();
		// The footer uses the label font's family at a fixed 8 point plain size.
		FooterFont = new Font( oldfont.getName(),Font.PLAIN,8);
		
		// Pagination reads the current sizes of Middle.Table and Middle.TitlePanel, so they should
		// already be laid out.
		paginate(); // do pagination first time ahead
		}


	/**
	 * calculates the needed number of pages given you want to print the
	 * table with the supplied pageformat.
	 *
	 * @param pf the pageformat you want use to fit the table's data on.
	 */
	public void paginate( PageFormat pf )
		{
		ThePageFormat = pf;
		paginate();
		}
		
		
	/**
	 * calculate with all preset variables
	 */
	public void paginate()
		{
		PageHeight = ThePageFormat.getImageableHeight();
		PageWidth = ThePageFormat.getImageableWidth();

		// Page width in unscaled table units. A 500 wide page at scale 0.5 shows 1000 units of the
		// table.
		ScaledPageWidth = Math.ceil( PageWidth * 1.0 / Scale ); 

		OneRowHeight = Middle.Table.getRowHeight();
		// Heights are scaled into page units only for counting rows. The fields keep unscaled
		// values for painting under g2.scale.
		double onerowheight = Math.ceil( OneRowHeight * Scale );
		
		HeaderHeight = Middle.Table.getTableHeader().getHeight();
		double headerheight = Math.ceil( HeaderHeight * Scale );
		
		TitleHeight = Middle.TitlePanel.getSize().getHeight();
		double titleheight = Math.ceil( TitleHeight * Scale );
		
		// The footer is drawn before scaling, so its height stays unscaled at two lines of the
		// footer font.
		FooterHeight = 2 * Middle.TitlePanel.getFontMetrics( FooterFont ).getHeight();
		double footerheight = FooterHeight;

		// Example at scale 1: page 700, title 50, header 20, footer 24 and row 16 give (700-94)/16
		// = 37 rows on page one and (700-44)/16 = 41 on later pages. 100 rows then need 3 pages.
		NumberOfRowsOnFirstPage = (int)( (PageHeight - (titleheight + headerheight + footerheight)) / onerowheight );
		NumberOfRowsOnOtherPage = (int)( (PageHeight - (headerheight + footerheight)) / onerowheight );
		
		// Every paginate returns the preview to the first page.
		CurrentPage = 0;
		NumberOfPages = 0;
			
		int n = Middle.Table.getRowCount();
		// An empty table gives zero pages whenever at least one row fits on the first page. A
		// short table gets its single page from the loop.
		if( n >= NumberOfRowsOnFirstPage )
			{
			NumberOfPages = 1;
			n -= NumberOfRowsOnFirstPage;
			}
		while( n > 0 )
			{
			NumberOfPages++; n -= NumberOfRowsOnOtherPage;
			}
		repaint();
		}


	/**
	 * manually call this function to update the Preview
	 */
	public void repaint()
		{
		// Also repaints Comp, so the surrounding view follows page and scale changes.
		super.repaint();
		if( Comp != null )
			{
			Comp.repaint();
			}
		}


	/**
	 * manually call this function to update the Preview
	 */
	public void update( Graphics g )
		{
		paintComponent(g);	
		}


	/**
	 * renders one page of the Table
	 */
	public void paintComponent( Graphics g )
		{
		super.paintComponent(g);//paint background
		
		// Disable double buffering of the following components
		boolean wasbuffered0 = disableDoubleBuffering( this );
		// Double buffering is switched off so these components paint straight into g, which may be
		// a printer graphics, instead of an offscreen buffer. The previous flags are restored at
		// the end.
		boolean wasbuffered1 = disableDoubleBuffering( Middle.TitlePanel );
		boolean wasbuffered2 = disableDoubleBuffering( Middle.Table );

		Graphics2D g2 = (Graphics2D)g;
		
		//======================
		double delta = 0;
		
		// paint one white box
		Dimension d = getPreferredSize();		
		// The page area is cleared to white at the unscaled imageable size.
		Rectangle2D r = new Rectangle2D.Float(0,0,d.width,d.height);
		g2.setPaint(Color.white);
		g2.fill(r);
		
		// paint footer first
		String footer = ""+(CurrentPage+1)+"/"+NumberOfPages;
		
		// Footer text is drawn before g2.scale, so it keeps its 8 point size at any zoom. Its
		// baseline sits half the footer height above the page bottom.
		g2.setPaint(Color.black);
		g2.setFont(FooterFont);
		
		// page footer no
		g2.drawString( footer, (int)PageWidth/2, (int)(PageHeight-FooterHeight/2) );
		
		// application name
		g2.drawString( Ass.getApp().getAppFullName(), 0, (int)(PageHeight-FooterHeight/2) );
		
		// date time format
		String datetime = UTIL_.GetFormattedLongDate();
		
		// date
		FontMetrics fm = g2.getFontMetrics( FooterFont );
		int l = fm.stringWidth( datetime );
		// Right-aligned: x is the page width minus the measured string width.
		g2.drawString( datetime, (int)(PageWidth-l), (int)(PageHeight-FooterHeight/2) );
		
		// setup page scale size
		g2.scale( Scale, Scale );
		
		// title
		if( CurrentPage == 0 )
			{
			// setup clipping
			g2.setClip( 0, 0, (int)ScaledPageWidth, (int)TitleHeight );
			// paint Title
			Middle.TitlePanel.paint(g2);		
			
			// offset
			delta = TitleHeight;
			// The title appears only on page 0. The header then starts TitleHeight further down.
			g2.translate(0.0, delta);//move down for the header
			}
			
		// paint headers
		JTableHeader header = Middle.Table.getTableHeader();
		// setup clipping
		g2.setClip( 0, 0, (int)ScaledPageWidth, (int)HeaderHeight );
		// paint header
		header.paint(g2);
		
		// offset
		delta = HeaderHeight;
		// From here on, y = 0 is the top of the first table row on this page.
		g2.translate(0.0, delta);//move down for data

		double begin, height;
		
		if( CurrentPage == 0 )
			{
			begin = 0;
			height = OneRowHeight * NumberOfRowsOnFirstPage;
			}
		else
			{
			// Offset of this page's first row in table pixels. With 16 pixel rows, 37 on page one
			// and 41 after, page index 2 starts at 16*37 + 1*16*41 = 1248.
			begin = OneRowHeight * NumberOfRowsOnFirstPage + ( (CurrentPage-1) * (OneRowHeight * NumberOfRowsOnOtherPage) );
			height = OneRowHeight * NumberOfRowsOnOtherPage;
			}
		g2.translate( 0, -1 * begin);
		// Translating up by begin and clipping from begin leaves only this page's rows visible
		// below the header.
		g2.setClip( 0, (int)begin, (int)ScaledPageWidth, (int)height );
		
		// paint table
		Middle.Table.paint(g2);

		// restore size scale
		g2.scale( 1 / Scale, 1 / Scale );
		
		// re-enable double buffering the following components
		restoreDoubleBuffering( this, wasbuffered0 );
		restoreDoubleBuffering( Middle.TitlePanel, wasbuffered1 );
		restoreDoubleBuffering( Middle.Table, wasbuffered2 );
		
		if( Comp != null )
			{
			Comp.repaint();
			}
		}


	/**
	 * Used by the native print command
	 *
	 * @param g the graphics context from printJob
	 * @param pageformat the PageFormat of the printJob
	 * @param pageindex the page index of the printJob
	 * @return a constant saying if we have more pages or not
	 */
	public int print( Graphics g, PageFormat pageformat, int pageindex )
		{
		// The page count comes from the last paginate, not from the format passed in here.
		if( pageindex >= NumberOfPages )
			{
			return Printable.NO_SUCH_PAGE;
			}
		// The preview's page is saved and restored so printing does not move it.
		int savedpage = CurrentPage;
		
		CurrentPage = pageindex;
		Graphics2D g2 = (Graphics2D)g;
		// Moves the origin to the printable area, so the layout computed from imageable sizes
		// lines up with it.
		g2.translate(ThePageFormat.getImageableX(), ThePageFormat.getImageableY() );
		
		// paint reaches paintComponent with CurrentPage set to the requested page.
		paint(g2);
		
		CurrentPage = savedpage;
		return Printable.PAGE_EXISTS;
		}


	/**
	 * returns the size of the page you are currently previewing
	 */
	public Dimension getPreferredSize()
		{
		// All three size methods report the imageable area, so a layout keeps the preview at
		// exactly one page.
		int w = (int)ThePageFormat.getImageableWidth();
		int h = (int)ThePageFormat.getImageableHeight();
		
		return new Dimension( w, h );
		}


	/**
	 * returns the size of the page you are currently previewing
	 */
	public Dimension getMinimumSize()
		{
		int w = (int)ThePageFormat.getImageableWidth();
		int h = (int)ThePageFormat.getImageableHeight();
		
		return new Dimension( w, h );
		}


	/**
	 * returns the size of the page you are currently previewing
	 */
	public Dimension getMaximumSize()
		{
		int w = (int)ThePageFormat.getImageableWidth();
		int h = (int)ThePageFormat.getImageableHeight();
		
		return new Dimension( w, h );
		}


	/**
	 * starting with 0
	 */
	public int getCurrentPage()
		{
		return CurrentPage;
		}


	/**
	 * returns the total number of pages the printjob will encompass
	 */
	public int getNumberOfPages()
		{
		return NumberOfPages;
		}


	/**
	 * navigates to next page and repaints the current preview
	 */
	public boolean nextPage()
		{
		// Fails on the last page and when there are zero pages. A repaint happens either way.
		boolean success = CurrentPage < (NumberOfPages - 1);
		
		if( success )
			{
			CurrentPage++;
			}
		repaint();
		return success;
		}
		

	/**
	 * navigates to prev page and repaints the current preview
	 */
	public boolean prevPage()
		{
		boolean success = CurrentPage > 0;
		
		if( success )
			{
			CurrentPage--;
			}
		repaint();	
		return success;
		}
		

	/**
	 * navigates to the first page
	 */
	public boolean firstPage()
		{
		boolean success = true;
		
		if( success )
			{
			CurrentPage = 0;
			}
		repaint();	
		return success;
		}
		

	/**
	 * navigates to the last page
	 */
	public boolean lastPage()
		{
		boolean success = true;
		
		if( success )
			{
			CurrentPage = (NumberOfPages-1);
			}
		repaint();
		return success;
		}


	/**
	 * disable double buffering on this component
	 *
	 * @param c the component whose buffering is to changed
	 */
	private boolean disableDoubleBuffering( Component c )
		{
		boolean wasbuffered = false;

		// A non-JComponent is left alone and reported as not buffered, so restoring it is also a
		// no-op.
		if( c instanceof JComponent )
			{
			JComponent jc = (JComponent)c;
			wasbuffered = jc.isDoubleBuffered();
			jc.setDoubleBuffered(false);
			}
		return wasbuffered;
		}

	
	/**
	 * restore double buffering on this component
	 *
	 * @param c the component whose buffering is to changed
	 * @param wasbuffered defines if buffering should be on or off
	 */
	private void restoreDoubleBuffering( Component c, boolean wasbuffered )
		{
		if( c instanceof JComponent )
			{
			JComponent jc = (JComponent)c;
			jc.setDoubleBuffered(wasbuffered);
			}
		}

	}
