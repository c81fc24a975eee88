package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the menu tree of a device, read block by block from table type 153; each item may carry
 * its own list of sub-menu items.
 */
public class CcnMenuTable 
extends CcnTable
{

    private static final CJTrace trace = new CJTrace(CcnMenuTable.class);
    private List menuItems;
    
    /***************************************************************************
     * Inner class to store information about an Ccn menu item.
     **************************************************************************/
    public static class CcnMenuItem 
    {
    	private CcnBlock block;		// Block that contains the data for this menu item
    	
       	private int menuLevel;
    	private int menuItemPosition;
    	private int parentMenuItemPosition;
    	private int firstSubMenuItemBlock;
    	private int noOfSubMenuItems;
    	private String text;
    	private int tableType;
    	private int tableInstance;
    	private int pocTableInstance;
    	
    	// Pointer a List object that contains all its sub-menu items.
    	private List subMenu;
    	
    	
    	
    	public CcnMenuItem(CcnBlock block)
    	{
    		this.block = block;
  		
    	}
    	
    	public void decodeBlock() throws CJException
    	{
    		if (block!=null) {
    			CcnBuffer buffer=block.getBuffer();
    			// The five header fields are single unsigned bytes, masked to 0..255 so a byte
    			// such as 0x80 reads as 128, not -128.
    			this.menuLevel=buffer.decodeByte()&0xff;
    			this.menuItemPosition=buffer.decodeByte()&0xff;                 
    			this.parentMenuItemPosition=buffer.decodeByte()&0xff;         
    			this.firstSubMenuItemBlock=buffer.decodeByte()&0xff;          
    			this.noOfSubMenuItems=buffer.decodeByte()&0xff;               
    			// Field order here is the block layout: five bytes, 24 characters of text, a
    			// two-byte table type, then two instance bytes, so reordering these reads breaks
    			// every field after.
    			this.text=buffer.decodeCharString(24).trim();            
    			this.tableType=buffer.decodeInteger(2);        
    			// These two instance bytes are not masked, so values of 0x80 and above come out
    			// negative.
    			this.tableInstance=buffer.decodeByte();                   
    			this.pocTableInstance=buffer.decodeByte(); 
    		}
    	}
    	
		/**
		 * @return Returns the menuLevel.
		 */
		public int getMenuLevel() 
		{
			return this.menuLevel;
		}
		/**
		 * @return Returns the menuItemPosition.
		 */
		public int getMenuItemPosition() 
		{
			return this.menuItemPosition;
		}

		/**
		 * @return Returns the parentMenuItemPosition.
		 */
		public int getParentMenuItemPosition() 
		{
			return this.parentMenuItemPosition;
		}

		/**
		 * @return Returns the firstSubMenuItemBlock.
		 */
		public int getFirstSubMenuItemBlock() 
		{
			return this.firstSubMenuItemBlock;
		}

		/**
		 * @return Returns the noOfSubMenuItems.
		 */
		public int getNoOfSubMenuItems() 
		{
			return this.noOfSubMenuItems;
		}

		/**
		 * @return Returns the text.
		 */
		public String getText() 
		{
			return this.text;
		}

		/**
		 * @return Returns the tableType.
		 */
		public int getTableType() 
		{
			return this.tableType;
		}

		/**
		 * @return Returns the tableInstance.
		 */
		public int getTableInstance() 
		{
			return this.tableInstance;
		}

		/**
		 * @return Returns the pocTableInstance.
		 */
		public int getPocTableInstance() 
		{
			return this.pocTableInstance;
		}
		
		/**
		 * @return Returns the List of sub-menu items.
		 */
		public List getSubMenu() 
		{
			return this.subMenu;
		}	
		
    	/**
		 * @return True if this menu item has one or more sub-menu items.
		 */
		public boolean hasSubMenu()
		{
			// Tests only the first sub-menu block; an item whose block is non-zero but whose count
			// is zero still reports a sub-menu.
			return (this.getFirstSubMenuItemBlock() != 0);
		}
		
		/**
		 * Puts the list parameter in this menu item.
		 */
		public void addSubMenu(List subMenu)
		{
			this.subMenu = subMenu;
		}
		
		
	// Returns a menu item formatted in the following manner:
	// 	
	//		<menuLevel>:<menuItemPosition>:<parentMenuItemPosition>:
	//		<firstSubMenuItemBlock>:<noOfSubMenuItems>
	// 		<text>
	// 		<tableType>:<tableInstance>:<pocTableInstance>
		
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(menuLevel+":"+menuItemPosition+":"+parentMenuItemPosition+
				":"+firstSubMenuItemBlock+":"+noOfSubMenuItems);

		buf.append(" <"+text+"> ");

		buf.append(tableType+":"+tableInstance+":"+pocTableInstance);

		// Print the sub-menus, one per line
		if (subMenu != null)
		{
			buf.append("\r\n");
			Iterator iter=subMenu.iterator();
			while(iter.hasNext()){
				CcnMenuItem item=(CcnMenuItem)iter.next();
				buf.append("Item: "+item);
				buf.append("\r\n");
			}
		}

		return buf.toString();

	}
    	
    }
    

    
    
    protected CcnMenuTable( CcnClientRequestProcessor service
                         , CcnHeader header
                         , int bus
                         , int address
                         , int instance )
    {
    	super(service, header, bus, address, instance);
    }

    
    public void uploadTable() throws CJException
    {
        // The list is replaced on the next line anyway, so clearing it only matters to callers
        // still holding the old list.
        if (menuItems==null) menuItems=new ArrayList();
        else menuItems.clear();

    	// The menu root is one item in block 2.
    	menuItems=loadMenuItems(2, 1);
    	
    }

    
    public List getMenuItemList() 
    {
    	return menuItems;
    }    
    
    // the start block must point to a block that defines a menu item
	private List loadMenuItems(int startBlock, int number) throws CJException
    {
    	// A fresh set per upload, so blocks read in an earlier upload are read again.
    	return loadMenuItems(startBlock, number, new HashSet());
    }

    // Each menu block is read at most once; blocks already loaded are skipped.
	private List loadMenuItems(int startBlock, int number, Set loadedBlocks) throws CJException
    {
    	// The number comes from a device byte, so it is 0..255 and the sizing hint cannot be
    	// negative.
    	List menu=new ArrayList(number);


		// Read in number if blocks holding information about each menu item
		int endBlock = number + startBlock;
        for(int items=startBlock;items<endBlock;items++){
            // A block already read anywhere in the tree is skipped, which stops a loop of sub-menu
            // pointers from recursing forever; a shared block therefore shows up only under the
            // first parent that reached it.
            if (!loadedBlocks.add(Integer.valueOf(items))) continue;
            CcnBlock block=shelper.readTableBlockByType(bus, 
                    address, CcnTableType.MENU_TABLE, items, instance);
          	
    		// Create a MenuItem object and put the parsed menu item in that object
               CcnMenuItem item=new CcnMenuItem(block);
               item.decodeBlock();
                menu.add(item);
                
              // If the first block to a sub-menu item is non-zero then it must exists
                //  Ask for that block then parses that menu items
                if (item.getFirstSubMenuItemBlock() != 0) {
                    // Recursion depth follows the device's menu nesting; the shared set is passed
                    // down so the guard covers the whole tree.
                    List subMenu=loadMenuItems(item.getFirstSubMenuItemBlock(),item.getNoOfSubMenuItems(),loadedBlocks);
                    item.addSubMenu(subMenu);
                }
            }
            return menu;
    }    


	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		// Throws NullPointerException if called before uploadTable.
		Iterator iter=menuItems.iterator();
		while(iter.hasNext()){
			CcnMenuItem item=(CcnMenuItem)iter.next();
			buf.append("Item: "+item);
			buf.append("\r\n");
		}

		return buf.toString();

	}
}
