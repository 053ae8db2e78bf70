package selveria.cfmu.chmi.view.action;

import javax.swing.JTable;

/**
 * {@link javax.swing.Action} interface for actions that depend on a table cell.
 */
public interface TableValueDependentAction
{
	/**
	 * Sets the table cell the action originates from.
	 * @param aTable the table
	 * @param aRow the row
	 * @param aColumn the column
	 */
	public void setOriginatorTableCell(JTable aTable, int aRow, int aColumn);
}
