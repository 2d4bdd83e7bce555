/*
 * Table model whose database wrapper is a new application instance labelled with the table name.
 */
package telvilia.sql.client;

import telvilia.ext.client.AppAssistant;
import telvilia.sql.SqlTableModel;

public class TableModel
extends SqlTableModel
{
  public TableModel(String category, String name)
    throws Exception
  {
    super(category, name, 
      AppAssistant.newJDBCInstance("TableModel:"+ name), 
        AppAssistant.getTranslator());      
  }
}
