package telvilia.gui;

/**
 * The controller of a search desk: ties the desk (view) to its model and to the view of the
 * results, and keeps the search order (the field the results are ordered by).
 */
public class SearchDeskControl
{
  protected SearchDeskModel Model;
  protected SearchDesk View;
  protected SearchResultType ResultViewer;
  protected String SearchOrder = "";

  public SearchDeskControl(SearchDeskModel model, SearchDesk view, SearchResultType resultviewer)
  {
    Model = model;
    View = view;
    ResultViewer = resultviewer;
    view.Controller = this;
  }

  /**
   * Orders by the field: selects it in the desk's order choice.
   * @return the index of the field in the order choice, -1 if the choice does not offer it
   *         (the order is then left as it was)
   */
  int setSearchOrder(String orderfieldname)
  {
    ComboBoxWithID choice = View.OrderChoice;
    int n = choice.getItemCount();
    for (int i = 0; i < n; i++)
    {
      Object item = choice.getItemAt(i);
      if (item instanceof ComboItem && ((ComboItem) item).ID.equals(orderfieldname))
      {
        SearchOrder = orderfieldname;
        choice.setSelectedIndex(i);
        return i;
      }
    }
    return -1;
  }

  String getSearchOrder()
  {
    return SearchOrder;
  }
}
