/*
 * Extends the JDBC contract with a settable name, access to the last SqlError, column names as
 * Vectors, and DBOModel lookups that take a Translator.
 */
package telvilia.sql;

import java.util.Vector;

import telvilia.ext.Translator;

public interface LocalJDBC_ extends JDBC {

    public void setName(String name);
    public SqlError getError();
    public DBOModel getDBOModel(String tablename, Translator translator) throws SqlException;
    public DBOModel getDBOModel(String userid, String tablename, Translator translator) throws SqlException;
    public Vector getColumnNamesInVector();
    public Vector getColumnClassNamesInVector();

}
