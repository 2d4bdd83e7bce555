package telvilia.sql;

import telvilia.util.UTIL_;

/*******************************************************************
Command carrying the class name of a BusinessLogicHandler and an
operation code; the handler is notified after a successful command set.
 ********************************************************************/
public class SqlBuLo extends SqlAbstractCommand {

    private transient BusinessLogicHandler BuLoHandler;

    public SqlBuLo(String bulohandlerclassname,int operation) throws SqlException {
        super();
        super.ColumnSet = new SqlColumnSet();
        DBField dbfield = new DBField("SqlBuLo","BusinessLogicHandlerClassName","varchar");
        dbfield.OrdinalNumber = 1;
        dbfield.setOldValue(bulohandlerclassname);
        SqlColumn.NewInstance(dbfield);
        super.ColumnSet.addColumn(SqlColumn.NewInstance(dbfield));

        dbfield = new DBField("SqlBuLo","Operation","int");
        dbfield.OrdinalNumber = 2;
        dbfield.setOldValue(new Integer(operation));
        super.ColumnSet.addColumn(SqlColumn.NewInstance(dbfield));
    }

    public SqlBuLo(SqlColumnSet columnset) {
        super();
        super.ColumnSet = new SqlColumnSet(columnset);
        super.PurposeFlag = 5;
    }

    /*
     * The handler is transient, so it is only available where it was set directly.
     */
    void setTransientBuLo(BusinessLogicHandler bulo) {
        BuLoHandler = bulo;
    }

    public SqlBuLo(SqlBuLo bulo) {
        this(bulo.getColumnSet());
        super.PurposeFlag = bulo.PurposeFlag;
    }

    /*
     * Instantiates the handler class named in the column set and notifies it
     * with the stored operation.
     */
    public void noticeSuccessfulAndCommittedCommandSetFromServer(SqlCommandSet commandset) throws Exception {
        SqlColumn column = ColumnSet.getByColumnName("BusinessLogicHandlerClassName");
        String classname = column.OldStringValue;
        ClassLoader cl = this.getClass().getClassLoader();
        Class clazz = cl.loadClass(classname);
        Object o = clazz.newInstance();
        BusinessLogicHandler bulohandler = (BusinessLogicHandler)o;

        column = ColumnSet.getByColumnName("Operation");
        int operation = UTIL_.IntValueOf(column.OldValue);
        bulohandler.noticeFromServerAfterSuccessfulAndCommittedCommandSet(ColumnSet,operation);
    }

    /*
     * Notifies the transient handler, if present and it asks for a client side callback.
     */
    public void noticeSuccessfulCommandSetOnClientSide(JDBC jdbc, SqlCommandSet commandset) throws SqlException {
        if (BuLoHandler == null) {
            return;
        }

        if (BuLoHandler.needCallbackOnClientSideAfterSuccessfulCommandSet()) {
            SqlColumn column = ColumnSet.getByColumnName("Operation");
            int operation = UTIL_.IntValueOf(column.OldValue);
            BuLoHandler.noticeOnClientSideAfterSuccessfulCommandSet(jdbc, commandset, operation);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{SqlBuLo: ");
        sb.append(this.ColumnSet);
        sb.append("}");
        return sb.toString();
    }
}// class SqlBulo
