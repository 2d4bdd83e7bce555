/*
 * Implements a Swing Metal theme whose colors and fonts are looked up by name through a
 * per-instance ThemeHelper instead of being fixed in code. Every constructor ends in the
 * two-argument one, which creates the Data and GUIcolors tables and the helper and then asks the
 * helper to install defaults. The bundle constructor then reads color and font keys from a
 * PropertyResourceBundle and applies each one it finds. It uses a second, fully populated theme to
 * list the key names and to pass to each update. Basic colors, special colors and fonts go
 * straight to the helper. Each derived Metal color first computes a fallback from a basic color or
 * another derived getter, and replaces it with the stored value only while the NonBasicColorsAlso
 * flag is set.
 */
package telvilia.gui.plaf;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

import telvilia.ext.RigidOrdinal;

/**
 * Extends DefaultMetalTheme and overrides its color, font and name getters, so a Metal look and
 * feel using this theme reads every value from this instance through its helper.
 */
public class VariableTheme extends DefaultMetalTheme
{
    /**
     * These values are passed to ThemeHelper.installDefaultsInto. The bundle constructor uses
     * INSTALL_BASICONLY for itself and INSTALL_FULL for its lookup theme.
     */
    public static final int INSTALL_NO = 0;
    public static final int INSTALL_BASICONLY = 1;
    public static final int INSTALL_FULL = 2;

    /**
     * Because this counter is static, every no-argument construction anywhere in the program draws
     * its suffix from the same sequence, so two unnamed themes get different suffixes.
     */
    private static RigidOrdinal NameRigidOrdinal = new RigidOrdinal();


    // whether the non-basic (GUI related) colors are looked up in the theme data
    boolean NonBasicColorsAlso;

    /**
     * Returned by getName. The constructors always store a non-null string, but setName can store
     * any reference, including null.
     */
    String Name;

    /**
     * Every getter in the class resolves its value through this helper, so whatever object is
     * assigned here decides how all colors and fonts are found.
     */
    public ThemeHelper Helper;

    /**
     * Each instance gets its own table, so themes never share stored values. addNonBasicColors
     * writes ThemeObject entries here keyed by the color name.
     */
    Hashtable Data;
    /**
     * Nothing else in this class reads or writes this table. It is created before
     * installDefaultsInto runs, so it already exists when the helper receives the theme.
     */
    Hashtable GUIcolors;

    /**
     * Produces names of the form "UnNamedTheme" followed by the next counter value, then chains
     * down to the full-install constructor.
     */
    public VariableTheme()
    {
        // The suffix comes from the NameRigidOrdinal that all instances of this class share.
        this("UnNamedTheme" + NameRigidOrdinal.getNext());
    }

    public VariableTheme(String name)
    {
        // With no install type given, the theme gets INSTALL_FULL.
        this(name, INSTALL_FULL);
    }

    /**
     * The one constructor that every other constructor chains to. It alone allocates the tables
     * and the helper, so any new field must be set here, before the install call.
     */
    public VariableTheme(String name, int installdefaultstype)
    {
        // Throws NullPointerException when name is null; setName, by contrast, stores whatever
        // reference it is given, including null.
        Name = new String(name);
        // Both tables are allocated before the helper is created and before the install call, so
        // the helper never sees a theme with null tables.
        Data = new Hashtable();
        GUIcolors = new Hashtable();
        // The flag starts on, so themes built this way let the derived getters consult stored
        // values. Only the bundle constructor turns it off.
        NonBasicColorsAlso = true;
        Helper = new ThemeHelper();
        // The fields are set before this call, so installDefaultsInto receives a theme whose
        // tables and helper already exist. Which defaults get installed depends on
        // installdefaultstype, which takes one of the INSTALL_ values.
        Helper.installDefaultsInto(this, installdefaultstype);
    }

    /*
     * Creates the theme from a resource bundle: "name" gives the theme name,
     * any color or font key found in the bundle overrides the default.
     */
    public VariableTheme(PropertyResourceBundle props)
    {
        // The theme builds itself with only the basic defaults and a blank name; the real name
        // from the bundle replaces it on the next line.
        this("", INSTALL_BASICONLY);
        // ResourceBundle.getString throws MissingResourceException when "name" is absent, and
        // nothing here catches it, so a bundle without a name makes construction fail.
        Name = props.getString("name");
        // Derived GUI colors stay computed from the basic colors until the bundle supplies at
        // least one non-basic key; the non-basic loop below turns the flag back on.
        NonBasicColorsAlso = false;

        // temporary theme for not-defined-color retrieval
        VariableTheme fulltheme = new VariableTheme("full", INSTALL_FULL);

        // These locals are reused by all four loops. v and n are refilled before each loop, so a
        // loop never walks the previous list.
        Vector v;
        String key;
        String value;
        int n;
        int i;

        // load all overridden GUI colors
        v = Helper.GetGUIColorNames(fulltheme);
        // The list size is read once. The names come from the full theme, not from this partly
        // installed one, so every known name is tried against the bundle.
        n = v.size();
        for (i = 0; i < n; i ++)
        {
            // The cast assumes the helper's lists contain only Strings. Any other element would
            // throw ClassCastException and abort construction.
            key = (String)v.elementAt(i);
            try
            {
                // A key absent from the bundle throws MissingResourceException, which is caught
                // just below, so that name keeps whatever the basic install left. Only that
                // exception is caught, so anything UpdateThemeBy throws for a value it cannot use
                // escapes the constructor.
                value = props.getString(key);
                // GUI color overrides never change NonBasicColorsAlso; only the non-basic color
                // loop below does.
                Helper.UpdateThemeBy(this, fulltheme, key, value);
            }
            catch (MissingResourceException e)
            {
                // no color
            }
        }

        // load all overridden basic colors
        v = Helper.GetColorNames(fulltheme, true);
        // Passing true here and false in the third loop splits GetColorNames's list into the basic
        // and non-basic groups that these two loops read.
        n = v.size();
        for (i = 0; i < n; i ++)
        {
            key = (String)v.elementAt(i);
            try
            {
                value = props.getString(key);
                // Like the other loops, this one passes the full theme along with this theme and
                // the raw bundle string, and leaves it to UpdateThemeBy to turn the string into a
                // stored value.
                Helper.UpdateThemeBy(this, fulltheme, key, value);
            }
            catch (MissingResourceException e)
            {
                // no color
            }
        }

        // load all overridden non-basic colors
        v = Helper.GetColorNames(fulltheme, false);
        // Example: a bundle holding "name" and one non-basic key such as "menuBackground" runs
        // setNonBasicColorsAlso once and leaves the flag on. A bundle holding only basic keys
        // leaves it off, and the derived getters then return the basic-color fallbacks.
        n = v.size();
        for (i = 0; i < n; i ++)
        {
            key = (String)v.elementAt(i);
            try
            {
                value = props.getString(key);
                Helper.UpdateThemeBy(this, fulltheme, key, value);
                // Reached only when the bundle holds this key, so a single non-basic entry is
                // enough to make every derived getter consult the stored values. Keys that are
                // absent leave the flag off.
                setNonBasicColorsAlso(true);
            }
            catch (MissingResourceException e)
            {
                // no color
            }
        }

        // load all overridden fonts
        v = Helper.GetFontNames(fulltheme, true);
        // Only the names GetFontNames returns for true are tried. No loop asks for the false list,
        // so any font outside that list keeps its installed default.
        n = v.size();
        for (i = 0; i < n; i ++)
        {
            key = (String)v.elementAt(i);
            try
            {
                value = props.getString(key);
                Helper.UpdateThemeBy(this, fulltheme, key, value);
            }
            catch (MissingResourceException e)
            {
                // no font
            }
        }
    }

    /**
     * The only state guarded by this lock is the flag. The getters read it through
     * isNonBasicColorsAlso, so a change takes effect on their next call.
     */
    public synchronized void setNonBasicColorsAlso(boolean b)
    {
        // Not read by the bundle constructor's own assignment, which sets the field directly. That
        // is safe only because the object is not yet shared during construction.
        NonBasicColorsAlso = b;
    }

    /**
     * Synchronized with the setter, so a getter running on another thread sees the latest value
     * the setter wrote.
     */
    public synchronized boolean isNonBasicColorsAlso()
    {
        return NonBasicColorsAlso;
    }

    /**
     * Stores the current value of every derived color in Data under its getter's key, replacing
     * any earlier entry with the same key. Each value is read through the getter, so it reflects
     * the flag at the time of the call. With the flag off, the stored values are the basic-color
     * fallbacks, not any earlier overrides.
     */
    public synchronized void addNonBasicColors()
    {
        // Each entry is built with TYPE_COLOR, its own key as the name, the getter's current
        // result, and false as the last argument. Calling this twice overwrites the same
        // thirty-four keys and does not add duplicates.
        Data.put("focusColor", new ThemeObject(ThemeObject.TYPE_COLOR, "focusColor", getFocusColor(), false));
        Data.put("desktopColor", new ThemeObject(ThemeObject.TYPE_COLOR, "desktopColor", getDesktopColor(), false));
        Data.put("control", new ThemeObject(ThemeObject.TYPE_COLOR, "control", getControl(), false));
        Data.put("controlShadow", new ThemeObject(ThemeObject.TYPE_COLOR, "controlShadow", getControlShadow(), false));
        Data.put("controlDarkShadow", new ThemeObject(ThemeObject.TYPE_COLOR, "controlDarkShadow", getControlDarkShadow(), false));
        Data.put("controlInfo", new ThemeObject(ThemeObject.TYPE_COLOR, "controlInfo", getControlInfo(), false));
        Data.put("controlHighlight", new ThemeObject(ThemeObject.TYPE_COLOR, "controlHighlight", getControlHighlight(), false));
        Data.put("controlDisabled", new ThemeObject(ThemeObject.TYPE_COLOR, "controlDisabled", getControlDisabled(), false));
        Data.put("primaryControl", new ThemeObject(ThemeObject.TYPE_COLOR, "primaryControl", getPrimaryControl(), false));
        Data.put("primaryControlShadow", new ThemeObject(ThemeObject.TYPE_COLOR, "primaryControlShadow", getPrimaryControlShadow(), false));
        Data.put("primaryControlDarkShadow", new ThemeObject(ThemeObject.TYPE_COLOR, "primaryControlDarkShadow", getPrimaryControlDarkShadow(), false));
        Data.put("primaryControlInfo", new ThemeObject(ThemeObject.TYPE_COLOR, "primaryControlInfo", getPrimaryControlInfo(), false));
        Data.put("primaryControlHighlight", new ThemeObject(ThemeObject.TYPE_COLOR, "primaryControlHighlight", getPrimaryControlHighlight(), false));
        // The text-color entries that chain through other getters, such as controlTextColor and
        // highlightedTextColor, store the resolved end of the chain, not a reference to the color
        // they fall back to.
        Data.put("systemTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "systemTextColor", getSystemTextColor(), false));
        Data.put("controlTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "controlTextColor", getControlTextColor(), false));
        Data.put("inactiveControlTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "inactiveControlTextColor", getInactiveControlTextColor(), false));
        Data.put("inactiveSystemTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "inactiveSystemTextColor", getInactiveSystemTextColor(), false));
        Data.put("userTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "userTextColor", getUserTextColor(), false));
        Data.put("textHighlightColor", new ThemeObject(ThemeObject.TYPE_COLOR, "textHighlightColor", getTextHighlightColor(), false));
        Data.put("highlightedTextColor", new ThemeObject(ThemeObject.TYPE_COLOR, "highlightedTextColor", getHighlightedTextColor(), false));
        // These window, menu, separator and accelerator entries follow the same pattern. A color
        // added to the getters below must also get a line here, or it will never be stored by this
        // method.
        Data.put("windowBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "windowBackground", getWindowBackground(), false));
        Data.put("windowTitleBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "windowTitleBackground", getWindowTitleBackground(), false));
        Data.put("windowTitleForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "windowTitleForeground", getWindowTitleForeground(), false));
        Data.put("windowTitleInactiveBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "windowTitleInactiveBackground", getWindowTitleInactiveBackground(), false));
        Data.put("windowTitleInactiveForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "windowTitleInactiveForeground", getWindowTitleInactiveForeground(), false));
        Data.put("menuBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "menuBackground", getMenuBackground(), false));
        Data.put("menuForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "menuForeground", getMenuForeground(), false));
        Data.put("menuSelectedBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "menuSelectedBackground", getMenuSelectedBackground(), false));
        Data.put("menuSelectedForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "menuSelectedForeground", getMenuSelectedForeground(), false));
        Data.put("menuDisabledForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "menuDisabledForeground", getMenuDisabledForeground(), false));
        Data.put("separatorBackground", new ThemeObject(ThemeObject.TYPE_COLOR, "separatorBackground", getSeparatorBackground(), false));
        Data.put("separatorForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "separatorForeground", getSeparatorForeground(), false));
        Data.put("acceleratorForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "acceleratorForeground", getAcceleratorForeground(), false));
        Data.put("acceleratorSelectedForeground", new ThemeObject(ThemeObject.TYPE_COLOR, "acceleratorSelectedForeground", getAcceleratorSelectedForeground(), false));
    }

    /**
     * Overrides the Metal theme name.
     */
    public String getName()
    {
        // Returns whatever setName last stored, so it can be null after setName(null) even though
        // no constructor allows that.
        return Name;
    }

    /**
     * Stores the reference as given, with no copy and no null check, unlike the string copy the
     * two-argument constructor makes.
     */
    public void setName(String name)
    {
        Name = name;
    }

    // special colors
    public ColorUIResource getForeNotFocused() {return Helper.GetColorOf(this, "ForeNotFocused");}
    public ColorUIResource getBackNotFocused() {return Helper.GetColorOf(this, "BackNotFocused");}

    public ColorUIResource getForeFocused() {return Helper.GetColorOf(this, "ForeFocused");}
    public ColorUIResource getBackFocused() {return Helper.GetColorOf(this, "BackFocused");}

    /**
     * The table keys drop the "Color" part of the getter names. For example, getColorTableSelFore
     * reads "TableSelFore", and a bundle must use that spelling.
     */
    public ColorUIResource getColorTableSelFore() {return Helper.GetColorOf(this, "TableSelFore");}
    public ColorUIResource getColorTableSelBack() {return Helper.GetColorOf(this, "TableSelBack");}
    public ColorUIResource getColorTableUnselFore() {return Helper.GetColorOf(this, "TableUnselFore");}
    public ColorUIResource getColorTableUnselBack() {return Helper.GetColorOf(this, "TableUnselBack");}
    public ColorUIResource getColorTableHeaderFore() {return Helper.GetColorOf(this, "TableHeaderFore");}
    public ColorUIResource getColorTableHeaderBack() {return Helper.GetColorOf(this, "TableHeaderBack");}

    // basic colors
    public ColorUIResource getWhite() {return Helper.GetColorOf(this, "white");}
    public ColorUIResource getBlack() {return Helper.GetColorOf(this, "black");}
    public ColorUIResource getPrimary0() {return Helper.GetColorOf(this, "primary0");}
    public ColorUIResource getPrimary1() {return Helper.GetColorOf(this, "primary1");}
    public ColorUIResource getPrimary2() {return Helper.GetColorOf(this, "primary2");}
    public ColorUIResource getPrimary3() {return Helper.GetColorOf(this, "primary3");}
    public ColorUIResource getSecondary0() {return Helper.GetColorOf(this, "secondary0");}
    public ColorUIResource getSecondary1() {return Helper.GetColorOf(this, "secondary1");}
    public ColorUIResource getSecondary2() {return Helper.GetColorOf(this, "secondary2");}
    public ColorUIResource getSecondary3() {return Helper.GetColorOf(this, "secondary3");}
    public ColorUIResource getSecondary4() {return Helper.GetColorOf(this, "secondary4");}

    // GUI colors, derived from the basic colors unless overridden
    public ColorUIResource getFocusColor()
    {
        ColorUIResource retval = getPrimary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "focusColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Shares the primary2 fallback with focusColor, primaryControlShadow and
     * menuSelectedBackground, so without overrides all four are the same color.
     */
    public ColorUIResource getDesktopColor()
    {
        ColorUIResource retval = getPrimary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "desktopColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * The secondary3 fallback is also used by windowTitleInactiveBackground and menuBackground.
     */
    public ColorUIResource getControl()
    {
        ColorUIResource retval = getSecondary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "control");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * controlShadow, controlDisabled, inactiveSystemTextColor and menuDisabledForeground all fall
     * back to secondary2.
     */
    public ColorUIResource getControlShadow()
    {
        ColorUIResource retval = getSecondary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlShadow");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getControlDarkShadow()
    {
        ColorUIResource retval = getSecondary1();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlDarkShadow");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * This fallback is also reached through getControlTextColor and getHighlightedTextColor, so
     * changing it changes the fallback of all three.
     */
    public ColorUIResource getControlInfo()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlInfo");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getControlHighlight()
    {
        ColorUIResource retval = getWhite();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlHighlight");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * getInactiveControlTextColor falls back through this getter. An override of controlDisabled,
     * with the flag on, therefore also sets that color unless it has its own override.
     */
    public ColorUIResource getControlDisabled()
    {
        ColorUIResource retval = getSecondary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlDisabled");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * The primary3 fallback is shared with textHighlightColor and windowTitleBackground.
     */
    public ColorUIResource getPrimaryControl()
    {
        ColorUIResource retval = getPrimary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "primaryControl");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getPrimaryControlShadow()
    {
        ColorUIResource retval = getPrimary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "primaryControlShadow");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * primaryControlDarkShadow, separatorForeground and acceleratorForeground all fall back to
     * primary1.
     */
    public ColorUIResource getPrimaryControlDarkShadow()
    {
        ColorUIResource retval = getPrimary1();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "primaryControlDarkShadow");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getPrimaryControlInfo()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "primaryControlInfo");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Both highlight getters, control and primary control, fall back to white, as do
     * windowBackground and separatorBackground.
     */
    public ColorUIResource getPrimaryControlHighlight()
    {
        ColorUIResource retval = getWhite();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "primaryControlHighlight");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getSystemTextColor()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "systemTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Example with the flag on: the helper returns null for "controlTextColor" and a color C for
     * "controlInfo", so retval starts as C and stays C.
     */
    public ColorUIResource getControlTextColor()
    {
        // This fallback goes through getControlInfo(), so an override of controlInfo also changes
        // this color. With the flag off, it resolves to getBlack().
        ColorUIResource retval = getControlInfo();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "controlTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Example with the flag on: the helper has no "inactiveControlTextColor" but has C for
     * "controlDisabled", so the result is C. With no values for either key it is getSecondary2().
     */
    public ColorUIResource getInactiveControlTextColor()
    {
        // This fallback goes through getControlDisabled(), so it follows that override; with the
        // flag off, it resolves to getSecondary2().
        ColorUIResource retval = getControlDisabled();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "inactiveControlTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getInactiveSystemTextColor()
    {
        ColorUIResource retval = getSecondary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "inactiveSystemTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getUserTextColor()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "userTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getTextHighlightColor()
    {
        ColorUIResource retval = getPrimary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "textHighlightColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Example with the flag on: the helper returns null for "highlightedTextColor" and
     * "controlTextColor" but C for "controlInfo", so C passes up the chain and is returned. An
     * override at any level hides the levels below it.
     */
    public ColorUIResource getHighlightedTextColor()
    {
        // This getter chains through getControlTextColor() and then getControlInfo(). With the
        // flag off and no overrides, it resolves to getBlack().
        ColorUIResource retval = getControlTextColor();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "highlightedTextColor");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * windowBackground falls back to white, so with the flag off it follows any change to the
     * basic "white" value.
     */
    public ColorUIResource getWindowBackground()
    {
        ColorUIResource retval = getWhite();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "windowBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getWindowTitleBackground()
    {
        ColorUIResource retval = getPrimary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "windowTitleBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Both title foregrounds, active and inactive, fall back to black, as do the menu foregrounds
     * and the accelerator selected foreground.
     */
    public ColorUIResource getWindowTitleForeground()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "windowTitleForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getWindowTitleInactiveBackground()
    {
        ColorUIResource retval = getSecondary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "windowTitleInactiveBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getWindowTitleInactiveForeground()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "windowTitleInactiveForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * menuBackground's secondary3 fallback is the same as getControl's, so without overrides menus
     * and controls share a background.
     */
    public ColorUIResource getMenuBackground()
    {
        ColorUIResource retval = getSecondary3();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "menuBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getMenuForeground()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "menuForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getMenuSelectedBackground()
    {
        ColorUIResource retval = getPrimary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "menuSelectedBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getMenuSelectedForeground()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "menuSelectedForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getMenuDisabledForeground()
    {
        ColorUIResource retval = getSecondary2();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "menuDisabledForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getSeparatorBackground()
    {
        ColorUIResource retval = getWhite();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "separatorBackground");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * Along with acceleratorForeground, this color follows any change to the basic "primary1"
     * value while no override is used.
     */
    public ColorUIResource getSeparatorForeground()
    {
        ColorUIResource retval = getPrimary1();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "separatorForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    public ColorUIResource getAcceleratorForeground()
    {
        ColorUIResource retval = getPrimary1();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "acceleratorForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    /**
     * The last derived getter. Its key is also the last entry written by addNonBasicColors, and
     * the two lists must stay in step when colors are added.
     */
    public ColorUIResource getAcceleratorSelectedForeground()
    {
        ColorUIResource retval = getBlack();
        ColorUIResource color = null;
        if(isNonBasicColorsAlso())
        {
            color = Helper.GetColorOf(this, "acceleratorSelectedForeground");
            if(color != null) retval = color;
        }
        return retval;
    }

    // 5 fonts
    public FontUIResource getControlTextFont() {return Helper.GetFontOf(this, "controlTextFont");}
    /**
     * Like the special colors, the font getters check no flag and apply no fallback. Each returns
     * exactly what GetFontOf resolves for its key.
     */
    public FontUIResource getSystemTextFont() {return Helper.GetFontOf(this, "systemTextFont");}
    public FontUIResource getUserTextFont() {return Helper.GetFontOf(this, "userTextFont");}
    public FontUIResource getMenuTextFont() {return Helper.GetFontOf(this, "menuTextFont");}
    /**
     * getSubTextFont below follows the same direct lookup under the key "subTextFont".
     */
    public FontUIResource getWindowTitleFont() {return Helper.GetFontOf(this, "windowTitleFont");}

    // sub font
    public FontUIResource getSubTextFont() {return Helper.GetFontOf(this, "subTextFont");}
}
