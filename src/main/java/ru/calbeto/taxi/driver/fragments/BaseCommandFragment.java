/*
 * Base fragment that turns driver-app messages and picked commands into actions and passes
 * unhandled ones up to a parent. handleCommand reacts to Message2 codes: 13 and 37 open a
 * customizing activity for the payload item, and 22 requests a layout pass. If the fragment is
 * detached, those requests are reposted to ServiceBus instead. The activity's result comes back
 * through onActivityResult, matched by the shared requestCode, and reaches onCommandSelected.
 * notifyCommand and notifyItemsSelected first offer each event to an overridable hook and pass it
 * to parentListener only when the hook returns false. onCreate loads the default preferences and,
 * once per instance, announces the fragment to a DataListener parent.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.calbeto.event.Stoppable;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.activity.ActivityBase;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing;
import ru.calbeto.taxi.driver.activity.ActivityCustomizing_ForStateView;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.PriorityOrderItem;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Subclasses override onCommandSelected, isItemsHandled and showConfirmDialog. notifyCommand and
 * notifyItemsSelected are final, so the order of hook first and parent second cannot be changed.
 */
public abstract class BaseCommandFragment extends Fragment implements Stoppable, ResultCallback {
	
    /**
     * Receives the commands and selections that this fragment's hooks leave unhandled. While it is
     * null, such events are dropped.
     */
    protected ResultCallback parentListener; 
	
    protected boolean pendingInit = false;
    /**
     * The same code is passed to startActivityForResult in both open methods and compared in
     * onActivityResult. Results with any other code go to the Fragment superclass.
     */
    int requestCode = 1;
	
    protected SharedPreferences preferences;
    /**
     * Nothing in this class sets it, so onStart refreshes the layout on every start unless a
     * subclass changes it.
     */
    boolean _layoutDone = false;

    protected boolean refreshNeeded = false;
    
    public BaseCommandFragment() {
    	super();
        // Set here so the first onCreate() call announces this fragment once to a DataListener. Later
        // calls skip the announcement.
        this.pendingInit = true;
        initialize();
    }

	protected void initialize() {
		// Keeps this object and its fields, such as parentListener and pendingInit, when the host
		// activity is recreated.
		setRetainInstance(true);
	}

	/**
	 * Each of the three loading helpers does nothing when the fragment is detached or its activity
	 * is not an ActivityBase, because a null activity fails the instanceof test.
	 */
	protected void startActivityLoading() {
		if (getActivity() instanceof ActivityBase) {
			((ActivityBase)getActivity()).showTimedWaiting();
		}
	}    

	protected void stopActivityLoading() {
		if (getActivity() instanceof ActivityBase) {
			((ActivityBase)getActivity()).showWaiting();
		}
	}    

	protected void finishActivityLoading() {
		if (getActivity() instanceof ActivityBase) {
			((ActivityBase)getActivity()).cancelWaiting();
		}
	}    

    /**
     * Only asks for a layout pass. It does nothing before onCreateView has produced a view or
     * after that view is gone.
     */
    public void refreshLayout() {
		final View listView = getView();
		if(listView != null) {
			listView.requestLayout();
		}
    }
    
    @Override
	public void stop() {
        refreshNeeded = true;
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the waiting indicator for every result, including results whose request code
		// belongs to the superclass.
		finishActivityLoading();
		if (requestCode == this.requestCode) {
	        if (resultCode == Activity.RESULT_OK) {
	            String[] selectedItems = data.getStringArrayExtra("selected_items");                
	            int commandId = data.getIntExtra("command_id", 0);                
	            int viewId = data.getIntExtra("operation_id", 0);                
	            boolean isSelection = data.getBooleanExtra("is_select_result", false);
	            // A cancelled result is ignored. Missing extras default to 0 for both ids, so
	            // onCommandSelected(0, 0) can arrive.
	            if (!isSelection) onCommandSelected(commandId, viewId);
	        }    	
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Empty hook that subclasses override to act on a command picked in the customizing activity.
	 */
	protected void onCommandSelected(int commandId, int viewId) {
	}

	public void onItemSelected(ListEntry sel) {
		if (AppConfig.isDebug()) Logger.logInfo("Отрабатываем команду с id = " + ((sel == null)?"null":sel.id) + " name = " + ((sel == null)?"null":sel.name)); 
	}
		
	public void onItemsSelected(String[] items, int commandId, int viewId) {        
        notifyItemsSelected(items, commandId, viewId);
    }
	
	/**
	 * Returns true only for codes 13 and 37. Code 22 refreshes the layout but still returns false,
	 * so the caller may pass the message on. For 13 and 37 the payload must be a BaseItem, or the
	 * cast throws.
	 */
	public boolean handleCommand(Message2 m) {
		boolean result = false;
		switch (m.code) {
		case 13:
			result = true;
			openCustomizing(((BaseItem)m.payload).getId());
			break;
		case 37:
			result = true;
			openCustomizingState(((BaseItem)m.payload).getId());
			break;
		case 22:
			refreshLayout();
			break;
		};
		return result;
	}

	private void openCustomizing(long itemId) {
        Activity activity = getActivity();
        if (null == activity) {
        	// While detached, the request is reposted as a new code-13 message carrying the item
        	// found by id, so another receiver can handle it.
        	ServiceBus.getInstance().post(new Message2(13, ServiceBus.getInstance().findItem(itemId)));
        	return;
        }		
		startActivityLoading();
		if (activity != null) {
            Intent intent = new Intent(getActivity(), ActivityCustomizing.class);
            intent.putExtra("id_view", itemId);
            startActivityForResult(intent, requestCode);
		}
	}
	
	private void openCustomizingState(long itemId) {
        Activity activity = getActivity();
        if (null == activity) {
        	ServiceBus.getInstance().post(new Message2(37, ServiceBus.getInstance().findItem(itemId)));
        	return;
        }		
		startActivityLoading();
		Intent intent;
		// API level 11 and above use ActivityCustomizing_ForStateView. Older devices fall back to
		// ActivityCustomizing with the same id_view extra.
		if(android.os.Build.VERSION.SDK_INT >= 11) { 
			intent = new Intent(activity, ActivityCustomizing_ForStateView.class);
		} else {
	        intent = new Intent(activity, ActivityCustomizing.class);
	        
		}
		intent.putExtra("id_view", itemId);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public final void notifyCommand(int commandId, int viewId) {
		// showConfirmDialog acts as the child handler. For example, command 37 stops here, while
		// command 5 goes on to parentListener.
		boolean childDispatched = showConfirmDialog(commandId, viewId);
		if (!childDispatched && (parentListener != null)) parentListener.notifyCommand(commandId, viewId);
	}
	
	@Override
	public final void notifyItemsSelected(String[] selected, int commandId, int viewId) {
		// isItemsHandled returns false in this class, so every selection reaches parentListener
		// unless a subclass overrides it.
		boolean childDispatched = isItemsHandled(selected, commandId, viewId);
		if (!childDispatched && (parentListener != null)) parentListener.notifyItemsSelected(selected, commandId, viewId);
	}    
	
	public void dispatchUnlessBlocked(int commandId, int viewId) {
		// TaxometerManager gets the action first; notifyCommand runs only if it did not use it.
		boolean signalUsed = TaxometerManager.getInstance().handleAction(commandId);
		if (!signalUsed) notifyCommand(commandId, viewId);
	}
	       
	protected boolean isItemsHandled(String[] files, int commandId, int viewId) {
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, or this line throws.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());       
        if (pendingInit) {
	        pendingInit = false;
	        // The check on getParentFragment() wins, so at most one listener receives onDataReady.
	        if ((getParentFragment() != null) && (getParentFragment() instanceof DataListener)) {
	            ((DataListener)getParentFragment()).onDataReady(this);
	        } else if ((getActivity() instanceof DataListener)) {
	            ((DataListener)getActivity()).onDataReady(this);
	        }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public void onStart() {
        // While _layoutDone is false, the layout is refreshed before super.onStart() runs.
        if (!_layoutDone) {
        	refreshLayout();
        }        
    	super.onStart();
    }
    
	protected boolean showConfirmDialog(int commandId, int viewId) {
		boolean result = true;
		// Only command 37 posts a non-repeatable confirmation and counts as handled. Every other id
		// returns false, so the event goes to parentListener.
		if (commandId == 37) {
			// The prompt is titled with standart_messages and owns a MenuItems list bound to this
			// fragment. It carries table ids 84 and 85, each paired with the server config's hash
			// for that table.
			PriorityOrderItem confirm = new PriorityOrderItem(getString(R.string.standart_messages), new MenuItems(this), (short) 84, ServerConfig.getInstance().table84Hash, (short) 85, ServerConfig.getInstance().table85Hash);
			confirm.repeatable = false;
			ServiceBus.getInstance().post(confirm);
		} else result = false;
		return result;
	}    

}
