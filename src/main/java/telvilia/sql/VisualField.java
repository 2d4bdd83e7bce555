/*
 * Carries display and input metadata for one table field: label, description, tooltip, status and
 * help texts, tab and line placement, search and input order, and free-form component, layout,
 * rule, validation, uniqueness and dependency strings. All fields are public and mutable. The
 * no-argument constructor fills strings with empty values, numbers with zero and flags with false,
 * and the copy constructor duplicates each field. The helpers derive a capitalised caption, a
 * table-qualified name and whether the field appears on the data panel.
 */
package telvilia.sql;

import java.io.Serializable;

import telvilia.util.UTIL_;

public class VisualField implements Serializable {

  public String TableName;

  public String FieldName;

  public String ForDesc;

  public String ForLabel;

  public String ForToolTip;

  public String ForStatus;

  public String ForHelp;

  public boolean IsSearchable;

  public boolean IsFastSearchable;

  public int SearchOrder;

  public int TabNO;

  public String ForTabTitle;

  public int LineNoNo;

  public boolean WithoutLabel;

  public boolean IsFirstLabel;

  public boolean IsLabelAfterField;

  public int InputOrder;

  public int VisibleColLength;

  public String VisibleDifference;

  public String EditPicture;

  public String ComponentInfo;

  public String LayoutInfo;

  public boolean IsReadOnly;

  public boolean HasRuleInfo;

  public String RuleInfo;

  public boolean HasValidateInfo;

  public String ValidateInfo;

  public boolean HasUniqInfo;

  public String UniqInfo;

  public String Dependency;

  /**
   * Leaves no string field null, so a default instance can be passed to the copy constructor
   * without a NullPointerException.
   */
  public VisualField() {
    TableName = new String();
    FieldName = new String();
    ForDesc = new String();
    ForLabel = new String();
    ForToolTip = new String();
    ForStatus = new String();
    ForHelp = new String();
    IsSearchable = false;
    IsFastSearchable = false;
    SearchOrder = 0;
    TabNO = 0;
    ForTabTitle = new String();
    LineNoNo = 0;
    WithoutLabel = false;
    IsFirstLabel = false;
    IsLabelAfterField = false;
    InputOrder = 0;
    VisibleColLength = 0;
    VisibleDifference = new String();
    EditPicture = new String();
    ComponentInfo = new String();
    LayoutInfo = new String();
    IsReadOnly = false;
    HasRuleInfo = false;
    RuleInfo = new String();
    HasValidateInfo = false;
    ValidateInfo = new String();
    HasUniqInfo = false;
    UniqInfo = new String();
    Dependency = new String();
  } // VisualField

  /**
   * Every string field of tocopy must be non-null, because new String throws NullPointerException
   * on null.
   */
  public VisualField(VisualField tocopy) {
    TableName = new String(tocopy.TableName);
    FieldName = new String(tocopy.FieldName);
    ForDesc = new String(tocopy.ForDesc);
    ForLabel = new String(tocopy.ForLabel);
    ForToolTip = new String(tocopy.ForToolTip);
    ForStatus = new String(tocopy.ForStatus);
    ForHelp = new String(tocopy.ForHelp);
    IsSearchable = tocopy.IsSearchable;
    IsFastSearchable = tocopy.IsFastSearchable;
    SearchOrder = tocopy.SearchOrder;
    TabNO = tocopy.TabNO;
    ForTabTitle = new String(tocopy.ForTabTitle);
    LineNoNo = tocopy.LineNoNo;
    WithoutLabel = tocopy.WithoutLabel;
    IsFirstLabel = tocopy.IsFirstLabel;
    IsLabelAfterField = tocopy.IsLabelAfterField;
    InputOrder = tocopy.InputOrder;
    VisibleColLength = tocopy.VisibleColLength;
    VisibleDifference = new String(tocopy.VisibleDifference);
    EditPicture = new String(tocopy.EditPicture);
    ComponentInfo = new String(tocopy.ComponentInfo);
    LayoutInfo = new String(tocopy.LayoutInfo);
    IsReadOnly = tocopy.IsReadOnly;
    HasRuleInfo = tocopy.HasRuleInfo;
    RuleInfo = new String(tocopy.RuleInfo);
    HasValidateInfo = tocopy.HasValidateInfo;
    ValidateInfo = new String(tocopy.ValidateInfo);
    HasUniqInfo = tocopy.HasUniqInfo;
    UniqInfo = new String(tocopy.UniqInfo);
    Dependency = new String(tocopy.Dependency);
  } // VisualField

  /**
   * ForDesc must hold at least one character or substring(0, 1) throws; "customer NAME" becomes
   * "Customer name:".
   */
  public String fieldCapitalDesc() {
    StringBuffer sb = new StringBuffer();
    sb.append(ForDesc.substring(0, 1).toUpperCase());
    sb.append(ForDesc.substring(1).toLowerCase());
    sb.append(":");
    return sb.toString();
  }

  /**
   * Prefers ForLabel and falls back to ForDesc when UTIL_.Empty reports the label empty, then
   * capitalises the same way as fieldCapitalDesc; label "qty" gives "Qty:".
   */
  public String fieldCapitalLabel() {
    String first = "";
    String remain = "";
    if (!UTIL_.Empty(ForLabel)) {
      first = ForLabel.substring(0, 1).toUpperCase();
      remain = ForLabel.substring(1).toLowerCase();
    } else {
      first = ForDesc.substring(0, 1).toUpperCase();
      remain = ForDesc.substring(1).toLowerCase();
    }
    StringBuffer sb = new StringBuffer();
    sb.append(first);
    sb.append(remain);
    sb.append(":");
    return sb.toString();
  }

  /**
   * TableName "ORDERS" with FieldName "QTY" gives "ORDERS.QTY"; an empty table name gives just
   * "QTY".
   */
  public String getFQName() {
    if (!UTIL_.Empty(TableName)) {
      return new StringBuffer().append(TableName).append(".").append(FieldName).toString();
    } else {
      return FieldName;
    }
  }

  public boolean isVisibleOnDataPanel() {
    boolean retval = true;
    // A zero tab number or a zero input order hides the field; any other values, negative ones
    // included, count as visible.
    if ((TabNO == 0) || (InputOrder == 0)) {
      retval = false;
    }
    return retval;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{VisualField: ");
    sb.append(TableName);
    sb.append(".");
    // The field name and the tab number go through UTIL_.Pad with widths 30 and 2.
    sb.append(UTIL_.Pad(FieldName, 30));
    sb.append(",TabNO=");
    sb.append(UTIL_.Pad("" + TabNO, 2));
    sb.append(",InputOrder=" + InputOrder);
    sb.append(",SearchOrder=" + SearchOrder);
    sb.append("}");
    return sb.toString();
  }

}
