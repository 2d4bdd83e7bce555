package telvilia.report;

/**
 * The header (or sub-header) of a whole report.
 */
public class ReportHeaderModel extends HeaderModel
{
    public ReportHeaderModel()
    {
        super();
    }

    public ReportHeaderModel(ReportHeaderModel orig)
    {
        super(orig);
    }
}
