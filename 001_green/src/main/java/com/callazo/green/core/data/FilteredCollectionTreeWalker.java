package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * Collects the nodes the filter accepts and descends only into the children the filter returns.
 */
public class FilteredCollectionTreeWalker extends TreeWalker
{
	private final static CJTrace trace = new CJTrace( FilteredCollectionTreeWalker.class );

	TreeWalkerFilter filter;
	CoreNodeCollector collector;
	boolean useFieldDataSession;

	/**
	 * @param oneSession          passed to the TreeWalker to select single-session walking
	 * @param useFieldDataSession whether a field data session should be used
	 * @param filter              the filter that selects the nodes to collect and the children to walk
	 * @param collector           the collector where the 'found nodes' are to be placed
	 */
	public FilteredCollectionTreeWalker( boolean oneSession, boolean useFieldDataSession, TreeWalkerFilter filter, CoreNodeCollector collector )
	{
		super( oneSession );
		this.useFieldDataSession = useFieldDataSession;
		this.filter = filter;
		this.collector = collector;
	}

	@Override
	protected void process( CoreNode node ) throws Exception
	{
		// Whether a node is collected and whether its children are walked are decided separately,
		// so a rejected node can still have collected descendants.
		if( filter.shouldProcessNode( node ) )
		{
			if( trace.verbose )
				trace.info( "about to add '" + node + "' to collector" );
			collector.addNode( node );
		}


		List childrenList = filter.getFilteredChildren( node );
		// A null child list stops the descent below this node.
		if( childrenList != null )
		{
			this.walkChildrenList( childrenList );
		}
	}
}
