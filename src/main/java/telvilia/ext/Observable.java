package telvilia.ext;

import java.awt.Color;
import java.awt.Component;

/**
 * An Observable that, besides the message passed to the observers,
 * keeps colors, an object or a component, which the observers can
 * query through the getters.
 */
public class Observable extends java.util.Observable{
  String className;
  String observableName;

  String message;
  Color fgColor;
  Color bgColor;

  Object object;
  Component component;

  /**
   * Names default to empty strings. A null name throws.
   */
  public Observable(){this("");}
  public Observable(String classname){
    this(classname,"");
  }

  /**
   * @param obsname  A name indicating the purpose of this Observable.
   */
  public Observable(String classname, String obsname){
    className = new String(classname);
    observableName = new String(obsname);

    message = new String();
  }

  /**
   * @param textIn The text message shown.
   */
  public synchronized void somethingHappened(String textIn){
    message = new String(textIn);

    // java.util.Observable notifies nobody unless setChanged() is called first. Only the message
    // is passed to update().
    setChanged();
    notifyObservers(message);

  }//somethingHappened

  /**
   * @param textIn The text message shown.
   * @param fg     The foreground color.
   * @param bg     The background color.
   */
  public synchronized void somethingHappened(
    String textIn, Color fg, Color bg){
    message = new String(textIn);
    // The fields are set before notifying, so observers that call the getters inside update() see
    // the new values. Fields not named in a call keep earlier values.
    fgColor = fg;
    bgColor = bg;

    setChanged();
    notifyObservers(message);
  }//somethingHappened

  public synchronized void somethingHappened(String textIn, Object obj){
    message = new String(textIn);
    object = obj;

    setChanged();
    notifyObservers(message);
  }

  /**
   * @param textIn The text message shown.
   * @param comp   A Component, of which a getter can be called.
   */
  public synchronized void somethingHappened(String textIn, Component comp){
    message = new String(textIn);
    component = comp;

    setChanged();
    notifyObservers(message);
  }

  /**
   * Synchronized like somethingHappened(), so a getter cannot read a half-updated set of fields.
   */
  public synchronized Color getFgColor(){return fgColor;}
  public synchronized Color getBgColor(){return bgColor;}
  public synchronized String getMessage(){return message;}
  public synchronized Object getObject(){return object;}
  public synchronized Component getComponent(){return component;}

  public String getClassName(){return className;}
  public String getObservableName(){return observableName;}

  public String toString(){
    StringBuffer sb = new StringBuffer();

    sb.append("{telvilia.ext.Observable, ");
    sb.append("Name=");
    sb.append(getObservableName());
    sb.append(" (used by: ");
    sb.append(getClassName());
    sb.append(")}");

    return sb.toString();
  }//toString


}//Observableclass
