/*
 * Hosts one bus view item, found by the "id_view" intent extra, in a two-tab screen. The status
 * tab shows a fragment chosen by the item's type, and the menu tab shows a grid of commands.
 * getItems produces the display list, filters it and hides the tab bar for short lists. A selected
 * entry becomes either a command or an item selection, and results arriving through
 * handleRequestResult or forwardSelectedItems may close the activity with a result intent. Bus
 * messages reach the content fragment first, and only then this class. The last shown tab tag is
 * static, so a new instance reopens that tab.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Vector;

import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.CodeFilter;
import ru.calbeto.taxi.driver.fragments.AlertFragment;
import ru.calbeto.taxi.driver.fragments.BaseCommandFragment;
import ru.calbeto.taxi.driver.fragments.CommandFragment;
import ru.calbeto.taxi.driver.fragments.CustomizingGridFragment;
import ru.calbeto.taxi.driver.fragments.CustomizingListFragment;
import ru.calbeto.taxi.driver.fragments.InputQueryFragment;
import ru.calbeto.taxi.driver.fragments.ItemSelectionCallback;
import ru.calbeto.taxi.driver.fragments.PricingFragment;
import ru.calbeto.taxi.driver.fragments.StandardMessagesFragment;
import ru.calbeto.taxi.driver.fragments.GridMenuController;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ChoiceItem;
import ru.calbeto.taxi.driver.ui.FormSection;
import ru.calbeto.taxi.driver.ui.FormView;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.PriorityOrderItem;
import ru.calbeto.taxi.driver.ui.RangeItem;
import ru.calbeto.taxi.driver.ui.ReceiptBuilder;
import ru.calbeto.taxi.driver.ui.StatusIconProvider;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Shows an AppView with a status tab and a menu tab.
 */
public class ActivityCustomizing extends ActivityBase implements ItemSelectionCallback, OrderListener {
	/**
	 * Read from the intent in onCreate and left at -1 when the extra is missing. finishWithResult
	 * returns it as "id_view", and the subclass compares message payloads against it.
	 */
	long viewId;
	/**
	 * The bus item for viewId, cast to ItemListView in onCreate. It stays null when the bus has no
	 * such item, and the activity is then already finishing.
	 */
	ItemListView view;
	GridMenuController menuController;
	/**
	 * Created once, on the first showTab for the status tab. It stays null for unsupported view
	 * types.
	 */
	BaseCommandFragment contentFragment;
	
	/**
	 * Together with lastCommandTime this drives the repeat filter in onItemSelected. A time of 0
	 * means no command has run yet.
	 */
	int lastCommandId;
	long lastCommandTime;
	
	TabHost tabHost;
	
	/**
	 * Currently showing tag string
	 */
	static String currentTag = "";
	
	/**
	 * Clearing cancelable makes onKeyDown consume the back key for form views.
	 */
	private BaseCommandFragment createFormFragment(FormView view) {
		CustomizingGridFragment fragment = new CustomizingGridFragment(view, this, null, this, this);
		view.cancelable = false;
		return fragment;
	}
	
	private BaseCommandFragment createItemsFragment(OrderItem view) {
		return new CustomizingListFragment(view, this, null, this, this);
	}
	
	private BaseCommandFragment createInfoFragment(FormSection view) {
		return new InputQueryFragment(view, this, this, this);
	}
	
	private BaseCommandFragment createPricingFragment(ReceiptBuilder view) {
		return new PricingFragment(view, this, this, this);
	}
	
	private CommandFragment createAlertFragment(ChoiceItem view) {
		return new AlertFragment(view, this, this);
	}
	
	private CommandFragment createMessagesFragment(PriorityOrderItem view) {
		return new StandardMessagesFragment(view, this, this, this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_customizing;
	}

	@Override
	protected String getTitleText() {
		// Reads the extra directly instead of using the viewId field. A missing id (-1) or an id
		// the bus does not know gives an empty title.
		Intent intent = getIntent();
    	long viewId = intent != null? intent.getLongExtra("id_view", -1) : -1;

		ServiceBus bus = ServiceBus.getInstance();
		BaseItem item = bus.getView(viewId);
		if (item == null) {
			return "";
		}
		return item.getTitle();
	}
	
	@Override
	protected String getSubtitleText() {
		return null;
	}
	
	@Override
	protected boolean handleRequestResult(int commandId, int buttonId) {
		// Special commands are tried locally first. If handleCommand returns false, control falls
		// through to the locked, printable and default branches. The method returns false only for
		// a printable command on a view without separators, unless the base class already handled
		// the request.
		if (super.handleRequestResult(commandId, buttonId)) return true;
		
		if (CodeFilter.isSpecial(commandId) && handleCommand(commandId, buttonId)) {
	        // команда выполнена, возможно, пора скрыть окно
    		if (!view.isChecked() && view.isAllowed(commandId)) {
    			view.stop();
    			finish();
    		}
		} else if (view.isLocked(commandId)) {
    		if (!view.isChecked() && view.isAllowed(commandId)) {
    			setResult(RESULT_CANCELED);
    			unregisterMessageHandler();
    			view.stop();
    			finish();
    		}
		} else if (CodeFilter.isPrintable(commandId)) {
        	if (view.hasSeparators()) {
        		// Forwards only the key of the first list item, cast to ListItem.
        		String[] values = {((ListItem)view.getItemsList().get(0)).getKey()};
            	notifyItemsSelected(values, commandId, view.getViewId());
        	} else {
        		return false;
        	}
		} else {
			ServiceBus bus = ServiceBus.getInstance();
        	// Any remaining command goes to the bus, and the window closes when the view is
        	// unchecked and allows that command.
        	bus.executeCommand(commandId, buttonId);
        	 
        	if (!view.isChecked() && view.isAllowed(commandId)) {
        		setResult(RESULT_CANCELED);
        		view.stop();
        		finish();
        	}
		}
		
		return true;
	}

	@Override
	protected void dispatchMessage(Message2 message) {
		// The fragment gets first refusal on every message. Code 12 always closes the activity,
		// and code 16 closes it only when its Long payload equals this view's id.
		if (contentFragment != null && contentFragment.handleCommand(message)) {
			return;
		}

		switch (message.code) {
		case 12:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case 16:
			if (view != null && ((Long) message.payload).longValue() == view.getId()) {
	            setResult(RESULT_CANCELED);
	            finish();
			}
			
			break;
		default:
			super.dispatchMessage(message);
			break;
		}
	}

	/**
	 * Invokes on activity startup
	 */
	@Override
	public void onStart() {
		Logger.logDebugIfEnabled("ActivityCustomizing: onStart()");
		
    	// This runs before super.onStart(). Selecting the tab that is already current fires no
    	// tab-change callback, so the status content is built here. Without the view id or the
    	// tab1 frame onCreate built no tabs, and there is nothing to show.
    	if (tabHost != null) showTab(tabHost.getCurrentTabTag());
		super.onStart();
	}

	/**
	 * The status tag is matched case-insensitively. Any other tag, which in practice is "menu",
	 * only refreshes the menu grid, and menuController must already exist when that happens.
	 */
	protected void showTab(String tag) {
		final String STATUS_TAG = "status";
		
		// Tab changes can still arrive after destruction, and they must not add fragments then.
		if (destroyed) return;
		
		// The tag is static, so it outlives this instance. initContent reopens the last shown tab
		// from it.
		currentTag = tag;
		
        if (STATUS_TAG.equalsIgnoreCase(tag)) {
        	// This guard makes the fragment transaction happen at most once per instance, however
        	// often the status tab is shown again.
        	if (contentFragment == null) {
        		if (view != null) {
			    	// Each type code casts view to the item class its fragment expects. An unknown
			    	// type logs and returns with contentFragment still null, so the same message
			    	// repeats each time the status tab is shown.
			    	switch (view.getType()) {
			    	case 1:
			    		contentFragment = createItemsFragment((OrderItem) view);
			    		break;
			    	case 2:
			    		contentFragment = createFormFragment((FormView) view);
			    		break;
			    	case 4:
			    		contentFragment = createInfoFragment((FormSection) view);
			    		break;
			    	case 5:
			    		contentFragment = createMessagesFragment((PriorityOrderItem) view);
			    		break;
			    	case 6:
			    		contentFragment = createAlertFragment((ChoiceItem) view);
			    		break;
			    	case 12:
			    		contentFragment = createPricingFragment((ReceiptBuilder) view);
			    		break;
			    	default:
			    		onDebug("Данный тип представления не поддерживается (AC): " + view.getClass().toString());
			    		return;
			    	}
        		}
	
        		if (contentFragment != null) {
        			getSupportFragmentManager().beginTransaction().add(R.id.tab1, contentFragment).commit();
        		}
        	}
        } else {
        	menuController.refresh();
        }
	}

	/**
	 * is_select_result is true only when values is non-null, and selected_items is then added as
	 * well. The selection and command are also stored on the view before it is stopped. The
	 * handler is removed first, so no further bus messages arrive while the activity finishes.
	 */
	void finishWithResult(String[] values, int commandId, int dialogId, int listId) {
		Intent intent = new Intent();
		intent.putExtra("is_select_result", values != null);
		intent.putExtra("id_view", viewId);
		if (values != null) {
			intent.putExtra("selected_items", values);
		}
		intent.putExtra("command_id", commandId);
		intent.putExtra("operation_id", dialogId);
		intent.putExtra("list_id", listId);
		setResult(RESULT_OK, intent);
		unregisterMessageHandler();

		view.selectedKeys = values;
		view.resultCode = commandId;
		view.stop();
		finish();
	}

	protected void registerMessageHandler() {
		ServiceBus.getInstance().addHandler(messageHandler);
	}
	
	protected void unregisterMessageHandler() {
		ServiceBus.getInstance().removeHandler(messageHandler, false);
	}
	
	/**
	 * Whether printable commands are removed from the displayed list.
	 */
	private boolean shouldRemoveHiddenCommands() {
		// Printable commands are kept when the list holds exactly one non-RangeItem entry, or when
		// the view has headers. Otherwise, including when the list is null, they are removed. For
		// example, a single ListItem keeps its printable entries, while a single RangeItem without
		// headers loses them.
		if (view != null && view instanceof ItemListView) {
			Vector items = view.getItemsList();
			if (items != null
					&& (items.size() == 1 && !(items.elementAt(0) instanceof RangeItem) || view.hasHeaders())) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean handleCommand(int command, int buttonId) {
		switch (command) {
		// Command 7 finishes the activity and then asks the bus to close the view. This works
		// because finish() only schedules the close.
		case 7:
			setResult(RESULT_CANCELED);
			unregisterMessageHandler();
			
			view.stop();
			finish();
			ServiceBus.getInstance().closeView(view);
			return true;
		case 37:
			// Command 37 opens the standard-messages dialog, built from tables 84 and 85 with the
			// hash values from ServerConfig. It does nothing when this activity already shows such
			// a dialog.
			if (view instanceof PriorityOrderItem) {
				return true;
			}
			
			PriorityOrderItem dialog = new PriorityOrderItem(
					getString(R.string.standart_messages),
					new CustomizingItemList(this),
					(short) 84,
					ServerConfig.getInstance().table84Hash,
					(short) 85,
					ServerConfig.getInstance().table85Hash);
			
	        ServiceBus.getInstance().openView(dialog);
			return true;
		}

		// Unhandled commands still set a cancelled result before returning false to the caller.
		setResult(RESULT_CANCELED);
		return false;
	}
	
	private void updateTabVisibility(Vector items) {
		boolean tabslineHidden = false;
		
		// Two or fewer entries, including none, hide the tab bar and force the status tab. A null
		// list leaves the bar visible.
		if (items != null && items.size() <= 2) {
			tabslineHidden = true;
			
			// Переключаем отображение таба со списком имитацией клика по соответствующей табе
			tabHost.setCurrentTabByTag("status");
		}
		
		setTabBarHidden(tabslineHidden);
	}
	
	@Override
	public void onPageSelected(int position) {

		ServiceBus.getInstance().setCurrentPage(position);
	}
	
	private void setTabBarHidden(boolean hidden) {
		View tabWidget = findViewById(android.R.id.tabs);
		if (tabWidget != null) {
			tabWidget.setVisibility(hidden? View.GONE: View.VISIBLE);
		}

	}

	/**
	 * Builds the status tab over the tab1 frame and the menu tab over tab2, then selects the saved
	 * tag, or "status" when none is saved.
	 */
	private void initContent() {
		Logger.logDebugIfEnabled("ActivityCustomizing: initContent()");
		if (view != null) {
			showTitles(view.getTitle());
		}
	    
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        LayoutInflater inflater = getLayoutInflater();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("status");

        TextView indicator = (TextView) inflater.inflate(R.layout.tab_header_item, null);
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_header_item__status, 0, 0);
        indicator.setText(getText(R.string.tab_name__status));
        
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(R.id.tab1);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("menu");

        indicator = (TextView) inflater.inflate(R.layout.tab_header_item, null);
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_header_item__menu, 0, 0);
        indicator.setText(getText(R.string.tab_name__menu));
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(R.id.tab2);
        tabHost.addTab(tabSpec);

        // Вызывает showTab(tabHost.getCurrentTabTag());
        tabHost.setOnTabChangedListener(new TabChangeListener(this));
        
        // Must be constructed before the saved tag is selected below. Switching to "menu" runs
        // showTab, which calls menuController.refresh().
        menuController = new GridMenuController(
        		this,
				(GridCellsView) findViewById(R.id.menu_items),
				(LinearLayout) findViewById(R.id.menu_scroll_buttons),
				(ImageButton) findViewById(R.id.menu_button_left),
				(ImageButton) findViewById(R.id.menu_button_right),
				this, new StatusIconProvider(this));
        // Selecting the tab that is already current fires no listener, which is why onStart calls
        // showTab itself.
        tabHost.setCurrentTabByTag(FormatUtils.isEmpty(currentTag)? "status": currentTag);
        currentTag = tabHost.getCurrentTabTag();				
	}
	
	@Override
	public Vector getItems() {
        // The order matters: filter the list, adjust the tabs, hand the list to the fragment, then
        // return it. updateTabVisibility uses tabHost, so this needs initContent to have run when
        // view is set.
        if (view == null) {
        	return new Vector();
        }

        Vector items = view.getDisplayItems(this);
    	
    	if (shouldRemoveHiddenCommands()) {
    		removeHiddenCommands(items);
    	}
    	
    	updateTabVisibility(items);
    	
    	if (contentFragment instanceof CommandFragment) {
    		((CommandFragment)contentFragment).onListLoaded(items);
    	}
    	
        return items;
	}
	
	private void removeHiddenCommands(Vector items) {
		if (items != null && items.size() > 0) {
			// Walks backwards so a removal does not shift entries that are still unchecked. With
			// [printable, printable], index 1 is removed and then index 0.
			for (int i = items.size() - 1; i >= 0; i--) {
				if (CodeFilter.isPrintable(((ListEntry) items.elementAt(i)).id)) {
					items.remove(i);
				}
			}
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		Logger.logVerbose("ActivityCustomizing: onDetachedFromWindow");
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void refreshOnStart() {
    	// Both refreshes run before the base refresh, and each is skipped if onCreate returned
    	// early.
    	if (menuController != null) {
    		menuController.reloadSettings();
    	}

    	if (contentFragment != null) {
    		contentFragment.refreshLayout();
    	}
    	
    	super.refreshOnStart();
	}

	/**
	 * Invokes on activity startup
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the early returns, so onDestroy can always unregister. After any early
		// return tabHost stays null, and onStart checks for that.
		registerMessageHandler();
		
        Intent intent = getIntent();
        if (intent == null) {
            onDebug("Отсутствуют параметры запуска ActivityCustomizing");
            return;
        }

        viewId = intent.getLongExtra("id_view", -1);
        if (viewId == -1) {
            onDebug("Для ActivityCustomizing не задан AppView");
            return;
        }
        
        FrameLayout layout = (FrameLayout) findViewById(R.id.tab1);
        if (layout == null) {
        	onDebug("Отсутствует фрейм для показа содержимого ActivityCustomizing");
        	return;
        }

        ServiceBus bus = ServiceBus.getInstance();
        view = (ItemListView) bus.getView(viewId);
        // finish() only schedules the close, so initContent still runs afterwards.
        if (view == null) {
        	// задано неправильно
			setResult(RESULT_CANCELED);
            finish();
        }
		
		initContent();
	}
	
	@Override
	public void onLoadFinished() {
		menuController.refresh();
	}


	@Override
	public void onItemSelected(ListEntry entry) {
		if (AppConfig.isDebug()) {
			Logger.logInfo("Отрабатываем команду с id = " + ((entry == null) ? "null" : (Object) Integer.valueOf(entry.id)) + " name = "
					+ ((entry == null) ? "null" : entry.name));
		}
		
		// the same command repeated within 5 s is ignored unless it is special
		if (!((entry.id == lastCommandId) && (lastCommandTime > 0)
				&& ((System.currentTimeMillis() - lastCommandTime) < 5000)
				&& !CodeFilter.isSpecial(entry.id))) {
			
		    // The timestamp changes only when a command actually runs. A command repeated every 3
		    // s therefore runs at 0 s, is ignored at 3 s and runs again at 6 s.
		    lastCommandId = entry.id;
		    lastCommandTime = System.currentTimeMillis();
			
			if (CodeFilter.isPrintable(entry.id)) {
	        	// Printable entries send the first item's key when the view has separators, and an
	        	// empty array otherwise. All other entries go out as plain commands.
	        	if (view.hasSeparators()) {
	        		Vector items = view.getItemsList();
	        		String itemKey = ((ListItem)items.get(0)).getKey();
	        		String[] values = {itemKey};
	            	notifyItemsSelected(values, entry.id, view.getViewId());
	        	} else {
	        		notifyItemsSelected(new String[]{}, entry.id, view.getViewId());
	        	}
			} else {
				notifyCommand(entry.id, view.getViewId());
			}
			
	 		// Each accepted command returns the user to the status tab, which runs showTab when
	 		// coming from the menu.
	 		tabHost.setCurrentTabByTag("status");
		}
	}

	/**
	 * Invokes on activity destroy
	 */
	@Override
	public void onDestroy() {
		Logger.logDebugIfEnabled("ActivityCustomizing: onDestroy()");

		unregisterMessageHandler();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// the back key is consumed while the view can't be cancelled or is checked
			return keyCode == KeyEvent.KEYCODE_BACK && view != null && (!view.cancelable || view.isChecked())
					? true : super.onKeyDown(keyCode, event);
		} catch (Exception e) {
			// Any exception here is logged, and the key is reported as unhandled.
			ErrorLog.log("Ошибка события по кнопке: " + keyCode, e);
			return false;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logDebugIfEnabled("ActivityCustomizing: onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		Logger.logDebugIfEnabled("ActivityCustomizing: onStop()");

		super.onStop();
	}
	
	
	/**
	 * Reaches the activity through a weak reference, so a cleared reference makes tab changes a
	 * no-op.
	 */
	class TabChangeListener implements OnTabChangeListener {
		WeakReference activityRef;
	
		public TabChangeListener(ActivityCustomizing activity) {
			activityRef = new WeakReference<ActivityCustomizing>(activity);
		}
	
		@Override
		public void onTabChanged(String tabId) {
			ActivityCustomizing activity = (ActivityCustomizing) activityRef.get(); 
			if (activity != null) {
				activity.showTab(tabId);
			}
		}
	
	}

	@Override
	public Record loadTableRow(short tableId, String rowName, int hash, boolean checkHash) {
		return ServiceBus.getInstance().loadTableRow(tableId, rowName, hash, checkHash);
	}

	@Override
	public void loadTable(short tableId, int hash, boolean checkHash) {
		ServiceBus.getInstance().loadTableById(tableId, hash, checkHash);
	}
	
	@Override
	protected boolean forwardSelectedItems(String[] values, int commandId, int dialogId) {
		// The base handler always runs first. When the view is not available its description is
		// shown as a warning and the activity stays open. Otherwise it finishes with list id 0,
		// and either way it reports true.
		super.forwardSelectedItems(values, commandId, dialogId);
		
		if (!view.isAvailable(this)) {
			onWarning2(view.getDescription(this));
		} else {
	        finishWithResult(values, commandId, dialogId, 0);
		}
		
		return true;
	}
	
}
