/*
 * Declares validation hooks for new, modified and deleted rows. Each hook gets a JDBC handle, a
 * column set, a translator and a caller object, and can reject the change by throwing
 * NormalAppAlertException.
 */
package telvilia.sql;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.Translator;

public interface BusinessLogicChecker
{
    public void checkOnNew(JDBC jdbc,SqlColumnSet Set,Translator translator,Object callBackClient) throws NormalAppAlertException;
    public void checkOnModify(JDBC jdbc,SqlColumnSet oldSet,Translator translator,Object callBackClient) throws NormalAppAlertException;
    public void checkOnDelete(JDBC jdbc,SqlColumnSet oldSet,Translator translator,Object callBackClient) throws NormalAppAlertException;
};
