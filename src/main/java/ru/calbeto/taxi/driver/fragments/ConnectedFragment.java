/*
 * Hosts the connected screen as three tabs (status, areas and menu) and passes commands, data
 * requests and load events between the tabs' child views, the ConnectedController and the
 * OrderListener. attachController stores the collaborators and builds the tabs if the view already
 * exists; otherwise onCreateView builds them. Tab changes reach selectTab through
 * TabChangeForwarder. On the status tab, selectTab builds a child fragment chosen by the
 * controller's current state type, puts it in tab1 and builds the menu grid. The static currentTab
 * carries the chosen tab over to new instances. handleCommand offers each message to the base
 * class, then the areas panel, then the status fragment, and stops at the first one that accepts
 * it.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.RecordTable;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.AdScreen;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ChoiceItem;
import ru.calbeto.taxi.driver.ui.FareBreakdown;
import ru.calbeto.taxi.driver.ui.FilterView;
import ru.calbeto.taxi.driver.ui.FormSection;
import ru.calbeto.taxi.driver.ui.FormView;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.PriorityOrderItem;
import ru.calbeto.taxi.driver.ui.StatusIconProvider;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.ResultProvider;

public class ConnectedFragment extends BaseCommandFragment
		implements
			ItemSelectionCallback,
			DataListener,
			ScreenCallbacks,
			OrderListener {

	/**
	 * Shared by every instance, so a recreated fragment reopens the last chosen tab; an empty
	 * value means the status tab.
	 */
	static String currentTab = "";
	/**
	 * Set in onDestroy and cleared in onActivityCreated; while it is true, selectTab ignores every
	 * tab change.
	 */
	boolean destroyed = false;
	TabHost tabHost;
	ViewGroup rootView;
	Dialog waitingDialog;
	/**
	 * Child fragment shown in tab1 for the controller's current state; it is null until selectTab
	 * builds one and again after resetStatusView drops it.
	 */
	CommandFragment statusView;
	MessageListener messageListener;
	OrderListener orderListener;
	ResultProvider resultProvider;
	ConnectedController controller;
	/**
	 * The state captured when statusView was last built; onDataReady casts it to OrderItem for a
	 * recreated CustomizingListFragment.
	 */
	BaseItem currentState;
	GridMenuController menuPanel;
	ZoneGridPresenter areasPanel;

	/**
	 * Leaves every collaborator null, so attachController must run before selectTab, getItems or
	 * the listener callbacks use them.
	 */
	public ConnectedFragment() {
	}

	/**
	 * rootView is still null here, so the tabs are set up later in onCreateView.
	 */
	public ConnectedFragment(ConnectedController controller,
			MessageListener messageListener, ResultProvider resultProvider,
			ResultCallback parentListener, OrderListener orderListener) {

		this.pendingInit = false;
		this.attachController(controller, messageListener, resultProvider,
				parentListener, orderListener);
	}

	/**
	 * Not retained: after recreation the framework makes a new instance with the no-argument
	 * constructor, which announces itself to the activity through onDataReady.
	 */
	@Override
	protected void initialize() {
	}

	/**
	 * Each create method wraps one state item in its own child fragment and passes this fragment
	 * as the callbacks it needs; selectTab picks the method by the item's type.
	 */
	private CommandFragment createDriverInfoView(AdScreen data) {
		return new DriverInfoFragment(data, messageListener, this, this);
	}

	/**
	 * The customizing list also receives the result provider; onDataReady supplies it again after
	 * the fragment is recreated.
	 */
	private CommandFragment createCustomizingListView(OrderItem data) {
		return new CustomizingListFragment(data, this.messageListener,
				this.resultProvider, this, this);
	}

	private CommandFragment createAlertView(ChoiceItem data) {
		return new AlertFragment(data, this.messageListener, this);
	}

	private CommandFragment createOrderCompleteView(FareBreakdown data) {
		return new OrderCompleteFragment(data, this.messageListener,
				resultProvider, this, this);
	}

	private CommandFragment createInputQueryView(FormSection formSection) {
		return new InputQueryFragment(formSection, messageListener, this, this);
	}

	private CommandFragment createStandardMessagesView(PriorityOrderItem itemListView) {
		return new StandardMessagesFragment(itemListView, messageListener, this,
				this);
	}

	private CommandFragment createTaxometerView(FilterView filterView) {
		return new TaxometerFragment(filterView, messageListener,
				resultProvider, this, this);
	}

	/**
	 * Adds the three tabs with the same header layout, each showing its own container, then builds
	 * a fresh ZoneGridPresenter and restores the saved tab. It does nothing while rootView is
	 * null, which is the case when attachController runs before onCreateView.
	 */
	private void initTabs(final ViewGroup rootView) {
		if (rootView != null) {
			Logger.logDebug("FragmentConnected: initContent()");

			this.tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
			// A TabHost found by id must have setup() called before addTab.
			this.tabHost.setup();

			LayoutInflater li = getLayoutInflater((Bundle)null);
			TextView indicator;
			TabSpec tab1 = tabHost.newTabSpec("status");
			indicator = (TextView) li.inflate(
					R.layout.tab_header_item, null);
			indicator.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_header_item__status, 0, 0);
			indicator.setText(getString(R.string.tab_name__status));
			tab1.setIndicator(indicator);
			// tab1 is the container that selectTab later fills with the status fragment.
			tab1.setContent(R.id.tab1);
			this.tabHost.addTab(tab1);

			TabSpec tab2 = tabHost.newTabSpec("areas");
			indicator = (TextView) li.inflate(
					R.layout.tab_header_item, null);
			indicator.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_header_item__areas, 0, 0);
			indicator.setText(getString(R.string.tab_name__areas));
			tab2.setIndicator(indicator);
			tab2.setContent(R.id.tab2);
			this.tabHost.addTab(tab2);

			TabSpec tab3 = tabHost.newTabSpec("menu");
			indicator = (TextView) li.inflate(
					R.layout.tab_header_item, null);
			indicator.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_header_item__menu, 0, 0);
			indicator.setText(getString(R.string.tab_name__menu));
			tab3.setIndicator(indicator);
			tab3.setContent(R.id.tab3);
			this.tabHost.addTab(tab3);

			if (this.areasPanel != null) {
				areasPanel.refreshListener();
			}
			this.areasPanel = new ZoneGridPresenter(getActivity(),
					(ProgressBar) this.rootView.findViewById(R.id.areas_progress),
					(GridCellsView) this.rootView.findViewById(R.id.areas_items),
					(LinearLayout) this.rootView
							.findViewById(R.id.areas_scroll_buttons),
					(ImageButton) this.rootView
							.findViewById(R.id.areas_button_left),
					(ImageButton) this.rootView
							.findViewById(R.id.areas_button_right), this);

			// The listener is attached only after this call, so restoring the tab does not run
			// selectTab. onStart does that instead. An empty currentTab falls back to "status".
			this.tabHost.setCurrentTabByTag(FormatUtils.isEmpty(currentTab) ? "status"
					: currentTab);
			// Stores the tag the host actually shows, so currentTab matches the host even when the
			// requested tag was not found.
			currentTab = this.tabHost.getCurrentTabTag();
			this.tabHost.setOnTabChangedListener(new TabChangeForwarder(this));
		}
	}

	/**
	 * Called from handleCommand; it relies on the areasPanel that initTabs built.
	 */
	private void updateAreas(Vector items) {
		this.areasPanel.updateDistrictNames(items);
	}

	@Override
	public void onLoadStarted() {
		orderListener.onLoadStarted();
	}

	@Override
	protected void startActivityLoading() {
		// Opens the waiting dialog with a 10-second automatic dismissal.
		showWaitingDialog(10);
	}

	@Override
	protected void finishActivityLoading() {
		// A failure in cancel is logged and swallowed, and the field is cleared only when cancel
		// returns; while the field is still set, showWaitingDialog opens nothing new.
		try {
			if (waitingDialog != null) {
				waitingDialog.cancel();
				waitingDialog = null;
			}
		} catch (Exception e) {
			ErrorLog.log("Отмена ожидания", e);
		}
	}

	@Override
	public void refreshLayout() {
    if (this.menuPanel != null) {
      this.menuPanel.reloadSettings();
    }
    if (this.areasPanel != null) {
      this.areasPanel.onSettingsChanged();
    }
		super.refreshLayout();
	}

	/**
	 * Drops the current status fragment so that selectTab("status") builds a new one from the
	 * controller's current state, then refreshes the menu grid. Removal is skipped once the child
	 * manager has saved state, but statusView is cleared anyway, and the next fragment's replace
	 * on tab1 takes the old one out. Nothing happens before initTabs has made the tab host.
	 */
	public void resetStatusView() {
		Logger.logDebug("FragmentConnected: changedCurrentStateDefaultView()");
		if (this.tabHost != null) {
			if (this.statusView != null) {
				// stop() runs even when the removal below is skipped.
				this.statusView.stop();
				try {
					if (!getChildFragmentManager().isStateSaved())
						getChildFragmentManager().beginTransaction().remove(this.statusView).commit();
				} catch (IllegalStateException e) {
					ErrorLog.log("Ошибка при удалении Статуса", e);
				}
        this.statusView = null;
			}
			this.selectTab("status");
			if (this.menuPanel != null) {
				this.menuPanel.refresh();
			}
		}
	}

	/**
	 * Takes this screen off the activity when the login screen comes back.
	 */
	public void release() {
		if (this.statusView != null) {
			this.statusView.stop();
		}
		// getFragmentManager returns null once the fragment is detached, and a commit after state
		// is saved throws IllegalStateException, so removal is skipped in both cases.
		if (getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	/**
	 * Returns true only when a status fragment exists and another tab was showing; the change then
	 * reaches selectTab through the listener, which keeps the existing fragment.
	 */
	public boolean switchToStatusIfNeeded() {
		boolean switched = false;
		if (this.statusView != null && !"status".equals(this.tabHost.getCurrentTabTag())) {
			this.tabHost.setCurrentTabByTag("status");
			switched = true;
		}
		return switched;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug("FragmentConnected: onCreateView()");

		// The layout must contain android.R.id.tabhost and every id that initTabs and selectTab
		// look up.
		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.connected, container, false);

		initTabs(rootView);
		return rootView;
	}

	/**
	 * Passes straight to the order listener, like loadTable and the load callbacks.
	 */
	@Override
	public Record loadTableRow(short tableId, String rowName, int hash,
			boolean checkHash) {
		return orderListener.loadTableRow(tableId, rowName, hash, checkHash);
	}

	@Override
	protected void onCommandSelected(int commandId, int viewId) {
		this.dispatchUnlessBlocked(commandId, viewId);

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The status fragment sees the result first, then the base class does.
		if (statusView != null) {
			statusView.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

  /**
   * Records tabId in currentTab. For "status" with no status fragment yet, it builds one from the
   * controller's current state, broadcasts its title with code 160, hands the same title to
   * setStateId, empties the child back stack and puts the fragment into tab1. For "menu" it builds
   * the menu grid once. A null state leaves the tab empty.
   */
  protected void selectTab(final String tabId) {
    if (!this.destroyed) {
      currentTab = tabId;
      // Tags are compared ignoring case; "areas" or any other tag only updates currentTab.
      if ("status".equalsIgnoreCase(tabId)) {
        if (this.statusView == null) {
          this.currentState = this.controller.getCurrentState();
          if (this.currentState != null) {
            // Example: a state whose getType() is 4 is cast to FormSection and shown by
            // InputQueryFragment; the class must match the type code or the cast throws
            // ClassCastException.
            switch (currentState.getType()) {
              case 1:
                this.statusView = this.createCustomizingListView((OrderItem) currentState);
                break;
              case 4:
                this.statusView = this.createInputQueryView((FormSection) currentState);
                break;
              case 5:
                this.statusView = this.createStandardMessagesView((PriorityOrderItem) currentState);
                break;
              case 6:
                this.statusView = this.createAlertView((ChoiceItem) currentState);
                break;
              case 10:
                this.statusView = this.createTaxometerView((FilterView) currentState);
                break;
              case 11:
                this.statusView = this.createOrderCompleteView((FareBreakdown) currentState);
                break;
              case 14:
                this.statusView = this.createDriverInfoView((AdScreen) currentState);
                break;
              default:
                this.messageListener.onDebug("Данный тип представления не поддерживается (FC): " + currentState.getClass().toString());
                // Returns before any transaction, so statusView stays null and the next selection
                // of the status tab tries again.
                return;
            }

            // Must run after statusView is assigned, since both the broadcast and the controller
            // take its data source title, the caption the main screen shows.
            ServiceBus.getInstance().send(new Message2(160, this.statusView.dataSource.getTitle()));
            this.controller.setStateId(this.statusView.dataSource.getTitle());
          }
          // Замена фрагмента
          if (this.statusView != null) {
            try {
              // popBackStackImmediate throws once state is saved, so the old screens stay on the
              // stack in that case; any exception here is logged and the replace still goes ahead.
              if (!getChildFragmentManager().isStateSaved()) {
                // закрыть все экраны, которые были перед этим
                while (getChildFragmentManager().getBackStackEntryCount() > 0) {
                  getChildFragmentManager().popBackStackImmediate();
                }
              }
            } catch (Exception e) {
              Logger.logException(e);
            }

            // commitAllowingStateLoss lets the replace run even after state is saved, though the
            // change may then be missing after restore; addToBackStack lets a later call pop it.
            getChildFragmentManager()
              .beginTransaction()
              .replace(R.id.tab1, this.statusView)
              .addToBackStack(null)
              .commitAllowingStateLoss();
            // Rebuilt every time a new status fragment is shown, replacing any earlier grid;
            // unlike the menu branch below, this path does not call reloadSettings or refresh.
            this.menuPanel = new GridMenuController(getActivity(),
              (GridCellsView) rootView.findViewById(R.id.menu_items),
              (LinearLayout) rootView.findViewById(R.id.menu_scroll_buttons),
              (ImageButton) rootView.findViewById(R.id.menu_button_left),
              (ImageButton) rootView.findViewById(R.id.menu_button_right),
              this,
              new StatusIconProvider(getActivity())
            );
          }
        }
      } else if ("menu".equalsIgnoreCase(tabId)) {
        // Built here only when no grid exists yet; the status branch above replaces it whenever it
        // builds a status fragment.
        if (this.menuPanel == null) {
          this.menuPanel = new GridMenuController(getActivity(),
            (GridCellsView) rootView.findViewById(R.id.menu_items),
            (LinearLayout) rootView.findViewById(R.id.menu_scroll_buttons),
            (ImageButton) rootView.findViewById(R.id.menu_button_left),
            (ImageButton) rootView.findViewById(R.id.menu_button_right),
            this,
            new StatusIconProvider(getActivity())
          );
          this.menuPanel.reloadSettings();
          this.menuPanel.refresh();
        }
      }
    }
  }


	@Override
	public void selectZone(String zoneId, int commandId) {
		// Wraps the zone id into a one-element array sent with code 0x25.
		this.onItemsSelected(new String[] { zoneId }, commandId, 0x25);
	}

	/**
	 * Only a CustomizingListFragment receives dependencies again, and it gets the state captured
	 * in selectTab, which must then be an OrderItem.
	 */
	@Override
	public void onDataReady(BaseCommandFragment fragment) {
		if (fragment instanceof CustomizingListFragment) {
			((CustomizingListFragment) fragment).setDependencies(
					(OrderItem) this.currentState, this.resultProvider, this,
					this.orderListener);
		}
	}

	/**
	 * Stores the collaborators and builds the tabs if the view already exists. A null controller
	 * is only reported through onDebug and is still stored, so messageListener is dereferenced at
	 * once in that case.
	 */
	public void attachController(ConnectedController controller,
			MessageListener messageListener, ResultProvider resultProvider,
			ResultCallback parentListener, OrderListener orderListener) {

		this.messageListener = messageListener;
		this.resultProvider = resultProvider;
		this.orderListener = orderListener;

		if (controller == null) {
			messageListener.onDebug("Не задан connectedController");
		}
		this.controller = controller;
		this.parentListener = parentListener;
		initTabs(rootView);
	}

	@Override
	public void onItemSelected(ListEntry item) {
		// Without a status view, the item id goes to notifyCommand with the view id of list states, or
		// 0 for others. The status tab is shown either way.
		if (statusView != null) {
		  statusView.onItemSelected(item);
    } else {
      BaseItem currentState = this.controller.getCurrentState();
      this.notifyCommand(item.id, currentState instanceof ItemListView ? ((ItemListView) currentState).getViewId() : 0);
    }
    // If another tab was showing, this change reaches selectTab through the tab listener.
    tabHost.setCurrentTabByTag("status");
	}

	@Override
	public void loadTable(short tableId, int hash, boolean checkHash) {
		orderListener.loadTable(tableId, hash, checkHash);
	}

	/**
	 * Обработка комманд
	 */
	@Override
	public boolean handleCommand(Message2 command) {
		// Nothing is handled while the fragment is being removed or is detached. Code 13 carrying
		// a FormView in mode 2 updates the area names and is consumed; every other message,
		// including other code 13 messages, goes on to the chain below.
		if (!this.isRemoving() && this.getActivity() != null) {
			switch (command.code) {

			case 13:

				BaseItem data = (BaseItem) command.payload;
				if (data instanceof FormView) {
					int mode = ((FormView) data).getMode();
					if (mode == 2) {

						updateAreas(((FormView) data).getItems());
						return true;

					}
				}
				break;

      case 0x12:
        if (command.extra == 2) {
        }
        break;
			}

			// Evaluation stops at the first true: the base class, then the areas panel, then the
			// status fragment, but only while it is attached and not being removed.
			return super.handleCommand(command)
          ||(this.areasPanel!=null && this.areasPanel.handleMessage(command))
					|| (this.statusView != null && !this.statusView.isRemoving()&& this.statusView.getActivity()!=null
							&& this.statusView.handleCommand(command));
		} else {
			return false;
		}
	}

	@Override
	public RecordTable getDistrictTable() {
		// Reads table 76 from the shared cache and checks it against the hash kept in
		// ServerConfig.
		return TableStorage.getInstance().getTableContent(
				76,
				ServerConfig.getInstance().table76Hash, true, true);
	}

	@Override
	public void hideProgress() {
		// Reaches the order listener as onPageSelected(2).
		this.onPageSelected(2);
	}

	/**
	 * Отображаем ожидание
	 */
	protected void showWaitingDialog(int seconds) {
		// Keeps at most one dialog: a call while one is set does nothing, and without an activity
		// nothing is shown. The dialog fills the window over a transparent background, dimmed by
		// half on API 14 and later. When seconds is positive, a DismissDialogTask runs after
		// seconds * 1000 ms; for example, 10 gives 10000 ms.
		if (waitingDialog == null) {
			Activity myContext = getActivity();
			if (myContext != null) {
				waitingDialog = new Dialog(myContext);
				waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				waitingDialog.setContentView(R.layout.waiting_dialog);

				Window window = waitingDialog.getWindow();
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);

				if (Build.VERSION.SDK_INT >= 14) {
					window.setDimAmount(0.5f);
				}

				window.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				waitingDialog.show();
				if (seconds > 0) {
					// new Handler() binds to the calling thread's looper, so this call must come
					// from a thread that has one, such as the main thread.
					new Handler().postDelayed(
							new DismissDialogTask(ConnectedFragment.this),
							seconds * 1000);
				}

			}
		}
	}

	@Override
	public void dispatchUnlessBlocked(int commandId, int viewId) {
		super.dispatchUnlessBlocked(commandId, viewId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.logDebug("FragmentConnected: onCreate()");
		super.onActivityCreated(savedInstanceState);
		// Cleared on re-creation so selectTab works again after onDestroy set it.
		this.destroyed = false;
	}

	@Override
	public void onPageSelected(int position) {
		orderListener.onPageSelected(2);
	}

	@Override
	public boolean showConfirmDialog(int commandId, int viewId) {
		return super.showConfirmDialog(commandId, viewId);
	}

	@Override
	public void requestAreas() {
		// Sends command 75 through the controller.
		this.controller.sendCommand(75);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logDebug("FragmentConnected: onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onStart() {
		Logger.logDebug("FragmentConnected: onStart()");
    // Runs selectTab for the tab restored in initTabs, since the change listener was not attached
    // yet at that point; tabHost must already exist, so onCreateView has to run first.
    this.selectTab(this.tabHost.getCurrentTabTag());
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.logDebug("FragmentConnected: onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.logDebug("FragmentConnected: onDestroy()");
		this.destroyed = true;
		super.onDestroy();
	}

	@Override
	public Vector getItems() {
		// List states supply their display items and any other state supplies its available items;
		// a current state must exist.
		BaseItem currentState = this.controller.getCurrentState();
		return ((currentState instanceof ItemListView) ? ((ItemListView) currentState)
				.getDisplayItems(this.getActivity()) : currentState
				.getAvailableItems(this.getActivity()));
	}

	@Override
	public void onResume() {
		if (this.areasPanel != null) {
			areasPanel.stop();
		}
		super.onResume();
	}

	@Override
	public void onLoadFinished() {
		// Refreshes the menu grid before passing the event on, so menuPanel must exist by then.
		this.menuPanel.refresh();
		orderListener.onLoadFinished();
	}

	@Override
	public void onLoadDone() {
		orderListener.onLoadDone();
	}

}
