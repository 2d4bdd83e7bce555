/*
 * Lays out an input form for one person's identifying data and converts between its fields and a
 * TermeszetesSzemelyAzonositok object in both directions. The constructor builds five titled rows
 * in a one-column grid inside a scroll pane and keeps every input in a public field. checkData,
 * the get methods and createXMLfromData read those same field instances, and setData writes them.
 * Because the getters parse leniently and enforce no required parts, a caller runs checkData
 * before createXMLfromData. The flag fixed at construction picks year or date input for the birth
 * time in layout, validation, reading and filling alike. The two static methods find the generated
 * elements again in a parsed document.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.viaz.EIDGenerator;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.TermeszetesSzemelyAzonositok;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.X509TanusitvanyAzonosito;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.AnyjaNeve;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.Form;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiHely;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiIdo;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiNev;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.ViseltNev;
import hu.telvilia.cryptosigno.api.viaz.xml.KerdesFormType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.InputDateField;
import telvilia.gui.InputTextField;
import telvilia.util.UTIL_;

/**
 * Panel that edits a person's identifying data. checkData validates the input,
 * getTermeszetesSzemelyAzonositok collects it into one object, createXMLfromData wraps it with a
 * certificate identifier into XML, and setData fills the panel from an existing object.
 */
public class ViazPersonalDataPanel extends JPanel
{

    /**
     * Set once in the constructor from the App. It is used afterwards for translation, error
     * collection and alerts in checkData.
     */
    protected AppAssistant Assistant;
    /**
     * Stored unchanged and used only as the form id in createXMLfromData.
     */
    protected String CallerClassName;
    /**
     * Chosen once in the constructor. It decides whether the birth time is entered as a year alone
     * or as a full date, and checkData and setData branch on it.
     */
    protected boolean UseSzuletesEv;
    /**
     * Every input field is created once in the constructor and never replaced, so outside code
     * that reads or sets these fields works on the same instances that the getters and setData
     * use.
     */
    public InputTextField ViseltNev_DrCimJelzes;
    public InputTextField ViseltNev_CsaladiNev;
    public InputTextField ViseltNev_UtoNev1;
    public InputTextField ViseltNev_UtoNev2;
    /**
     * This field, ViseltNev_Nevkod and the DrCimJelzes fields are never added to a container, so
     * the user cannot edit them. They get values only through setData or direct access.
     */
    public InputTextField ViseltNev_DrJelzo;
    public InputTextField ViseltNev_Nevkod;
    public InputTextField SzuletesiNev_DrCimJelzes;
    public InputTextField SzuletesiNev_CsaladiNev;
    public InputTextField SzuletesiNev_UtoNev1;
    public InputTextField SzuletesiNev_UtoNev2;
    /**
     * Holds two items, each with an untranslated id and a translated label. setData selects the
     * first item by id when it clears the panel.
     */
    public InputComboField TermeszetesSzemelyNeme;
    public InputTextField AnyjaNeve_DrCimJelzes;
    public InputTextField AnyjaNeve_CsaladiNev;
    public InputTextField AnyjaNeve_UtoNev1;
    public InputTextField AnyjaNeve_UtoNev2;
    public InputTextField AnyjaNeve_DrJelzo;
    public InputTextField SzuletesiHely_Telepules;
    public InputTextField SzuletesiHely_Orszag;
    public InputTextField SzuletesiHely_TelepulesMagyarNeve;
    public InputTextField SzuletesiHely_KozigazgatasiEgyseg;
    /**
     * Both birth-time inputs always exist, but only the one matching UseSzuletesEv is placed in
     * the layout. The other can still hold a value left by setData.
     */
    public InputDateField SzuletesiIdo_SzuletesDatum;
    public InputTextField SzuletesiIdo_SzuletesEv;

    /**
     * Defaults to date mode.
     */
    public ViazPersonalDataPanel(App polysysapp,
                                 String callerclassname)
    {
        // Passes false, so the date input is shown and validated and the year input stays hidden.
        this(polysysapp,
             callerclassname,
             false);
    }

    /**
     * Builds each input, registers it with the assistant and wraps the visible ones in titled
     * cells, adding the rows top to bottom. Every field is assigned before the final updateSizes
     * call, which needs ViseltNev_CsaladiNev to exist.
     */
    public ViazPersonalDataPanel(App polysysapp,
                                 String callerclassname,
                                 boolean useszuletesev)
    {
        // JPanel's constructor calls the overridden updateUI, so updateSizes first runs here while
        // every field is still null.
        super();
        
        AppAssistant ass;

        InputTextField field;
        JPanel flowpanel;
        JPanel gridpanel;
        JPanel valami;
        JPanel faroko;

        InputComboField combofield;
        TitledBorder titledborder;

        // Kept in a field because checkData needs it long after construction.
        ass = polysysapp.getAssistant();
        this.Assistant = ass;
        this.CallerClassName = callerclassname;
        this.UseSzuletesEv = useszuletesev;

        // One row per section, five in all. The sections must be added in the order they should
        // appear, top to bottom.
        faroko = getGridPanelForLine(5, 1);

        // 1. sor, viselt nev
        flowpanel = getFlowPanelForLine();
        // The tooltip belongs to the whole row, not to one field, and its second text states the
        // same rule that checkData enforces for this row.
        GUI_.SetHtmlTooltip(flowpanel, 
                ass.translateIt("A viselt név."),
                ass.translateIt("Megadása kötelező.| Legalább a családi nevet és az első utónevet ki kell tölteni."));
        // One row of three equal cells, filled left to right in the order the name parts are added
        // below.
        gridpanel = getGridPanelForLine(1, 3);
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("Viselt név:"));
        flowpanel.setBorder(titledborder);
        flowpanel.add(gridpanel);
        // Puts one pixel of padding between the titled row border and the inner grid.
        gridpanel.setBorder(getEmptyBorder());

        // Added first, so this row is the top one in faroko.
        faroko.add(flowpanel);

        //ViseltNev_CsaladiNev
        field = new InputTextField("", 60, 20);
        // The last argument joins this class's name and the field name with #, giving each field
        // its own key in setAccessibility.
        ass.setAccessibility(field, "viselt név: családi név", "viselt név: családi név", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_CsaladiNev");
        this.ViseltNev_CsaladiNev = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("családi név"));
        // A separate BorderLayout holder per field lets the titled border wrap only that field and
        // lets the field fill its grid cell.
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //ViseltNev_UtoNev1
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "viselt név: első utónév", "viselt név: első utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_UtoNev1");
        this.ViseltNev_UtoNev1 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("első utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //ViseltNev_UtoNev2
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "viselt név: második utónév", "viselt név: második utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_UtoNev2");
        this.ViseltNev_UtoNev2 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("második utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //ViseltNev_DrCimJelzes
        field = new InputTextField("", 20, 2);
        // Created with different size arguments from the visible name fields and never put into
        // gridpanel. getViseltNev still reads it.
        ass.setAccessibility(field, "viselt név: dr cím jelzés", "viselt név: dr cím jelzés", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_DrCimJelzes");
        this.ViseltNev_DrCimJelzes = field;

        //ViseltNev_DrJelzo
        field = new InputTextField("", 60, 2);
        ass.setAccessibility(field, "viselt név: dr jelző", "viselt név: dr jelző", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_DrJelzo");
        this.ViseltNev_DrJelzo= field;

        //ViseltNev_Nevkod
        field = new InputTextField("", 60, 2);
        ass.setAccessibility(field, "viselt név: névkód", "viselt név: névkód", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#ViseltNev_Nevkod");
        this.ViseltNev_Nevkod = field;

        // 2. sor, szuletesi nev
        flowpanel = getFlowPanelForLine();
        // Unlike the other name rows, this row may be left entirely empty. checkData checks it
        // only once any of its three visible name fields has text.
        GUI_.SetHtmlTooltip(flowpanel, 
                ass.translateIt("A születési név."),
                ass.translateIt("Megadása nem kötelező.| Ha nem üres az egész sor, akkor legalább a családi nevet és az első utónevet ki kell tölteni."));
        gridpanel = getGridPanelForLine(1, 3);
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("Születési név:"));
        flowpanel.setBorder(titledborder);
        flowpanel.add(gridpanel);
        gridpanel.setBorder(getEmptyBorder());

        // Second row of faroko.
        faroko.add(flowpanel);

        //SzuletesiNev_CsaladiNev
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési név: családi név", "születési név: családi név", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiNev_CsaladiNev");
        this.SzuletesiNev_CsaladiNev = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("családi név"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiNev_UtoNev1
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési név: első utónév", "születési név: első utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiNev_UtoNev1");
        this.SzuletesiNev_UtoNev1 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("első utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiNev_UtoNev2
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési név: második utónév", "születési név: második utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiNev_UtoNev2");
        this.SzuletesiNev_UtoNev2 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("második utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiNev_DrCimJelzes
        field = new InputTextField("", 20, 2);
        // Not visible, but getSzuletesiNev treats it as one of the four fields whose joint
        // emptiness makes it return null.
        ass.setAccessibility(field, "születési név: dr cím jelzés", "születési név: dr cím jelzés", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiNev_DrCimJelzes");
        this.SzuletesiNev_DrCimJelzes = field;

        // 3. sor, anyja neve
        flowpanel = getFlowPanelForLine();
        // Same rule as the first row: checkData requires the family name and the first given name.
        GUI_.SetHtmlTooltip(flowpanel, 
                ass.translateIt("Anyja neve."),
                ass.translateIt("Megadása kötelező.| Legalább a családi nevet és az első utónevet ki kell tölteni."));
        gridpanel = getGridPanelForLine(1, 3);
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("Anyja neve:"));
        flowpanel.setBorder(titledborder);
        flowpanel.add(gridpanel);
        gridpanel.setBorder(getEmptyBorder());

        faroko.add(flowpanel);

        //AnyjaNeve_CsaladiNev
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "anyja neve: családi név", "anyja neve: családi név", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#AnyjaNeve_CsaladiNev");
        this.AnyjaNeve_CsaladiNev = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("családi név"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //AnyjaNeve_UtoNev1
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "anyja neve: első utónév", "anyja neve: első utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#AnyjaNeve_UtoNev1");
        this.AnyjaNeve_UtoNev1 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("első utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //AnyjaNeve_UtoNev2
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "anyja neve: második utónév", "anyja neve: második utónév", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#AnyjaNeve_UtoNev2");
        this.AnyjaNeve_UtoNev2 = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("második utónév"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //AnyjaNeve_DrCimJelzes
        field = new InputTextField("", 20, 2);
        ass.setAccessibility(field, "anyja neve: dr cím jelzés", "anyja neve: dr cím jelzés", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#AnyjaNeve_DrCimJelzes");
        this.AnyjaNeve_DrCimJelzes = field;

        //AnyjaNeve_DrJelzo
        field = new InputTextField("", 60, 2);
        ass.setAccessibility(field, "anyja neve: dr jelző", "anyja neve: dr jelző", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#AnyjaNeve_DrJelzo");
        this.AnyjaNeve_DrJelzo = field;

        // 4. sor, szuletesi hely
        flowpanel = getFlowPanelForLine();
        // checkData requires only SzuletesiHely_Telepules in this row.
        GUI_.SetHtmlTooltip(flowpanel, 
                ass.translateIt("Születési hely."),
                ass.translateIt("Megadása kötelező.| Legalább a települést ki kell tölteni."));
        // The three visible cells are, in order, Telepules, Orszag and TelepulesMagyarNeve.
        gridpanel = getGridPanelForLine(1, 3);
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("Születési hely:"));
        flowpanel.setBorder(titledborder);
        flowpanel.add(gridpanel);
        gridpanel.setBorder(getEmptyBorder());

        faroko.add(flowpanel);

        //SzuletesiHely_Telepules
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési hely: település", "születési hely: település", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiHely_Telepules");
        this.SzuletesiHely_Telepules = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("település"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiHely_Orszag
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési hely: ország", "születési hely: ország", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiHely_Orszag");
        this.SzuletesiHely_Orszag = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("ország"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiHely_TelepulesMagyarNeve
        field = new InputTextField("", 60, 20);
        ass.setAccessibility(field, "születési hely: település magyar neve", "születési hely: település magyar neve", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiHely_TelepulesMagyarNeve");
        this.SzuletesiHely_TelepulesMagyarNeve = field;
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("település magyar neve"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(field);
        gridpanel.add(valami);

        //SzuletesiHely_KozigazgatasiEgyseg
        field = new InputTextField("", 60, 10);
        // Kept out of the grid with a shorter size argument, so only setData or direct access can
        // give it a value.
        ass.setAccessibility(field, "születési hely: közigazgatási egység", "születési hely: közigazgatási egység", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiHely_KozigazgatasiEgyseg");
        this.SzuletesiHely_KozigazgatasiEgyseg = field;

        // 5. sor, szuletesi ido, nem
        flowpanel = getFlowPanelForLine();
        // The birth-time cell is added first and the gender cell second, so birth time is on the
        // left.
        gridpanel = getGridPanelForLine(1, 2);
        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("Születési idő, nem:"));
        flowpanel.setBorder(titledborder);
        flowpanel.add(gridpanel);
        gridpanel.setBorder(getEmptyBorder());

        // Last of the five rows.
        faroko.add(flowpanel);

        //SzuletesiIdo_SzuletesEv

        field = new InputTextField("", 4, "integer");
        // The mask limits input to four digits.
        field.setFormatMask("9999");
        // Built even in date mode, because getSzuletesiIdo falls back to it and setData clears it
        // in either mode.
        ass.setAccessibility(field, "születés ideje: évszám", "születés ideje: évszám", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiIdo_SzuletesEv");
        this.SzuletesiIdo_SzuletesEv = field;

        // Exactly one of the year field and the date field is placed in the row, chosen by
        // useszuletesev. The row's tooltip is also set only in that branch.
        if ( useszuletesev)
        {
            GUI_.SetHtmlTooltip(flowpanel, 
                    ass.translateIt("Születési idő és nem."),
                    ass.translateIt("Megadása kötelező.| Az évszámot ki kell tölteni."));

            titledborder = GUI_.GetTitledBorder();
            titledborder.setTitle(ass.translateIt("születési idő, évszám"));
            valami = new JPanel(new BorderLayout());
            valami.setBorder(titledborder);
            valami.add(field);
            gridpanel.add(valami);
        }

        //SzuletesiIdo_SzuletesDatum
        this.SzuletesiIdo_SzuletesDatum = new InputDateField();
        // Built in both modes, because setData in year mode first copies a date into it and then
        // tests it to decide whether to derive the year from the date.
        this.SzuletesiIdo_SzuletesDatum.setShowPopup(false);
        ass.setAccessibility(this.SzuletesiIdo_SzuletesDatum, "születés ideje: dátum", "születés ideje: dátum", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#SzuletesiIdo_SzuletesDatum");

        if ( !useszuletesev)
        {
            GUI_.SetHtmlTooltip(flowpanel, 
                    ass.translateIt("Születési idő és nem."),
                    ass.translateIt("Megadása kötelező.| A dátumot ki kell tölteni."));

            titledborder = GUI_.GetTitledBorder();
            titledborder.setTitle(ass.translateIt("születési idő, dátum"));
            valami = new JPanel(new BorderLayout());
            valami.setBorder(titledborder);
            valami.add(this.SzuletesiIdo_SzuletesDatum);
            gridpanel.add(valami);
        }

        // nem
        combofield = new InputComboField();
        // The first argument is the item id and the second the shown label. setData resets by id
        // but fills by text through setSelectedText.
        combofield.addItem("férfi", ass.translateIt("férfi"));
        combofield.addItem("nő", ass.translateIt("nő"));
        ass.setAccessibility(combofield, "nem", "nem", "hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel#TermeszetesSzemelyNeme");
        this.TermeszetesSzemelyNeme = combofield;

        titledborder = GUI_.GetTitledBorder();
        titledborder.setTitle(ass.translateIt("nem"));
        valami = new JPanel(new BorderLayout());
        valami.setBorder(titledborder);
        valami.add(combofield);
        gridpanel.add(valami);

        // With rows fixed at 1, GridLayout takes the column count from the number of components,
        // not the columns argument. This empty third cell makes the row three equal cells wide,
        // like the rows above.
        valami = new JPanel(new BorderLayout());
        gridpanel.add(valami);

        // The five rows scroll together, so they keep their sizes when the panel is smaller than
        // its content.
        JScrollPane jscrollpane = new JScrollPane(faroko);
        JPanel holderpanel = new JPanel(new BorderLayout());
        holderpanel.add(jscrollpane, "Center");

        // The panel's own layout is set only after all rows are built, and the holder fills its
        // center.
        setLayout(new BorderLayout());
        add(holderpanel, "Center");
        // Unlike the earlier call that came from super(), this one runs with every field set, so
        // the size copy takes effect.
        this.updateSizes();

    }

    /**
     * Returns a fresh one-pixel empty border on each side, the same spacing as the gaps in the
     * flow and grid panels.
     */
    protected Border getEmptyBorder()
    {
        Border border;
        int top;
        int left;
        int bottom;
        int right;

        top = 1;
        left = 1;
        bottom = 1;
        right = 1;

        border = GUI_.GetEmptyBorder(top, left, bottom, right);
        return border;
    }

    /**
     * A centered FlowLayout lets the inner grid keep its preferred width and sit centered, instead
     * of stretching across the whole row.
     */
    protected JPanel getFlowPanelForLine()
    {
        int align;
        int hgap;
        int vgap;
        JPanel panel;

        align = FlowLayout.CENTER;
        hgap = 1;
        vgap = 1;
        panel = new JPanel(new FlowLayout(align, hgap, vgap));
        return panel;
    }

    /**
     * Creates a GridLayout panel with one-pixel gaps in which all cells share one size. It is used
     * for the five-row outer grid and for each one-row inner grid.
     */
    protected JPanel getGridPanelForLine(int rows,
                                       int columns)
    {
        int hgap;
        int vgap;
        JPanel panel;

        hgap = 1;
        vgap = 1;
        panel = new JPanel(new GridLayout(rows, columns, hgap, vgap));
        return panel;
    }

    /**
     * Calls revalidate first so the layout is redone, then copies ViseltNev_CsaladiNev's preferred
     * size onto the year field and the gender combo. Both setPreferredSize and setSize are
     * applied, so the size shows at once and persists through later layouts.
     */
    public void updateSizes()
    {

        Dimension dimension;

        revalidate();
        // Any exception, such as the NullPointerException from null fields during super(), is
        // swallowed and leaves the sizes as they were.
        try
        {
            // Gives the year field and the gender combo the preferred size of a name field, so all
            // cells in the bottom row match the name boxes above.
            dimension = this.ViseltNev_CsaladiNev.getPreferredSize();
            this.SzuletesiIdo_SzuletesEv.setPreferredSize(dimension);
            this.SzuletesiIdo_SzuletesEv.setSize(dimension);
            this.TermeszetesSzemelyNeme.setPreferredSize(dimension);
            this.TermeszetesSzemelyNeme.setSize(dimension);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Swing calls this from the JPanel constructor and on look-and-feel changes, for example
     * through SwingUtilities.updateComponentTreeUI.
     */
    public void updateUI()
    {
        // Runs on look-and-feel changes too, so the copied sizes are applied again after the new
        // UI sets its defaults.
        super.updateUI();
        this.updateSizes();
    }

    /**
     * Uses the non-modal alert.
     */
    public boolean checkData()
    {
        return checkData(false);
    }    

    /**
     * Collects missing required fields into empty and out-of-range years into bad, builds one
     * message from both, shows it and returns false when there is any message. For example, in
     * year mode with ViseltNev_CsaladiNev and the year both empty, the message lists two required
     * items and has no bad section. Fields stay unchanged whatever the result.
     */
    public boolean checkData(boolean ismodal)
    {
        boolean ok;
        StringBuffer empty;
        StringBuffer bad;
        StringBuffer sb;
        int year;
        int min;
        int max;
        Calendar calendar;
        Object[] args;
        AppAssistant ass;
        Calendar c;

        // ok becomes false only if the final message is not empty.
        ok = true;
        empty = new StringBuffer();
        bad = new StringBuffer();
        ass = this.Assistant;

        // Viselt nev
        if (this.ViseltNev_CsaladiNev.isEmpty())
        {
            // Missing items use the instance addError with an untranslated label. Range errors
            // below use the static AddError with text already passed through translateIt.
            ass.addError(empty, "viseltnév: családi név");
        }
        if (this.ViseltNev_UtoNev1.isEmpty())
        {
            ass.addError(empty, "viseltnév: első utónév");
        }

        // Szuletesi nev
        if (!this.SzuletesiNev_CsaladiNev.isEmpty()
           || !this.SzuletesiNev_UtoNev1.isEmpty()
           || !this.SzuletesiNev_UtoNev2.isEmpty())
        {
            // Reached when any of the three visible name fields has text. A value only in
            // SzuletesiNev_UtoNev2 therefore reports both the family name and the first given name
            // as missing.
            if (this.SzuletesiNev_CsaladiNev.isEmpty())
            {
                ass.addError(empty, "születési név: családi név");
            }
            if (this.SzuletesiNev_UtoNev1.isEmpty())
            {
                ass.addError(empty, "születési név: első utónév");
            }
        }


        // anyja neve
        if (this.AnyjaNeve_CsaladiNev.isEmpty())
        {
            ass.addError(empty, "anyja neve: családi név");
        }
        if (this.AnyjaNeve_UtoNev1.isEmpty())
        {
            ass.addError(empty, "anyja neve: első utónév");
        }

        // szuletesi hely
        if (this.SzuletesiHely_Telepules.isEmpty())
        {
            ass.addError(empty, "születési hely: település");
        }

        // szuletesi ido
        if (UseSzuletesEv)
        {
            // Only the input shown in the layout is checked, and the hidden one is ignored.
            if (SzuletesiIdo_SzuletesEv.isEmpty())
            {
                ass.addError(empty, "születés ideje: évszám");
            }
            else
            {
                // -1 is below the 1900 minimum, so text that does not parse as an int is reported
                // as out of range, not as missing.
                year = -1;
                try {
                    // Integer.parseInt gets the text exactly as the field returns it.
                    year = Integer.parseInt(SzuletesiIdo_SzuletesEv.getTheText());
                }
                catch (NumberFormatException exception)
                {
                }

                // A new GregorianCalendar holds the current time in the default time zone, which
                // supplies the current year.
                calendar = new GregorianCalendar();

                // The allowed range runs from 1900 to the current calendar year minus 14. The
                // upper bound moves each year, and the birth-date branch below applies the same
                // bounds.
                min = 1900;
                max = calendar.get(Calendar.YEAR);
                max -= 14;
                // If the current year is Y, then Y - 14 passes while Y - 13 and 1899 are reported,
                // and so is the -1 left by unparsable text.
                if (year < min || year > max)
                {
                    args = new Object[2];
                    args[0] = ""+min;
                    args[1] = ""+max;
                    // {0} and {1} are filled from args, and both bounds are passed as strings.
                    String s = ass.translateIt("a születési évszám megengedett értéke: {0} - {1}", args);
                    AppAssistant.AddError(bad, s);
                }

            }
        }
        else
        {
            // Date mode needs a date whose year is in the same range as in year mode.
            if (this.SzuletesiIdo_SzuletesDatum.isEmpty())
            {
                ass.addError(empty, "születés ideje: dátum");
            }
            else
            {
                // Only the year of the chosen date is compared, so month and day never matter. Any
                // date within year Y - 14 passes.
                c = new GregorianCalendar();
                c.setTime(this.SzuletesiIdo_SzuletesDatum.getDate());
                year = c.get(Calendar.YEAR);

                calendar = new GregorianCalendar();

                min = 1900;
                max = calendar.get(Calendar.YEAR);
                max -= 14;
                if (year < min || year > max)
                {
                    args = new Object[2];
                    args[0] = ""+min;
                    args[1] = ""+max;
                    String s = ass.translateIt("a születési dátumban az év megengedett értéke: {0} - {1}", args);
                    AppAssistant.AddError(bad, s);
                }                
            }

        }

        // The required-fields heading and list come first and the bad-values heading and list
        // second, each only when its buffer has content.
        sb = new StringBuffer();
        if (!UTIL_.Empty(empty))
        {
            sb.append(ass.translateIt("A következő adatok megadása kötelező:"));
            sb.append(UTIL_.CRLF);
            sb.append(empty);
        }
        // A blank line is added only when the required-fields section was written, so it separates
        // the two sections when both appear.
        if (!UTIL_.Empty(sb))
        {
            sb.append(UTIL_.CRLF);
            sb.append(UTIL_.CRLF);
        }
        if (!UTIL_.Empty(bad))
        {
            sb.append(ass.translateIt("A következő adatok megadása hibás:"));
            sb.append(UTIL_.CRLF);
            sb.append(bad);
        }


        // Any message means failure. ismodal picks a modal message box over the normal alert, and
        // the caller only gets the boolean.
        if (!UTIL_.Empty(sb))
        {
            ok = false;
            if (!ismodal)
            {
                ass.normalAppAlert(this, sb.toString());
            }
            else
            {
                // Shown over the application's main panel rather than this panel, with a
                // translated title and button text.
                ass.modalAppMessage(0,
                                     ass.translateIt("Figyelmeztetés"),
                                     sb.toString(), ass.translateIt("OK"),
                                     ass.getApp().getMainPanel());
            }

        }

        return ok;
    }


    /**
     * Copies the six ViseltNev fields into a ViseltNev without checking required parts. Parse
     * errors are caught here, so any exception thrown comes from the field reads or the ViseltNev
     * constructor.
     */
    public ViseltNev getViseltNev() throws Exception
    {
        int nevkod;
        int drjelzo;
        ViseltNev viseltnev;

        // Non-numeric or empty Nevkod and DrJelzo text silently becomes 0 and raises no error.
        nevkod = 0;
        try {
            nevkod = Integer.parseInt(this.ViseltNev_Nevkod.getTheText());
        }
        catch (NumberFormatException exception)
        {
        }
        drjelzo = 0;
        try {
            drjelzo = Integer.parseInt(this.ViseltNev_DrJelzo.getTheText());
        }
        catch (NumberFormatException exception)
        {
        }
        // Text fields are passed even when empty, in the order the ViseltNev constructor takes
        // them: DrCimJelzes, family name, first and second given name.
        viseltnev = new ViseltNev(nevkod,
                                  drjelzo,
                                  this.ViseltNev_DrCimJelzes.getTheText(),
                                  this.ViseltNev_CsaladiNev.getTheText(),
                                  this.ViseltNev_UtoNev1.getTheText(),
                                  this.ViseltNev_UtoNev2.getTheText());
        return viseltnev;
    }

    /**
     * Parses nothing. It returns null for an all-empty row, otherwise an object with all four
     * texts, empty ones included.
     */
    public SzuletesiNev getSzuletesiNev()
    {
        SzuletesiNev szuletesinev;

        // Returns null only when all four fields are empty, DrCimJelzes included. The check in
        // checkData looks at the three name fields only.
        if (this.SzuletesiNev_DrCimJelzes.isEmpty()
           && this.SzuletesiNev_CsaladiNev.isEmpty()
           && this.SzuletesiNev_UtoNev1.isEmpty()
           && this.SzuletesiNev_UtoNev2.isEmpty())
        {
            // nincs szuletesi nev
            return null;
        }

        szuletesinev = new SzuletesiNev(this.SzuletesiNev_DrCimJelzes.getTheText(),
                                        this.SzuletesiNev_CsaladiNev.getTheText(),
                                        this.SzuletesiNev_UtoNev1.getTheText(),
                                        this.SzuletesiNev_UtoNev2.getTheText());
        return szuletesinev;
    }

    /**
     * Same lenient parsing as getViseltNev: empty or non-numeric AnyjaNeve_DrJelzo text becomes 0.
     */
    public AnyjaNeve getAnyjaNeve() throws Exception
    {
        int drjelzo;
        AnyjaNeve anyjaneve;
        
        drjelzo = 0;
        try {
            drjelzo = Integer.parseInt(this.AnyjaNeve_DrJelzo.getTheText());
        }
        catch (NumberFormatException exception)
        {
        }
        anyjaneve = new AnyjaNeve(drjelzo,
                                  this.AnyjaNeve_DrCimJelzes.getTheText(),
                                  this.AnyjaNeve_CsaladiNev.getTheText(),
                                  this.AnyjaNeve_UtoNev1.getTheText(),
                                  this.AnyjaNeve_UtoNev2.getTheText());
        return anyjaneve;
    }

    /**
     * Passes all four texts, empty ones included, in the order Orszag, Telepules,
     * TelepulesMagyarNeve, KozigazgatasiEgyseg, which is not the on-screen order.
     */
    public SzuletesiHely getSzuletesiHely()
    {
        SzuletesiHely szuletesihely;

        szuletesihely = new SzuletesiHely(this.SzuletesiHely_Orszag.getTheText(),
                                          this.SzuletesiHely_Telepules.getTheText(),
                                          this.SzuletesiHely_TelepulesMagyarNeve.getTheText(),
                                          this.SzuletesiHely_KozigazgatasiEgyseg.getTheText());
        return szuletesihely;
    }

    public SzuletesiIdo getSzuletesiIdo()
    {
        SzuletesiIdo szuletesiido;
        int ev;

        // In date mode it uses the date when one is set, otherwise it falls back to the year field.
        // It returns null when both are empty or the year text is not an int.
        szuletesiido = null;
        // In year mode the date is never used, even when setData left one in the hidden date
        // field. There, parsable year text becomes SzuletesiIdo(ev), and empty text gives null.
        if (!UseSzuletesEv && !this.SzuletesiIdo_SzuletesDatum.isEmpty())
        {
            szuletesiido = new SzuletesiIdo(this.SzuletesiIdo_SzuletesDatum.getDate());
        }
        else
        {
            try {
                ev = Integer.parseInt(this.SzuletesiIdo_SzuletesEv.getTheText());
                szuletesiido = new SzuletesiIdo(ev);
            }
            catch (NumberFormatException exception)
            {
            }
        }
        return szuletesiido;
    }

    /**
     * Assembles the parts and the gender into one object. The null that getSzuletesiNev or
     * getSzuletesiIdo may return is passed on unchanged.
     */
    public TermeszetesSzemelyAzonositok getTermeszetesSzemelyAzonositok() throws Exception
    {
        ViseltNev viseltnev;
        SzuletesiNev szuletesinev;
        String termeszetesszemelyneme;
        AnyjaNeve anyjaneve;
        SzuletesiHely szuletesihely;
        SzuletesiIdo szuletesiido;
        TermeszetesSzemelyAzonositok tsza;
    
        viseltnev = getViseltNev();
        szuletesinev = getSzuletesiNev();

        termeszetesszemelyneme = null;
        // An empty combo gives a null gender, not an empty string.
        if (!this.TermeszetesSzemelyNeme.isEmpty())
        {
            // setData later restores this value by text with setSelectedText.
            termeszetesszemelyneme = this.TermeszetesSzemelyNeme.getTheText();
        }

        szuletesihely = getSzuletesiHely();
        szuletesiido = getSzuletesiIdo();
        anyjaneve = getAnyjaNeve();
    
        tsza = new TermeszetesSzemelyAzonositok(viseltnev,
                                          szuletesinev,
                                          termeszetesszemelyneme,
                                          szuletesihely,
                                          szuletesiido,
                                          anyjaneve);
        return tsza;
    }

    /**
     * Passes false for includecertificate.
     */
    public Element createXMLfromData(X509Certificate x509certificate) throws Exception
    {
        return createXMLfromData(x509certificate, false);
    }

    /**
     * Puts the person data and then the certificate identifier into a Form and turns it through
     * KerdesFormType into an element of a new DOM document. That element becomes the document's
     * root and is returned. Field values are taken as they stand, so checkData belongs before this
     * call.
     */
    public Element createXMLfromData(X509Certificate x509certificate,
                                     boolean includecertificate) throws Exception
    {
        TermeszetesSzemelyAzonositok tsza;
        X509TanusitvanyAzonosito x509tanusitvanyazonosito;
        Form form;
        String formid;
        String jogcim;
        KerdesFormType kerdesformtype;
        Element element;
        Document document;
        DocumentBuilderFactory documentbuilderfactory;
        DocumentBuilder documentbuilder;
        EIDGenerator eidgenerator;

        // includecertificate is passed on unchanged, and X509TanusitvanyAzonosito decides what it
        // adds.
        x509tanusitvanyazonosito = new X509TanusitvanyAzonosito(x509certificate,
                                                                    includecertificate);

        // The form id is the caller's class name given to the constructor. jogcim is always the
        // constant below.
        formid = this.CallerClassName;
        jogcim = "ViazPersonalDataPanel";

        form = new Form(formid,
                        jogcim);
        tsza = getTermeszetesSzemelyAzonositok();
        // The objects are added in this order: person data first, certificate identifier second.
        form.addObject(tsza);
        form.addObject(x509tanusitvanyazonosito);

        kerdesformtype = new KerdesFormType(form);
        documentbuilderfactory = DocumentBuilderFactory.newInstance();
        // Namespace-aware, so that namespaced elements built into this document keep their URIs
        // for the prefix-based lookups in the static methods below.
        documentbuilderfactory.setNamespaceAware(true);
        documentbuilder = documentbuilderfactory.newDocumentBuilder();
        document = documentbuilder.newDocument();
        eidgenerator = new EIDGenerator();
        // A new EIDGenerator is made on each call and given to createElement together with the new
        // document.
        element = kerdesformtype.createElement(document, eidgenerator);

        // Makes the generated element the root of a fresh document. The returned element belongs
        // to that document, not to one owned by the caller.
        document.appendChild(element);

        return element;
    }

    /**
     * Clears every field, sets the gender to its first item, then copies in the values of the
     * given object. A null argument leaves the panel cleared. For a non-null argument, its
     * ViseltNev, AnyjaNeve, SzuletesiHely and SzuletesiIdo must not be null, while SzuletesiNev
     * and the gender may be.
     */
    public void setData(TermeszetesSzemelyAzonositok termeszetesszemelyazonositok)
    {

        ViseltNev viseltnev;
        SzuletesiNev szuletesinev;
        AnyjaNeve anyjaneve;
        SzuletesiHely szuletesihely;
        SzuletesiIdo szuletesiido;
        String s;

        // reset fields
        this.ViseltNev_DrCimJelzes.setText("");
        // Clearing first means any source value that is null or zero leaves its field empty
        // instead of keeping the previous entry.
        this.ViseltNev_CsaladiNev.setText("");
        this.ViseltNev_UtoNev1.setText("");
        this.ViseltNev_UtoNev2.setText("");
        this.ViseltNev_DrJelzo.setText("");
        this.ViseltNev_Nevkod.setText("");

        this.SzuletesiNev_DrCimJelzes.setText("");
        this.SzuletesiNev_CsaladiNev.setText("");
        this.SzuletesiNev_UtoNev1.setText("");
        this.SzuletesiNev_UtoNev2.setText("");

        // "férfi" is the id given to the first combo item in the constructor. setSelectedID needs
        // that id, not the translated label.
        this.TermeszetesSzemelyNeme.setSelectedID("férfi");

        this.AnyjaNeve_DrCimJelzes.setText("");
        this.AnyjaNeve_CsaladiNev.setText("");
        this.AnyjaNeve_UtoNev1.setText("");
        this.AnyjaNeve_UtoNev2.setText("");
        this.AnyjaNeve_DrJelzo.setText("");

        this.SzuletesiHely_Telepules.setText("");
        this.SzuletesiHely_Orszag.setText("");
        this.SzuletesiHely_TelepulesMagyarNeve.setText("");
        this.SzuletesiHely_KozigazgatasiEgyseg.setText("");

        // Both birth-time inputs are cleared whatever the mode.
        this.SzuletesiIdo_SzuletesDatum.setDate(null);
        this.SzuletesiIdo_SzuletesEv.setText("");

        // fill fields

        if (termeszetesszemelyazonositok == null)
        {
            // Leaves every field empty and the gender on its first item.
            return;
        }

        // viselt nev
        viseltnev = termeszetesszemelyazonositok.getViseltNev();
        // Optional parts are copied only when not null. The family name and the first given name
        // are copied without a null test.
        if (viseltnev.getDrCimJelzes() != null)
        {
            this.ViseltNev_DrCimJelzes.setTheText(viseltnev.getDrCimJelzes());
        }
        this.ViseltNev_CsaladiNev.setTheText(viseltnev.getCsaladiNev());
        this.ViseltNev_UtoNev1.setTheText(viseltnev.getUtoNev1());
        if (viseltnev.getUtoNev2() != null)
        {
            this.ViseltNev_UtoNev2.setTheText(viseltnev.getUtoNev2());
        }
        // A zero DrJelzo or NevKod is shown as an empty field. This mirrors getViseltNev and
        // getAnyjaNeve, which turn empty or non-numeric text into 0.
        if (viseltnev.getDrJelzo() != 0)
        {
            this.ViseltNev_DrJelzo.setTheText(""+viseltnev.getDrJelzo());
        }
        if (viseltnev.getNevKod() != 0)
        {
            this.ViseltNev_Nevkod.setTheText(""+viseltnev.getNevKod());
        }

        // szuletesi nev
        szuletesinev = termeszetesszemelyazonositok.getSzuletesiNev();
        // A null SzuletesiNev, which getSzuletesiNev returns for an all-empty row, leaves all four
        // fields empty.
        if (szuletesinev != null)
        {
            if (szuletesinev.getDrCimJelzes() != null)
            {
                this.SzuletesiNev_DrCimJelzes.setTheText(szuletesinev.getDrCimJelzes());
            }
            this.SzuletesiNev_CsaladiNev.setTheText(szuletesinev.getCsaladiNev());
            this.SzuletesiNev_UtoNev1.setTheText(szuletesinev.getUtoNev1());
            if (szuletesinev.getUtoNev2() != null)
            {
                this.SzuletesiNev_UtoNev2.setTheText(szuletesinev.getUtoNev2());
            }
        }

        // terszetes szemely neme
        if (termeszetesszemelyazonositok.getTermeszetesSzemelyNeme() != null)
        {
            // Matched by display text, whereas the reset above selects by id.
            this.TermeszetesSzemelyNeme.setSelectedText(termeszetesszemelyazonositok.getTermeszetesSzemelyNeme());
        }

        // anyja neve
        anyjaneve = termeszetesszemelyazonositok.getAnyjaNeve();
        if (anyjaneve.getDrCimJelzes() != null)
        {
            this.AnyjaNeve_DrCimJelzes.setTheText(anyjaneve.getDrCimJelzes());
        }
        this.AnyjaNeve_CsaladiNev.setTheText(anyjaneve.getCsaladiNev());
        this.AnyjaNeve_UtoNev1.setTheText(anyjaneve.getUtoNev1());
        if (anyjaneve.getUtoNev2() != null)
        {
            this.AnyjaNeve_UtoNev2.setTheText(anyjaneve.getUtoNev2());
        }
        if (anyjaneve.getDrJelzo() != 0)
        {
            this.AnyjaNeve_DrJelzo.setTheText(""+anyjaneve.getDrJelzo());
        }

        // szuletesi hely
        szuletesihely = termeszetesszemelyazonositok.getSzuletesiHely();
        // Telepules is copied without a null test, and the other three parts only when they are
        // not null.
        this.SzuletesiHely_Telepules.setTheText(szuletesihely.getTelepules());
        if (szuletesihely.getOrszag() != null)
        {
            this.SzuletesiHely_Orszag.setTheText(szuletesihely.getOrszag());
        }
        if (szuletesihely.getTelepulesMagyarNeve() != null)
        {
            this.SzuletesiHely_TelepulesMagyarNeve.setTheText(szuletesihely.getTelepulesMagyarNeve());
        }
        if (szuletesihely.getKozigazgatasiEgyseg() != null)
        {
            this.SzuletesiHely_KozigazgatasiEgyseg.setTheText(szuletesihely.getKozigazgatasiEgyseg());
        }

        // szuletesi ido
        szuletesiido = termeszetesszemelyazonositok.getSzuletesiIdo();
        // The date is copied before the year-mode block on purpose. That block tests this field to
        // decide whether to derive the year from it.
        if (szuletesiido.getSzuletesDatum() != null)
        {
            this.SzuletesiIdo_SzuletesDatum.setDate(szuletesiido.getSzuletesDatum());
        }
        // In date mode the year is never copied, so a SzuletesiIdo that holds only a year leaves
        // both birth-time inputs empty.
        if (UseSzuletesEv)
        {
            // A year of zero counts as no year, which matches the cleared field.
            if (szuletesiido.getSzuletesEv() != 0)
            {
                this.SzuletesiIdo_SzuletesEv.setTheText(""+szuletesiido.getSzuletesEv());
            }

            // ha üres az év
            if (SzuletesiIdo_SzuletesEv.isEmpty()
                && !SzuletesiIdo_SzuletesDatum.isEmpty())
            {
                // Applies when only a date came in: the first four characters of the date string
                // become the year text and the hidden date is cleared, so getSzuletesiIdo sees one
                // source only. This relies on the date string starting with the year.
                s = szuletesiido.getSzuletesDatumString();
                s = UTIL_.Left(s, 4);
                this.SzuletesiIdo_SzuletesEv.setTheText(s);
                SzuletesiIdo_SzuletesDatum.setDate(null);
            }
        }
    }

    /**
     * Finds an X509TanusitvanyAzonosito element in the hszva namespace anywhere in xmldoc. The
     * document must have been built namespace-aware, as createXMLfromData does, for the namespaced
     * match to succeed.
     */
    public static Element Get_hszva_X509TanusitvanyAzonosito(Document xmldoc) throws Exception
    {
        Element nscontext;
        Element element;
        
        // XPathAPI resolves prefixes through the xmlns declarations on this helper element. The
        // hszva prefix in the expression works only because of the attribute set next.
        nscontext = xmldoc.createElementNS(null, "namespaceContext");
        nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                                 "xmlns:hszva",
                                 "http://www.melasz.hu/schema/hszva/hszva1.0");
        // Returns null when the document has no such element.
        element = (Element) XPathAPI.selectSingleNode(xmldoc, "//hszva:X509TanusitvanyAzonosito[1]", nscontext);
        // In the expression, [1] applies per parent, so several elements can match.
        // selectSingleNode then gives the first one in document order, or null when nothing
        // matches.
        return element;
    }

    /**
     * Same lookup as the method above, for the TermeszetesSzemelyAzonositok element.
     */
    public static Element Get_hszva_TermeszetesSzemelyAzonositok(Document xmldoc) throws Exception
    {
        Element nscontext;
        Element element;
        
        // Each call builds its own namespace-context element, so the two methods share no state.
        nscontext = xmldoc.createElementNS(null, "namespaceContext");
        nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                                 "xmlns:hszva",
                                 "http://www.melasz.hu/schema/hszva/hszva1.0");
        // Returns null when the document has no such element.
        element = (Element) XPathAPI.selectSingleNode(xmldoc, "//hszva:TermeszetesSzemelyAzonositok[1]", nscontext);
        return element;
    }

}
