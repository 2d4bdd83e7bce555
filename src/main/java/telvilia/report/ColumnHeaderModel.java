package telvilia.report;

/**
 * The header of one report column.
 */
public class ColumnHeaderModel extends HeaderModel
{
    public ColumnHeaderModel()
    {
        super();
    }

    public ColumnHeaderModel(ColumnHeaderModel orig)
    {
        super(orig);
    }
}
