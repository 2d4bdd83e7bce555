/*
 * Contract for components used as report parameters: a component adds itself to a target container
 * and reports whether its value is valid. The App overload returns a message string instead of a
 * flag.
 */
package telvilia.gui;

import java.awt.Container;

import telvilia.ext.client.App;

public interface CallableAsReportParameter{
    
public void addItToPanel(Container targetPanel, Object constraints);
public boolean isValidValue();
public String isValidValue(App app);
}
