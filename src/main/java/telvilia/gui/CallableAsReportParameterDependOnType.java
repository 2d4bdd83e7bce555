/*
 * Extends the report-parameter contract with a setter that passes the database server type to the
 * component.
 */
package telvilia.gui;

public interface CallableAsReportParameterDependOnType extends CallableAsReportParameter{
public void confideDatabaseServerType(int servertype);
}
