/*
 * Shows an order's items as a list and can swap that list for a map panel. onCreateView first
 * applies updates that arrived before the view existed, then picks one of two adapters: a plain
 * ItemListAdapter when the data source has a cache, otherwise an order adapter with item click
 * handling. handleCommand reacts to messages that carry this order's id by refreshing the adapter
 * and the data source, and it passes other messages to a live map fragment and to the superclass.
 * The map opens from its button or, once, from a location update near the order, and onMapHidden
 * restores the list.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Vector;

import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.gps.LocationUpdateListener;
import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.LogEntry;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.adapter.CustomizingListAdapter;
import ru.calbeto.taxi.driver.ui.adapter.ItemListAdapter;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.ResultProvider;

public class CustomizingListFragment extends CommandFragment implements LocationUpdateListener, ResultCallback,
                                                                        MapFragmentListener {

    /**
     * Set only when dataSource.cache has items. Otherwise listAdapter is built, so each
     * onCreateView call creates just one of the two.
     */
    ItemListAdapter itemAdapter;
    /**
     * Null while the cache adapter is in use and after onDestroyView, which is why the message
     * handlers and showMap check it before use.
     */
    CustomizingListAdapter listAdapter;
    ListView listView;
    View extraContentView;
    View mapButton;
    ResultProvider settings;


    /**
     * Set before the automatic showMap call, so a location update opens the map at most once per
     * fragment instance.
     */
    boolean mapShownOnce = false;
    /**
     * Set when the map fragment is first created; later showMap calls reuse that fragment while
     * it lives.
     */
    private boolean mapFragmentCreated;
    /**
     * Holds the map fragment without keeping it alive. get() returns null once the fragment has
     * been collected, and showMap then builds a new one.
     */
    WeakReference mapFragmentRef;

    public CustomizingListFragment(final OrderItem struct, final MessageListener dispatcher, ResultProvider settings,
                                   final ResultCallback display, final OrderListener parent){
        super(struct, dispatcher, display, parent);
        setDependencies(struct, settings, display, parent);
    }

    final void openMap() {

        showMap();
    }

    @Override
    protected void onListChanged() {
        if(listAdapter != null)
            listAdapter.reset();

        super.onListChanged();
    }

    @Override
    protected void onChoiceChanged() {
        // Only redraws the rows, because the list itself has not changed.
        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                               final ViewGroup container, Bundle savedInstanceState) {

        Logger.logDebug("FragmentCustomizingList: onCreateView()");

        // Without a data source there is nothing to show, so no view is created.
        if(this.dataSource == null) { return null;}

        final View rootView = inflater.inflate(R.layout.customizing_list, null);
        listView = rootView.findViewById(
                R.id.cl_lv_content);

        // apply updates that arrived before the view was created
        Vector vpending = dataSource.getPending();

        // The pending list is cleared after it is applied, so the same updates are not applied
        // again.
        if (vpending != null && vpending.size() > 0) {
            dataSource.applyUpdates(vpending);
            dataSource.setPending(null);
        }

        this.rows = dataSource.getItemsList();

        // A non-empty cache wins. The list then uses ItemListAdapter and gets no item click
        // listener, and listAdapter stays null.
        if(dataSource.cache != null &&
                dataSource.cache.size() > 0
                ){
            itemAdapter = new ItemListAdapter(getActivity().getLayoutInflater(), dataSource.cache);
            listView.setAdapter(itemAdapter);
        } else {
            // A data source whose view id is 34 gets the list_item_order_web row layout; any other
            // id gets list_item_order.
            listAdapter = new OrderListAdapter(this, getActivity(), this, settings,
                    dataSource.getViewId() == 34 ?
                            R.layout.list_item_order_web : R.layout.list_item_order,
                    R.id.text_img,
                    R.id.text_field,
                    R.id.text_tag,
                    R.layout.list_item_check,
                    R.id.lich_text_field,
                    R.id.lich_check_field,
                    rows, dataSource.getId(), dataSource.getKind());

            listView.setAdapter(listAdapter);

            listView.setOnItemClickListener(new ListChoiceClickListener(this));
        }

        bindViews(rootView);


        // The map button and extraContentView are set up only for an active data source. While
        // extraContentView stays null, showMap does nothing.
        if(dataSource.isActive()) {
            rootView.findViewById(R.id.map).setVisibility(View.VISIBLE);

            mapButton = rootView.findViewById(R.id.map);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new MapButtonClickListener(this));

            extraContentView = rootView.findViewById(R.id.cl_extra_content);
        }

        return rootView;
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude, double accuracy, long time, int source) {
        // Opens the map automatically only if it was never shown and the preference does not
        // disable this. The position must also be near by isNear with autoShowMapMeters.
        if (dataSource.isActive() && !mapShownOnce) {
            if(!preferences.getBoolean("disable_auto_show_map_for_addr_to", false) && dataSource.isNear(latitude, longitude,
                            ServerConfig.getInstance().autoShowMapMeters)) {
                    mapShownOnce = true;
                    showMap();
                }
            }
    }

    @Override
    protected void bindViews(View view) {
        buttonBar = view.findViewById(R.id.cl_ll_buttons);
        super.bindViews(view);
    }

    @Override
	public void onMapHidden(MapFragment mapFragment) {
		try {
			// Tracking stops before the map panel is hidden. If any step throws, the exception is
			// logged and the remaining visibility changes are skipped.
			mapFragment.stopTracking();
			extraContentView.setVisibility(View.GONE);


			mapButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

    public void setDependencies(OrderItem struct, ResultProvider settings, ResultCallback resultCallback, final OrderListener parent){
        super.setDependencies(struct, resultCallback, parent);
        this.settings = settings;
    }

    /**
     * Records the chosen item's key as the order's note before the superclass shows its choices.
     * The cast requires dataSource to be an OrderItem, the type the constructor takes.
     */
    @Override
	protected void showChoices(ListItem item) {
		((OrderItem)this.dataSource).setNote(item.getKey());
		super.showChoices(item);
	}
	
	@Override
	public boolean handleCommand(Message2 msg) {

        // Cases 17, 28 and 30 act only on messages for this data source. A match returns true, so
        // neither the map fragment nor the superclass sees that message; anything else falls
        // through to the forwarding below.
        switch (msg.code) {
            case 17: {
                if (this.dataSource != null &&
                        this.dataSource.getId() == (Long) msg.payload) {
                    if(this.listAdapter != null){
                        // Items are replaced only when the adapter's count differs from the source
                        // list's size. Pending updates are then pushed to the adapter first and
                        // applied to the data source after.
                        if(this.dataSource.getItemsList() != null &&
                                listAdapter.getCount() != this.dataSource.getItemsList().size()) {
                            this.listAdapter.setItems(this.dataSource.getItemsList());
                        }
                        this.listAdapter.updateContent(this.dataSource.getPending());
                        dataSource.applyUpdates(this.dataSource.getPending());
                    }
                    this.dataSource.onChanged();

                    this.refreshAll();

                    return true;
                }
            }
            break;
            case 28: {
                if (this.dataSource != null &&
                        this.dataSource.getId() == (Long) msg.payload) {

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }

                    this.refreshAll();

                    return true;
                }
            }
            break;
            case 30: {
                // Here the payload is a LogEntry, and its timestamp is the value compared with the
                // data source id.
                LogEntry le = (LogEntry) msg.payload;

                if (this.dataSource != null &&
                        this.dataSource.getId() == le.timestamp) {

                    if (this.listAdapter != null) {
                        // The new row's key is the source list size plus one, read before the add.
                        // With 4 items the key is "5".
                        this.listAdapter.add(new ListItem(

                                (this.dataSource.getItemsList().size() + 1) + "",
                                le.text));
                    }
                    this.dataSource.onChanged();
                    if (this.listAdapter != null) {
                        this.listAdapter.notifyDataSetChanged();
                    }

                    this.refreshAll();

                    return true;
                }
            }
            break;
        }

        // An unhandled message also reaches a map fragment that is still alive, then goes to the
        // superclass.
        if(mapFragmentRef != null && mapFragmentRef.get() != null) {
            ((MapFragment) mapFragmentRef.get()).handleCommand(msg);
        }

		return super.handleCommand(msg);
	}

    @Override
    protected ImgButton findFirstButton(View view) {
        return  view.findViewById(R.id.cl_b_first_command);
    }

    @Override
    protected ImgButton findSecondButton(View view) {
        return  view.findViewById(R.id.cl_b_second_command);
    }

	@Override public void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("FragmentCustomizingList: onCreate()");

		super.onCreate(savedInstanceState);
	}

    @Override
    public void onStart() {
        // The same condition guards removal in onStop, so adding and removing the listener stay paired.
        if(ServerConfig.getInstance().autoShowMapMeters > 0){
            GpsTracker.addListener(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if(ServerConfig.getInstance().autoShowMapMeters > 0) {
            GpsTracker.removeListener(this);
        }
        super.onStop();
    }

    @Override
	public void onDestroy() {
		Logger.logDebug("FragmentCustomizingList: onDestroy()");
		super.onDestroy();
	}

    @Override
    public void onDestroyView() {
        // The adapter is stopped and the field cleared, so later messages and choice changes skip
        // it until a new view builds another one.
        if(listAdapter != null) {
            listAdapter.stop();
            listAdapter = null;
        }
        super.onDestroyView();
    }

    void showMap() {
        try {
        if (extraContentView != null) {
            // the map fragment is created once and then reused while it lives
            if (!mapFragmentCreated || mapFragmentRef == null || mapFragmentRef.get() == null) {
                mapFragmentCreated = true;
                MapFragment mapFragment = new MapFragment();
                mapFragment.setListener(this);

                // With no order adapter the title is an empty string. Otherwise only the first
                // line of the counter text is used, so "Order\nDetails" becomes "Order".
                String titleRef = listAdapter == null ? "" : listAdapter.getCounterText();

                mapFragment.setTitle(FormatUtils.isEmpty(titleRef) ? titleRef : titleRef.split("\n")[0]);

                // Only the first fence point becomes the client location; with no fences, no
                // location is set.
                GeoPoint2[] fences = dataSource.getFences();

                if(fences != null && fences.length > 0) {
                    GeoPoint2 gp = fences[0];

                    mapFragment.setClientLocation(gp.getLatitude(), gp.getLongitude());
                }

                mapFragment.setClientId(dataSource.order);

                mapFragmentRef = new WeakReference(mapFragment);

                // The map replaces the content of cl_extra_content and is added to the back stack.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.cl_extra_content, mapFragment, null)
                        .addToBackStack(null).commit();
            }

            // The map is refreshed whether it was just created or reused.
            if(mapFragmentRef != null) {
                ((MapFragment) mapFragmentRef.get()).refreshMap();
            }
            // onMapHidden restores these visibilities.
            listView.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            extraContentView.setVisibility(View.VISIBLE);
        }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при отображении карты", e);
        }

    }
}
