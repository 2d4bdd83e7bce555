package telvilia.sql;

import telvilia.ext.Translator;

/**
 *	A FlexModel attached to a view.
 *	Part of the hierarchy: <br>
 *		SqlFlexModel <|--- SqlViewModel
 */

public class SqlViewModel extends SqlFlexModel
    {		
    /** Main constructor. */
    public SqlViewModel( String category, String name, JDBC jdbc, Translator translator )throws SqlException
        {
        super( category, name, jdbc, translator );
        }

	/** Creates a view model from a table model. */
    public SqlViewModel( SqlTableModel tablemodel )
        {
        super( tablemodel );
        }

    }
