/*
 * Gives SqlCommand implementations a shared column set and purpose flag, with defaults: update
 * type true, MRW and TOUT setters that do nothing, getters returning 0, and an empty likeSQL.
 */
package telvilia.sql;

import java.io.Serializable;

public abstract class SqlAbstractCommand implements SqlCommand,Serializable {

    /**
     * Package-private so subclasses such as SqlBuLo fill it directly in their constructors.
     */
    SqlColumnSet ColumnSet;
    int PurposeFlag = 0;

    public SqlColumnSet getColumnSet() {
        return ColumnSet;
    }
    public boolean isUpdateType() {
        return true;
    }
    public abstract String toString();

    public void setMRW(int mrw) {}

    public void setMRW(String mrw) {}

    public int getMRW() {
        return 0;
    }

    public void setTOUT(int tout) {}

    public void setTOUT(String tout) {}

    public int getTOUT() {
        return 0;
    }

    public String likeSQL() {
        return "";
    }

    public void setPurpose(int purpose) {
        this.PurposeFlag = purpose;
    }

    public int getPurpose() {
        return this.PurposeFlag;
    }
}
