/*
 * Declares hooks that receive the normally built command set for a new, modified, deleted or
 * viewed row and return a SqlCommandSet. It also declares two callbacks after a successful command
 * set, one on the client side and one from the server, each switched on by its own need method,
 * with confideParametersForServerSide supplying the server side's column set.
 */
package telvilia.sql;

public interface BusinessLogicHandler
{
    public SqlCommandSet doOnNew(JDBC jdbc,SqlColumnSet New,SqlCommandSet Normal) throws SqlException;
    public SqlCommandSet doOnModify(JDBC jdbc,SqlColumnSet New,SqlCommandSet Normal) throws SqlException;
    public SqlCommandSet doOnDelete(JDBC jdbc,SqlColumnSet Or,SqlCommandSet Normal) throws SqlException;
    public SqlCommandSet doOnView(JDBC jdbc,Object callBackClient,SqlCommandSet Normal) throws SqlException;
    public boolean needCallbackOnClientSideAfterSuccessfulCommandSet();
    public void noticeOnClientSideAfterSuccessfulCommandSet(JDBC jdbc,SqlCommandSet SentAdmin,int CommandSetId) throws SqlException;
    public boolean needCallbackFromServerAfterSuccessfulAndCommittedCommandSet();
    public void confideParametersForServerSide(SqlColumnSet confideIn) throws SqlException;
    public void noticeFromServerAfterSuccessfulAndCommittedCommandSet(SqlColumnSet confidedOut,int CommandSetId) throws Exception;
};
