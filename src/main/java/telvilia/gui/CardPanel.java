/*
 * Wraps a CardLayout and numbers the cards from 1 in the order they are added. Two Hashtables,
 * name to number and number to name, are kept in step, and ActualCardNO holds the number of the
 * shown card, with 0 meaning none. Adding, showing and removing run as Runnables passed to
 * SwingHelper.RunOnEventDispatchThread, while the getters read the maps directly. Showing a card
 * fires CARD_CHANGED_PROPERTY with the old and new names. getCard turns a card number into child
 * index number minus one, so it relies on card numbers lining up with child positions.
 */
package telvilia.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JPanel;

import telvilia.ext.RigidOrdinal;
import telvilia.ext.client.SwingHelper;

public class CardPanel extends JPanel{
public final static String CARD_CHANGED_PROPERTY = "CardChangedProperty";
                                
protected CardLayout CPL = new CardLayout();
protected Hashtable Names2NO;
protected Hashtable NO2Names;
/**
 * Supplies the number for each newly registered name. It is reset only by removeAll, so removed
 * numbers are not handed out again.
 */
protected RigidOrdinal CardCounter;
/**
 * 0 means no card is current, and getActualCardName then returns null.
 */
protected int ActualCardNO;


public CardPanel() {
    setLayout(CPL);
    Names2NO = new Hashtable();
    NO2Names = new Hashtable();    
    CardCounter = new RigidOrdinal();
    ActualCardNO = 0;    
    }


/**
 * Overloads the Container add method so that adding with a String name goes through addCard and
 * registers the name.
 */
public void add(Component card,String cardname) {  
    addCard(card, cardname);
    }

public void addCard(final Component card,final String cardname) {
    Runnable r  = new Runnable() {
        public void run() {
            int no = 0;
            // A name seen before keeps its existing number and is not given a new one, but the
            // component is still added to the container again under that name.
            if (Names2NO.get(cardname) == null) {
                no = CardCounter.getNext();
                Names2NO.put(new String(cardname), new Integer(no));
                NO2Names.put(new Integer(no), new String(cardname));                                        
                }
            else {
                no = ((Integer)Names2NO.get(cardname)).intValue();                    
                }
            CardPanel.super.add(card, cardname);            
            // Marks card 1 as current after the first add, so it counts as shown before showCard
            // has been called.
            if ((ActualCardNO == 0) && (getCardCount() >= 1)) {
                ActualCardNO = 1;        
                }    
            }
        };           
    SwingHelper.RunOnEventDispatchThread(r);       
    }


/**
 * An unknown number leaves ActualCardNO unchanged and fires nothing. For example, with cards a=1
 * and b=2 and card 1 current, showCard(2) fires a change from "a" to "b". Showing the current card
 * again fires no event, because the old and new values are equal.
 */
public void showCard(final int cardno) {
    Runnable r  = new Runnable() {
        public void run() {
            String oldname = (String)NO2Names.get(new Integer(ActualCardNO));
            String newname = (String)NO2Names.get(new Integer(cardno));
            if (newname != null) {
                ActualCardNO = cardno;
                CPL.show(CardPanel.this, newname);
                firePropertyChange(CARD_CHANGED_PROPERTY, oldname, newname);                
                }
            }
        };           
    SwingHelper.RunOnEventDispatchThread(r);       
    }

/**
 * The same as showing by number, but the lookup is by name; an unregistered name does nothing.
 */
public void showCard(final String cardname) {
    Runnable r  = new Runnable() {
        public void run() {
            String oldname = (String)NO2Names.get(new Integer(ActualCardNO));
            String newname = null;
            Integer no = (Integer)Names2NO.get(cardname);
            if (no != null) {
                ActualCardNO = no.intValue();        
                CPL.show(CardPanel.this, cardname);
                newname = cardname;
                firePropertyChange(CARD_CHANGED_PROPERTY, oldname, newname);                                
                }
            }
        };           
    SwingHelper.RunOnEventDispatchThread(r);       
    }    

/**
 * Example: a card registered as number 3 is read from getComponent(2). An unknown name, or a
 * number below 1, yields null.
 */
public Component getCard(String cardname) {
    Component comp = null;
    Integer no = (Integer)Names2NO.get(cardname);
    if (no != null) {
        int i = no.intValue() - 1; // mert 1-el kezdődnek a kártyák, és a getComponent()-nul
        if (i >= 0) {
            comp = getComponent(i);
            }
        }
    return comp;
    }

public Component getCard(int cardno) {
    Component comp = null;
    String newname = (String)NO2Names.get(new Integer(cardno));
    if (newname != null) {
        comp = getCard(newname);
        }
    return comp;
    }

public Component getActualCard() {
    return getCard(ActualCardNO);
    }

/**
 * Looks only at the name map, so a name removed through either remove method reports false.
 */
public boolean containsCard(String cardname) {
    boolean retval = false;
    Integer no = (Integer)Names2NO.get(cardname);
    if (no != null) {
        retval = true;
        }        
    return retval;    
    }

public int getActualCardNO() {
    return ActualCardNO;
    }

public String getActualCardName() {
    return (String)NO2Names.get(new Integer(ActualCardNO));
    }


/**
 * Counts registered names, not container children.
 */
public int getCardCount() {
    return Names2NO.size();    
    }

/**
 * Scans numbers 1 to getCardCount and matches by identity. If a number has been removed, the count
 * no longer covers the highest numbers.
 */
public String getCardNameOf(Component comp) {
    String name = null;
    int n = getCardCount();
    for (int i = 1; i <= n; i++) {
        Component c = getCard(i);
        if (c == comp) {
            name = (String)NO2Names.get(new Integer(i));
            break;    
            }        
        }
    return name;    
    }

/**
 * Clears the card's entries in both maps and in the CardLayout; the container's child list is left
 * unchanged. The loop bound is taken once, before any entry is removed.
 */
public void remove(final Component comp) {
   Runnable r  = new Runnable() {
       public void run() {
            int n = getCardCount();
            for (int i = 1; i <= n; i++) {
                Component c = getCard(i);
                if (c == comp) {
                    String cardname = (String)NO2Names.get(new Integer(i));
                    NO2Names.remove(new Integer(i));
                    Names2NO.remove(cardname);    
                    CPL.removeLayoutComponent(comp);
                    }        
                }
            }
       };           
   SwingHelper.RunOnEventDispatchThread(r);       
    }

/**
 * index is a zero-based child position, and its card number is index+1. Container.remove(int) also
 * removes the component from the layout.
 */
public void remove(final int index) {
    Runnable r  = new Runnable() {
        public void run() {
            Integer cardno = new Integer(index + 1);
            if (NO2Names.get(cardno) != null) {
                String cardname = (String)NO2Names.get(cardno);
                NO2Names.remove(cardno);
                Names2NO.remove(cardname);                
                }            
            CardPanel.super.remove(index);
            }
        };           
    SwingHelper.RunOnEventDispatchThread(r);       
    }

/**
 * Replaces both maps and the counter, so numbering starts again for the next card added.
 */
public void removeAll() { 
    Runnable r  = new Runnable() {
        public void run() {
            CardPanel.super.removeAll();
            Names2NO = new Hashtable();
            NO2Names = new Hashtable();    
            CardCounter = new RigidOrdinal();
            ActualCardNO = 0;
            }
        };           
    SwingHelper.RunOnEventDispatchThread(r);       
    }

}
