/*
 * Shows one fixed-size page of a shared Vector of ListItem objects in an Android list, with
 * position p on page n mapped to index n*pageSize+p. Each ListItem caches its inflated row in
 * item.view; getView fills it on first display and setPageSize clears it. RangeItem entries and
 * unloaded OptionItem entries ask the OptionsProvider for data and show a progress row in their
 * place. movePage and setPageSize change the page and tell the list to redraw.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.OptionsProvider;
import ru.calbeto.taxi.driver.ui.RangeItem;

public class PagedListAdapter extends ArrayAdapter
{
	
	/**
	 * page is zero-based. pageSize must be positive because movePage divides by it and takes
	 * remainders.
	 */
	int page, pageSize;
	
	int itemLayoutId;
	int titleId, subtitleId;
	
	LayoutInflater inflater;
	Activity activity;
	
	Vector items;
	
	View progressView;
	
	AbsListView.LayoutParams itemParams;
	
	OptionsProvider host;
    
	public PagedListAdapter(Activity context, OptionsProvider options, int pageSize, int page, 
    		int itemLayoutId, int titleId, int subtitleId, Vector items)
    {
        super(context, itemLayoutId, items);
        
        this.activity = context;
        this.inflater = this.activity.getLayoutInflater();
        
        this.host = options;
        
        this.page = page;
        this.pageSize = pageSize;
        
        this.items = items;
        
        this.itemLayoutId = itemLayoutId;
        
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        this.progressView = this.inflater.inflate(R.layout.indeterminated_progress_item, null);
    }
    
    int pageOffset()
    {
    	return this.page * this.pageSize;
    }
    
    public ListItem getEntry(int position)
    {
    	ListItem entry = null;

    	// Positions past the end of the vector, as on a partly filled last page, return null.
    	if(pageOffset() + position < items.size())
    	{
    		entry = (ListItem) items.get(pageOffset() + position);
    	}
    	
    	return entry;
    }

    public int getPage()
    {
    	return this.page;
    }
    
    /**
     * direction is a page count and is negative to go back. Nothing happens on page 0 with
     * direction <= 0. Away from page 0, nothing happens when the target offset is at or past the
     * end.
     */
    public void movePage(int direction)
    {
        if(pageOffset() != 0 || direction > 0)
    	{
    		if(pageOffset() == 0 || pageOffset() + this.pageSize * direction < items.size())
    		{
	    		if(pageOffset() != 0 && pageOffset() + this.pageSize * direction < 0)
	    		{
	    			this.page = 0;
	    		}
	    		
	    		if(direction >= 0)
	    		{
	    			// Moving forward to or past the end snaps to the last page that has items.
	    			if(pageOffset() + this.pageSize * direction >= items.size())
	    			{
	    				// Only reachable from page 0, since other pages must pass the end check
	    				// above. With pageSize 10: 25 items give page 2, 30 items give page 2, and
	    				// 0 items give page 0.
	    				if(items.size() % this.pageSize == 0)
	    				{
	    					if(items.size() >= this.pageSize)
	    					{
	    						this.page = items.size() / this.pageSize - 1;
	    					}
	    					else
	    					{
	    						this.page = 0;
	    					}
	    				}
	    				else
	    				{
	    					this.page = (items.size() - (items.size() % this.pageSize)) / this.pageSize;
	    				}
	    			}
	    			else
	    			{
	    				this.page += direction;
	    			}
	    		}
	    		else
	    		{
	    			// Going back clamps at page 0. From page 3 with pageSize 10, direction -2
	    			// gives offset 10 and page 1, while -4 gives page 0.
	    			if(pageOffset() + this.pageSize * direction <= 0)
	    			{
	    				this.page = 0;
	    			}
	    			else
	    			{
	    				this.page += direction;
	    			}
	    		}
	    		
	    		
	    		// Both notifications follow every accepted move, including one that leaves page
	    		// unchanged.
	    		this.notifyDataSetChanged();
	    		this.notifyDataSetInvalidated();
    		}    		
    	}    	
    }
    
    public void setPageSize(int newsize)
    {
    	boolean haschild = false;
    	// The page resets to 0 only when the size really changes. Cached row views are cleared in
    	// every case, so rows are re-inflated on the next getView.
    	boolean changed = (this.pageSize != newsize);
    	
    	this.pageSize = newsize;
    	
    	if(changed)
    		this.page = 0;
    	
    	
    	Iterator it = this.items.iterator();
    	
    	while(it.hasNext())
    	{
    		ListItem item = (ListItem)it.next();
    		
    		if(item.view != null)
    		{
    			haschild = true;
    			
    		}		
    		
    		item.view = null;
    	}
    	
    	if(haschild)
    	{
    		this.notifyDataSetInvalidated();
    	}
    	
    }
    
    public boolean hasPreviousPage()
    {
    	return this.page > 0;
    }
        
    @Override
    public void clear()
    {
    	if(this.items != null)
    		super.clear();
    }
    
    public boolean hasNextPage()
    {
    	return (null != this.items && pageOffset() + this.pageSize < items.size());
    }
    
    @Override
    public int getCount()
    {
    	// Always pageSize, even on the last, partly filled page; getView fills the extra slots
    	// with empty stubs.
    	return this.pageSize;
    }
    
    @Override
    public Object getItem(int position)
    {
    	return this.getEntry(position); 
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View view = null;
    	
        ListItem item = null;
        
        if(null != items && pageOffset() + position < items.size())
        	item = getEntry(position);
        
    	if(item == null)
        {
    		// No entry at this position: an empty stub of its own
    		view = new ViewStub(this.activity);
        }
        else
        {
        	// Created once and shared by every row inflated here; each row fills its parent in
        	// both directions.
        	if(this.itemParams == null)
        		this.itemParams = new AbsListView.LayoutParams(
        				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        	
        	// Rows are built only when the item has no cached view; otherwise the cached view is
        	// returned as is.
        	if(item.view == null)
        	{
        		// Fetch record if necessary
        		
        		if(item instanceof RangeItem)
        		{
        			// The progress row is cached in item.view, so updateRange is not called again
        			// for this item until that view is cleared.
        			this.host.updateRange(((RangeItem)item).getTableId(), ((RangeItem)item).getHash());
        			
        			item.view = this.inflater.inflate(R.layout.indeterminated_progress_item, parent, false);
        			item.view.setLayoutParams(itemParams);

        			return item.view;
        			
        		}
        		else if(item instanceof OptionItem)
        		{
        			OptionItem option = (OptionItem)item;
        			
        			if(!option.isLoaded())
        			{
        				Record res = host.getOption(
        						option.getCode(), option.getName(), option.getHash());
        				
        				// A null record leaves the option unloaded. Its progress row is cached the
        				// same way, so getOption is not retried until the cached view is cleared.
        				if(res == null)
		        		{
		        			item.view = this.inflater.inflate(R.layout.indeterminated_progress_item, parent, false);
		        			item.view.setLayoutParams(itemParams);
		        			
		        			return item.view;
		        		}
        				else
        				{
        					option.bindOption(res);
        				}
        			}
        			
        			
        		}
        		
	        	item.view =  this.inflater.inflate(itemLayoutId, parent, false);
	        	item.view.setLayoutParams(itemParams);
        		
	            // Fill in the title and subtitle texts where their views are set
	        	if(titleId != 0)
	        		((TextView) item.view.findViewById(titleId)).setText(item.title);
	        	
	            if(subtitleId != 0)
	            	((TextView) item.view.findViewById(subtitleId)).setText(item.getSubtitle());
	            
        	}
        	
            view = item.view;
        }
    	
        return view;
    }

}
