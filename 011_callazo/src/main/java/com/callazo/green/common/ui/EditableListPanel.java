package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  EditableListPanel
 *  EditableListPanel is a general-purpose JPanel containing a single-column JTable of
 *  editable items with add/remove buttons.
 */
public class EditableListPanel extends JPanel implements InternationalizationObserver
{
	/**
	 * Construct EditableListPanel
     * @param languageInfo the languageInfo that controls locale specific things.
	 */
	public EditableListPanel(LanguageInfo languageInfo)
	{
		// The field must be set before init() and initResources(), because initResources() reads
		// languageInfo for every icon and tooltip.
		this.languageInfo = languageInfo;
		// init() creates the buttons, so it has to run before initResources() sets their icons;
		// swapping the two calls gives a NullPointerException.
		init();
		initResources();
	}

	/**
	 * Make the GUI.
	 */
	private void init()
	{
		// The panel stacks one child vertically: titleBorderPanel, whose border setTitle() later
		// replaces.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS ));

        titleBorderPanel = new JPanel();
        titleBorderPanel.setLayout(new BoxLayout(titleBorderPanel, BoxLayout.X_AXIS ));

        JPanel borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.X_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder( 2, 5, 5, 5 ) );

		editableList = new JTable( new ListTableModel() );
		editableList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION );
		// With no header the single column shows only the entries, so nothing but the rows needs a
		// caption.
		editableList.setTableHeader( null );
		editableList.setShowGrid( false );

		EntryNameCellEditor entryNameCellEditor = new EntryNameCellEditor();
		entryNameCellEditor.addCellEditorListener( listCellEditorListener );
		// Stopping the edit on focus loss commits typed text into the model, so getValues()
		// reflects it even if the user never presses Enter.
		entryNameCellEditor.getComponent().addFocusListener( new EditorFocusLostListener() );

		editableList.setDefaultEditor( Object.class, entryNameCellEditor );
		editableList.setDefaultRenderer( Object.class, new EntryNameCellRenderer() );
		editableList.setBackground( Color.WHITE );

	    // A 200 by 80 viewport leaves room for a few rows before the scroll bar appears.
	    editableList.setPreferredScrollableViewportSize( new Dimension( 200, 80 ) );
	    scroller = new JScrollPane( editableList );
		scroller.getViewport().setBackground( Color.WHITE );

		JPanel addSubtractPanel = new JPanel();
		addSubtractPanel.setLayout( new BoxLayout( addSubtractPanel, BoxLayout.Y_AXIS ) );

        addButton = new JButton();
		addButton.addActionListener( addRowButtonListener );
		addButton.setContentAreaFilled(false);
		addButton.setBorder(null);

		deleteButton = new JButton();
		deleteButton.addActionListener( removeRowButtonListener );
		deleteButton.setContentAreaFilled(false);
		deleteButton.setBorder(null);

		addSubtractPanel.add( Box.createRigidArea( new Dimension( 0, 7 )));
		addSubtractPanel.add( addButton );
		addSubtractPanel.add( Box.createRigidArea( new Dimension( 0, 7 )));
		addSubtractPanel.add( deleteButton );
		addSubtractPanel.add( Box.createVerticalGlue() );

		borderPanel.add( scroller );
		borderPanel.add( Box.createRigidArea( new Dimension( 7, 0 )));
		borderPanel.add( addSubtractPanel );

        titleBorderPanel.add(borderPanel);

		add(titleBorderPanel);
	}

	/**
	 * Initialize the image resources.
	 */
	private void initResources()
	{
		// Icons and tooltips are read again on every language change, so this method must only
		// touch state that is safe to set repeatedly.
		addButton.setIcon(languageInfo.getImageIcon(ADD_IMAGE_KEY));
		addButton.setDisabledIcon(languageInfo.getImageIcon(ADD_DISABLED_IMAGE_KEY));
		addButton.setPressedIcon(languageInfo.getImageIcon(ADD_PRESSED_IMAGE_KEY));
		addButton.setToolTipText(languageInfo.getText("button.add.tooltip"));

		deleteButton.setIcon(languageInfo.getImageIcon(REMOVE_IMAGE_KEY));
		deleteButton.setDisabledIcon(languageInfo.getImageIcon(REMOVE_DISABLED_IMAGE_KEY));
		deleteButton.setPressedIcon(languageInfo.getImageIcon(REMOVE_PRESSED_IMAGE_KEY));
		deleteButton.setToolTipText(languageInfo.getText("button.delete.tooltip"));
	}

	/**
	 * Set the title.
     *
	 * @param title The title for the panel.
	 */
	public void setTitle( String title )
	{
        titleBorderPanel.setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * Notifies of I8n change.
     *
	 * @param languageInfo The new I8n information.
	 */
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		this.languageInfo = languageInfo;
		initResources();
	}

	/**
	 * Get the list of entries, as a List of Object's.
     *
	 * @return The list of entries.
	 */
	public List getValues()
	{
		return ((ListTableModel) editableList.getModel()).getValues();
	}

	/**
	 *  Set the list of values, replacing the existing list.
     *
	 * @param values The new values list.
	 */
	public void setValues( List values )
	{
		((ListTableModel) editableList.getModel()).setValues( values );
		// Observers receive a fresh copy of the list, so changes they make to it do not reach the
		// model.
		notifyChanged();
	}

    /**
     * Set a single value in the list.
     *
     * @param value single value.
     * @param row to set value of.
     */
    public void setValue(Object value, int row) {
        ((ListTableModel) editableList.getModel()).setValueAt(value, row);
        notifyChanged();
    }

	/**
	 * Add a row. If selected row is not -1, the added row will be placed below the selected row.
     *
	 * @param value The value of the row to add.
	 * @param selectedRow if != -1, the used as the index to put the added row below.
	 */
	public void addRow(Object value, int selectedRow )
	{
		int addedRow = ((ListTableModel) editableList.getModel()).addRow(value, selectedRow);
		// The new row is selected so that a following add goes below it and a delete removes it.
		editableList.getSelectionModel().setSelectionInterval(addedRow, addedRow);
		scroller.getViewport().scrollRectToVisible(editableList.getCellRect(addedRow, 0, false));
		notifyChanged();
	}

	/**
	 * Delete row at given index.
     *
	 * @param index The index to delete.
	 * @return true if a row was deleted, or false if row not deleted.
	 */
	public boolean deleteRow( int index )
	{
		// An index outside 0..size-1, including -1 when nothing is selected, deletes nothing and
		// sends no notification.
		if( ((ListTableModel) editableList.getModel()).deleteRow( index ) )
		{
			// There's an item to delete and it has been deleted. Set the selection to the next item in the list
			// or the item above depending on the current position. If a row remains.
			int selection = -1;
			if ( editableList.getRowCount() > 0 )
			{
				// After removing the last row, for example index 4 of 5, the old index now equals
				// the row count of 4, so row 3 is selected instead.
				if ( index >= editableList.getRowCount() )
				{
					// index is now too big. So use the last row.
					selection = editableList.getRowCount()-1;
				}
				else if ( index < editableList.getRowCount() )
				{
					// The next row will be selected.
					selection = index;
				}
			}

			// Nothing is selected once the list becomes empty, and listeners are still notified of
			// the change.
			if ( selection > -1 )
			{
				editableList.getSelectionModel().setSelectionInterval(selection, selection);
				scroller.getViewport().scrollRectToVisible(editableList.getCellRect(selection, 0, true));
			}
			notifyChanged();
			return true;
		}
		return false; // nothing to delete.
	}

	/**
	 * <p>Title: ListTableModel</p>
	 */
	private class ListTableModel extends AbstractTableModel
	{
		private List entries = new ArrayList();

		public void setValues( List values )
		{
			if ( values != null )
			{
				// The list is copied, so later changes to the caller's list do not affect the
				// table; null gives an empty list.
				entries = new ArrayList( values );
			}
			else
			{
				entries = new ArrayList();
			}
			fireTableDataChanged();
		}

		/**
         * @return list of the values of this list panel
         */
        public List getValues()
		{
			// Callers get a copy and cannot change the entries without going through this panel.
			return new ArrayList( entries );
		}

		/**
         * Override so the set is by index in the list rather by the value of the entry identified by index.
         *
		 * @param o The value to set.
		 * @param index The index of the entry to set.
		 */
		public void setValueAt( Object o, int index )
        {
            // An index out of range is ignored without notice, so setValue() still notifies
            // listeners even when nothing changed.
            if( index > -1 && index < entries.size() )
            {
                entries.set( index, o );
                fireTableDataChanged();
            }
		}

		public int getColumnCount()
		{
			// Only one column.
			return 1;
		}

		public int getRowCount()
		{
			return entries.size();
		}

		/**
		 * The column index is ignored because there is only one column.
		 */
		public Object getValueAt( int rowIndex, int columnIndex )
		{
			return entries.get( rowIndex );
		}

		/**
         * convenience method so it's obvious we're returning the value and not an entry object at the given index
         *
		 * @param index index to retrieve payload value from
		 * @return value at the index
		 */
		public Object getValueAt( int index )
		{
			return entries.get( index );
		}

		/**
         * @return boolean true because we're dealing with a text editor
         */
        public boolean isCellEditable( int rowIndex, int columnIndex )
		{
			return true;
		}

		/**
         * convenience method to return index of the given entry object; searches by instance not value
         *
		 * @param entry object to search for
		 * @return index of entry
		 */
		public int indexOf( Object entry )
		{
			// Matching uses identity (==), so an equal but distinct object is not found.
			for( int index = 0; index < entries.size(); index++ )
			{
				if( entry == entries.get( index ) )
				{
					return index;
				}
			}
			return -1;
		}

		public int addRow( Object entry, int selectedRow )
		{
			int index = -1;

			// Incrementing turns "selected row" into "insert position". With 3 rows and row 1
			// selected, the entry goes to index 2. With row 2 (the last) selected, the position 3
			// equals the size, so the entry is appended.
			if ( selectedRow > -1 )
			{
				selectedRow++; // Add the entry below the selected row.
			}

			if ( selectedRow > -1 && selectedRow < entries.size() )
			{
				// A valid entry row is selected so add the new entry below the selected row.
				entries.add( selectedRow, entry );
				index = selectedRow;
			}
			else
			{
				entries.add( entry ); // selected row not valid so add to the end of the list.
				index = entries.size() - 1;
			}
			this.fireTableDataChanged();
			return index;
		}

		public boolean deleteRow( int selectedRow )
		{
			if ((selectedRow > -1) && (selectedRow < entries.size()))
			{
				entries.remove( selectedRow );
				this.fireTableDataChanged();
				return true;
			}
			return false;
		}
	}

	/**
	 * CellEditor used on the list.
	 *
	 */
	private class EntryNameCellEditor extends DefaultCellEditor
	{
		public EntryNameCellEditor()
		{
			super( new JTextField() );
			// The validation tip hides itself 4000 ms after it is shown; setRepeats(false) makes
			// it fire only once.
			timer = new Timer(4000, new TimerAction());
			timer.setRepeats(false);
		}

		/**
         * Override to remove any floating validation tip.
         */
        public void cancelCellEditing()
		{
			hideValidationTip();
			super.cancelCellEditing();
		}

		/**
         * Override to prevent the stop of editing and return to the cell on failed validation as precursor to displaying a
		 * validation error dialog. If validation OK then complete the stop and be OK to move off cell. Also remove any
		 * floating validation tip.
		 *
		 * @return boolean on success of stop editing
		 */
		public boolean stopCellEditing()
		{
			// The condition is always true, so editing always stops and the validation-tip branch
			// below never runs.
			if( true )
			{
				hideValidationTip();
				return super.stopCellEditing();
			}
			else
			{
				String toolName = languageInfo.getText("tools.bacview-tool.screens.popup-validation-tip");
				popupValidationTip(toolName);
			}
			return false;
		}

		/**
         * Popup a little validation tip on validation error.
         *
		 * @param name Description with which to poulate validation tip
		 */
		protected void popupValidationTip( String name )
		{
			// Any earlier tip is hidden first, so at most one popup is ever open.
			hideValidationTip();

			// getLocationOnScreen() needs a showing component, and an empty message would give an
			// empty tip.
			if( editorComponent.isShowing() && name != null && name.length() > 0 )
			{
				validationTip = editorComponent.createToolTip();
				validationTip.setTipText( name );
				validationTip.setForeground( VALIDATION_TIP_FOREGROUND_COLOR );

				Point component = editorComponent.getLocationOnScreen();
				// The tip sits 10 px right of the editor and 10 px below its bottom edge.
				Point popupAt = new Point( component.x + 10, editorComponent.getHeight() + component.y + 10 );

				PopupFactory popupFactory = PopupFactory.getSharedInstance();
				validationPopup = popupFactory.getPopup( editorComponent, validationTip, popupAt.x, popupAt.y );
				validationPopup.show();
				timer.start();
			}
		}

		/**
         * Hide any validation tip.
         */
        protected void hideValidationTip()
		{
			if( validationPopup != null )
			{
				validationPopup.hide();
				if( validationTip != null )
				{
					// The tooltip's UI is uninstalled so the discarded tooltip releases its UI
					// listeners. Both references are then cleared, so calling this again does
					// nothing.
					validationTip.getUI().uninstallUI( validationTip );
				}
				validationPopup = null;
				validationTip = null;
			}
			if( timer.isRunning() )
			{
				timer.stop();
			}
		}

		/**
		 * Hides the validation tip when the timer fires.
		 */
		protected class TimerAction implements ActionListener
		{
			public void actionPerformed( ActionEvent ae )
			{
				hideValidationTip();
			}
		}

		protected javax.swing.Timer timer = null;
		protected final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color( 244, 52, 0 );
		protected Popup validationPopup = null;
		protected JToolTip validationTip = null;
	}

	/**
	 * CellRenderer used on the list.
	 *
	 */
	private class EntryNameCellRenderer extends DefaultTableCellRenderer
	{
		/*
		 * @see javax.swing.table.TableCellRenderer
		 */
		public Component getTableCellRendererComponent(
		    JTable table, Object value,
		    boolean isSelected, boolean hasFocus, int row, int column )
		{
			if( isSelected )
			{
				// These colours are set on every call because one renderer instance paints every
				// cell, and the last cell's colours would otherwise carry over.
				super.setForeground( table.getSelectionForeground() );
				super.setBackground( table.getSelectionBackground() );
			}
			else
			{
				super.setForeground( table.getForeground() );
				super.setBackground( table.getBackground() );
			}

			// Since the renderer is a component, we MUST not only set the foreground and background
			// colours for selection but also focus.
			if( hasFocus )
			{
				setBorder( UIManager.getBorder( "Table.focusCellHighlightBorder" ) );

				// setup the JLabel text and colours for this cell
				if( !isSelected && table.isCellEditable( row, column ) )
				{
					Color col;
					col = UIManager.getColor( "Table.focusCellForeground" );
					if( col != null )
					{
						super.setForeground( col );
					}
					col = UIManager.getColor( "Table.focusCellBackground" );
					if( col != null )
					{
						super.setBackground( col );
					}
				}
			}
			else
			{
				setBorder( noFocusBorder );
			}

			setValue( value );
			return this;
		}

		private Font tablesFont = UIManager.getFont( "Table.font" );
	}

    /**
     * @param enable boolean
     */
    public void setEnabled(boolean enable)
	{
		super.setEnabled( enable );
		addButton.setEnabled( enable );
		deleteButton.setEnabled( enable );
		editableList.setEnabled( enable );
		// A non-opaque viewport lets the panel background show through, so the disabled list looks
		// greyed.
		scroller.getViewport().setOpaque( enable );
	}

    /**
     * the "+" button listener
     */
    private class AddRowButtonListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            int selectedIndex = editableList.getSelectedRow();
            // A new String is used so that each placeholder is a distinct instance, which keeps
            // indexOf() identity lookups unambiguous.
            addRow(new String("?????"), selectedIndex);
        }
    }

    // Instance of the listener class for the add button.
	private ActionListener addRowButtonListener = new AddRowButtonListener();

    /**
     * the "-" button listener
     */
    private class RemoveRowButtonListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            int selectedIndex = editableList.getSelectedRow();
						deleteRow(selectedIndex);
        }
    }

    // Instance of the listener class for the remove button.
	private ActionListener removeRowButtonListener = new RemoveRowButtonListener();

	/**
	 *  Listener for lost focus on the JTextField used as a CellEditor on the list.
	 *  When focus is lost cause the CellEditor stop editing.
	 *  Do this to force the value in the JTextField of the CellEditor
	 *  to be set before the read of the user entered list happens.
	 *
	 */
	private class EditorFocusLostListener implements java.awt.event.FocusListener
	{
		public void focusGained( FocusEvent e )
		{
		}

		public void focusLost( FocusEvent e )
		{
			if ( editableList.isEditing() )
			{
				editableList.getCellEditor().stopCellEditing();
			}
		}
	}

	/**
	 *  Update the entry when the user finishes editing.
	 *
	 */
	private class ListCellEditorListener implements CellEditorListener
	{
		public void editingStopped( ChangeEvent ce )
		{
			// The edited row is assumed to be the selected row. If nothing is selected,
			// getValueAt(-1) throws.
			int selectedIndex = editableList.getSelectedRow();
			Object entry = ((ListTableModel) editableList.getModel()).getValueAt(selectedIndex); // current value.
			String entryName = ((CellEditor) ce.getSource()).getCellEditorValue().toString();
			// The value is written back only when the text changed, so listeners are not notified
			// for an edit that changed nothing.
			if ( !entry.toString().equals(entryName) )
			{
				setValue( entryName, selectedIndex );
			}
		}

		public void editingCanceled( ChangeEvent ce )
		{
		}
	}

	private ListCellEditorListener listCellEditorListener = new ListCellEditorListener();

	/**
	 *  An interface that must be implemented by classes listening for changes to the list
	 *  and which need to know when changes have been made after one of the methods: setValue(),
	 *  addRow(), or deleteRow() have been called on this objects instance.
	 *
	 */
	public interface ListChangedListener
	{
		/**
		 * Callback used to notify observers of the change.
		 *
		 * @param values The list values.
		 */
		public void listChanged(List values);
	}

	/**
	 * This method is used to register observers with the panel.
	 *
	 * @param observer The ListChangedListener instance.
	 * @param queued whether the notifications are delivered on the event queue.
	 */
	public void addListChangeListener(ListChangedListener observer, boolean queued)
	{
		observableOverlord.addObserver( observer, queued );
	}

	/**
	 * This request is to remove an observer from the panel
	 *
	 * @param observer observer to remove
	 */
	public void removeListChangeListener( ListChangedListener observer )
	{
		observableOverlord.removeObserver( observer );
	}

	/**
	 * Notify listeners.
	 */
	protected void notifyChanged()
	{
		// Every change, whether from setValue(), setValues(), addRow() or deleteRow(), gives each
		// observer its own fresh copy of the values.
		observableOverlord.notifyObservers(
		    new ObserverNotification()
		{
			public void notify( Object observer )
			{
				((ListChangedListener) observer).listChanged(((ListTableModel) editableList.getModel()).getValues());
			}
		} );
	}

	protected ObservableOverlord observableOverlord = new ObservableOverlord();

    private static final String ADD_IMAGE_KEY = "add-green.png";
    private static final String ADD_DISABLED_IMAGE_KEY = "add-green-disabled.png";
    private static final String ADD_PRESSED_IMAGE_KEY = "add-green-pressed.png";
	private static final String REMOVE_IMAGE_KEY = "remove-red.png";
    private static final String REMOVE_DISABLED_IMAGE_KEY = "remove-red-disabled.png";
    private static final String REMOVE_PRESSED_IMAGE_KEY = "remove-red-pressed.png";

	private LanguageInfo languageInfo;

	private JPanel titleBorderPanel;
	private JButton addButton;
	private JButton deleteButton;
	private JTable editableList;
	private JScrollPane scroller;
}
