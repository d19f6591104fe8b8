package com.brimeria.client.cmc;

import com.brimeria.client.ItemSearch;

import java.io.Serializable;
import java.util.BitSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The columns of the console's item lists: which are shown, and which one the list is sorted
 * on.  The column names come from the bundle keys "column0" to "column12".
 */
public class ColumnBitSet implements Serializable
{
	/** The number of columns */
	public static final int COLUMNS = 13;

	/** The fields the columns show, in column order */
	private static final String[] FIELDS = new String[] {
		"name", "type", "status", "version", "author", "created", "updated",
		"lockedby", "locale", "id", "publishdate", "expirydate", "size"
	};

	/** The columns shown when nothing else is set */
	private static final int DEFAULT_VISIBLE = 7;

	/** The search sort order for each column, ascending */
	public static final ItemSearch.SortOrder[] colSearchSortAscendingFields = sortOrders(false);

	/** The search sort order for each column, descending */
	public static final ItemSearch.SortOrder[] colSearchSortDescendingFields = sortOrders(true);

	private final BitSet m_visible = new BitSet(COLUMNS);
	private int m_sortColumn;
	private boolean m_sortDescending;
	private transient ResourceBundle m_bundle;

	public ColumnBitSet(ResourceBundle bundle)
	{
		this(0, false, bundle);
	}

	public ColumnBitSet(int sortCol, boolean desc, ResourceBundle bundle)
	{
		m_sortColumn = sortCol;
		m_sortDescending = desc;
		m_bundle = bundle;
		m_visible.set(0, DEFAULT_VISIBLE);
	}

	private static ItemSearch.SortOrder[] sortOrders(boolean descending)
	{
		ItemSearch.SortOrder[] orders = new ItemSearch.SortOrder[COLUMNS];
		for (int i = 0; i < COLUMNS; i++)
		{
			orders[i] = new ItemSearch.SortOrder(FIELDS[i], descending);
		}
		return orders;
	}

	public int getSortColumnID()
	{
		return m_sortColumn;
	}

	public void setSortColumn(int column)
	{
		m_sortColumn = column;
	}

	public boolean sortDescending()
	{
		return m_sortDescending;
	}

	public void setSortDescending(boolean descending)
	{
		m_sortDescending = descending;
	}

	/**
	 * Returns the column's name from the bundle (key "column" + number)
	 */
	public String getColumnName(int column)
	{
		if (m_bundle == null)
		{
			return FIELDS[column];
		}
		try
		{
			return m_bundle.getString("column" + column);
		}
		catch (MissingResourceException e)
		{
			return FIELDS[column];
		}
	}

	public void hideColumn(int column)
	{
		m_visible.clear(column);
	}

	public void showColumn(int column)
	{
		m_visible.set(column);
	}

	public void toggleColumn(int column)
	{
		m_visible.flip(column);
	}

	public boolean isColumnVisible(int column)
	{
		return m_visible.get(column);
	}
}
