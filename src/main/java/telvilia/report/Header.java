package telvilia.report;

/**
 * A header of a report or of a report column: a title and a font definition
 * ("name,style,size").
 */
public interface Header
{
    public void setTitle(String newtitle);
    public String getTitle();
    public void setFont(String fontname, String fontstyle, String fontsize);
    public String getFontDef();
}
