/*
 * Shows the final cost of a finished order. The constructor stores a FareBreakdown and a
 * ResultProvider. onCreateView inflates complite_order, and bindViews fills it through
 * updateContent before the parent class binds the buttons. updateContent reads the breakdown's
 * base, discount and taxometer flags and, for each section, either writes texts or hides views.
 * Two helpers do the writing and hiding, and both skip ids of 0 or less and a missing root view.
 * All failures inside updateContent are logged, not thrown.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.app.order.TariffKind;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.FareBreakdown;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.util.ResultProvider;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;

/**
 * Extends CommandFragment by supplying its button bar and the views of its two command buttons.
 */
public class OrderCompleteFragment extends CommandFragment
{

 /**
  * Set in onCreateView. While it is null, the text and hide helpers do nothing.
  */
 View rootView;
	
 TextView totalView;
	
 ResultProvider orderInfo;
	
 /**
  * Same object as the order given to the parent class, kept with the FareBreakdown type so the
  * fare getters need no cast.
  */
 FareBreakdown orderView;
 	
 public OrderCompleteFragment(FareBreakdown in_order, MessageListener listener, ResultProvider orderInfo, ResultCallback parentListener, OrderListener keyHandler
		 ) {
	super(in_order, listener, parentListener, keyHandler);
	// bindOrderView passes the order, parent listener and key handler on to setDependencies and
	// also stores the typed order and orderInfo here.
	bindOrderView(in_order, orderInfo, parentListener, keyHandler
			);
}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("FragmentCompliteOrder: onCreateView()");
        // Kept in rootView because both helpers look up children on it. bindViews must run after
        // this assignment.
        rootView = inflater.inflate(R.layout.complite_order, container, false);
        bindViews(rootView);
        return rootView;
	}
	
    protected void setTextById(int viewId, String newText) {
    	// A view that is missing or is not a TextView is left unchanged.
    	if ((viewId <= 0) || (rootView == null)) return;
    	View view = rootView.findViewById(viewId);
    	if ((view == null) || !(view instanceof TextView)) return;
    	((TextView)view).setText(newText);
    }

    /**
     * updateContent skips a whole section when its layout id is 0, and the helpers ignore an id of
     * 0. Setting one of these fields to 0 therefore drops that part from the screen.
     */
    int discountLayoutId = R.id.id_co_ll_discount;
    
    int discountTripTextId = R.id.id_co_discount_tx_trip;
	
    int discountTripCostTextId = R.id.id_co_discount_tx_trip_cost;
	
    int discountTextId = R.id.id_co_discount_tx_discount;
    
    int discountCostTextId = R.id.id_co_discount_tx_discount_cost;
    
    int discountTotalTextId = R.id.id_co_discount_tx_total_from_you;
    
    int noDiscountLayoutId = R.id.id_co_ll_none_discount;
    
    int noDiscountTextId = R.id.id_co_none_discount_tx_from_you;
    
    int costFrameId = R.id.id_co_fl_cost;
    
    int taxometerLayoutId = R.id.id_co_ll_taxometer;
    
    int taxometerRouteInfoTextId = R.id.id_co_taxometer_tx_route_info;

    int taxometerRouteInfoPlusTextId = R.id.id_co_taxometer_tx_route_info_plus;
    
    int taxometerDistanceTextId = R.id.id_co_taxometer_tx_distance;
    
    int taxometerDistanceKmTextId = R.id.id_co_taxometer_tx_distance_km;

    int taxometerTimeTextId = R.id.id_co_taxometer_tx_time;

    int taxometerTimeMinTextId = R.id.id_co_taxometer_tx_time_min;
    
    int taxometerIdleCaptionTextId = R.id.id_co_taxometer_tx_idle_caption;

    int taxometerIdleTextId = R.id.id_co_taxometer_tx_idle;
    
    int taxometerIdleMinTextId = R.id.id_co_taxometer_tx_idle_min;
    
    int winTripLayoutId = R.id.id_co_ll_win_trip;

    int winTripValueLayoutId = R.id.id_co_ll_win_trip_value;
    
    int winTripPrefixTextId = R.id.id_co_win_trip_tx_prefix;

    int winTripValueTextId = R.id.id_co_win_trip_tx_value;
    
    int winTripDescriptionTextId = R.id.id_co_win_trip_tx_description;
    
    int thanksTextId = R.id.id_co_thanks_tx;
	
	@Override
	protected void bindViews(View rootView) {
		buttonBar = (LinearLayout)rootView.findViewById(R.id.id_co_bottom_buttons);
		// The cost frame is used as a TextView. It must be assigned before updateContent writes
		// the total into it.
		totalView = (TextView)rootView.findViewById(costFrameId);
		updateContent();
		super.bindViews(rootView);
	}

	public void bindOrderView(ItemListView in_order, ResultProvider in_orderInfo, ResultCallback in_parentListener, OrderListener in_keyHandler
			) {
		super.setDependencies(in_order, in_parentListener, in_keyHandler
				);
        // Throws ClassCastException if in_order is not a FareBreakdown.
        this.orderView = (FareBreakdown)in_order; // сохраним в наследнике
        this.orderInfo = in_orderInfo;
	}
	
	@Override
	protected ImgButton findFirstButton(View rootView) {
		return (ImgButton)rootView.findViewById(R.id.co_b_first_command);
	}
	
	@Override
	protected ImgButton findSecondButton(View rootView) {
		return (ImgButton)rootView.findViewById(R.id.co_b_second_command);
	}

	/**
	 * Uses GONE, so the hidden view takes no layout space. An id of 0 or less, a missing root or a
	 * missing view is ignored.
	 */
	protected void hideViewById(int viewId) {
    	if ((viewId <= 0) || (rootView == null)) return;
    	View view = rootView.findViewById(viewId);
    	if (view == null) return;
    	if (view instanceof ViewGroup) ((ViewGroup)view).setVisibility(View.GONE);
    	else view.setVisibility(View.GONE);
	}
	
	/**
	 * Runs from bindViews, so each newly created view is filled once. Any exception is caught
	 * below, which can leave the screen partly filled.
	 */
	void updateContent() {
		try {
			if (AppConfig.isDebug()) {
				Logger.logInfo("Завершение заказа: обновляем содержимое окна");
				// In debug builds, fixed sample values overwrite the breakdown before it is shown.
				orderView.setTaxometer(222D, 366D, 888D);
				orderView.setBase(5005D, 55555D);
				orderView.setDiscount("wt", 500D, (byte) 0, 0);
				orderView.setCustomFare(88000D);
			} 
			
			if (discountLayoutId != 0) {
				if (orderView.isBaseSet()) {
					// The total and the discount go into the caption formats as whole numbers:
					// intValue truncates, so 5005.7 shows as 5005. The separate cost views are
					// then hidden.
					setTextById(discountTripTextId, String.format(getString(R.string.small_screen__cost_for_discount), Integer.valueOf(orderView.getTotal().intValue())));
					hideViewById(discountTripCostTextId);
					setTextById(discountTextId, String.format(getString(R.string.small_screen__discount), Integer.valueOf(orderView.getOrderDiscount().intValue())));
					hideViewById(discountCostTextId);
				} else {
					hideViewById(discountLayoutId);
				}
			}
			
			if (winTripLayoutId != 0) {
				if (orderView.isDiscountSet()) {
					String orderNote = orderView.getDiscountName();
					if (!FormatUtils.isEmpty(orderNote)) {
							String descriptionText;
							// A positive discount id shows the orders-left text, and the note is not
							// parsed.
							if (orderView.getDiscountId() > 0) {
								descriptionText = String.format(getString(R.string.win_trip__left_orders), orderView.getDiscountId());
							} else {
								// The three replacements keep the first run of digits. For
								// example, "win 15% off" becomes "15% off", then "15%", then "15".
								// A note with no digits becomes empty.
								orderNote = orderNote.replaceFirst("[^0-9]*", "");
								orderNote = orderNote.replaceFirst(" .*", "");
								orderNote = orderNote.replaceFirst("%.*", "");
								// TariffKind.KIND_SECOND uses the win_total text; any other kind
								// uses the percent text.
								descriptionText = (orderView.getDiscountType() == TariffKind.KIND_SECOND) ?
								String.format(getString(R.string.win_trip__win_total), orderNote) : 
								String.format(getString(R.string.win_trip__win_percent), orderNote);
							}
							setTextById(winTripDescriptionTextId, descriptionText);
					} else {
						final String shortTitle = getString(R.string.orientation);
						// With no note, the short caption is chosen when the orientation string
						// resource equals "land", ignoring case.
						if (shortTitle.equalsIgnoreCase("land")) {
							setTextById(winTripDescriptionTextId, getString(R.string.small_screen__win_trip_short));
						} else {
							setTextById(winTripDescriptionTextId, getString(R.string.small_screen__win_trip));
						}
					}
				} else {
					hideViewById(winTripLayoutId);
				}
			}			
			
			// The number of decimals comes from the breakdown's ratio. Unlike the sections, this
			// line has no id check: a null totalView throws, and the exception is caught below.
			totalView.setText(String.format(getString(R.string.small_screen__from_you_total_cost), 
					FormatUtils.formatNumber(orderView.getCustomFare(), NumberUtils.getDecimals(orderView.getRatio()))));
			
			if (taxometerLayoutId != 0) {
				if (orderView.isTaxometerSet()) {
					// Holds the time in minutes truncated to a whole number.
					long timeMinutes = orderView.getTimeMinutes().longValue();
												
					// The plus separator is hidden unless both figures truncate to non-zero.
					if ((orderView.getDistanceKm().longValue() != 0) && (timeMinutes != 0)) {
						setTextById(taxometerRouteInfoTextId, " + ");
					} else {
						hideViewById(taxometerRouteInfoPlusTextId);
					} 
					
					if (!NumberUtils.isZero(orderView.getDistanceKm()) || !NumberUtils.isZero(orderView.getTimeMinutes())) {
						// The route caption is shown when either figure is non-zero.
						setTextById(taxometerRouteInfoTextId, ResourceStore.getString(getActivity(), (short) 77) + " ");
					} else {
						hideViewById(taxometerRouteInfoTextId);
					}
					
					if (!NumberUtils.isZero(orderView.getDistanceKm())) {
						// The distance is truncated with longValue, so 2.9 shows as "2". The unit
						// text comes from ResourceStore entry 68.
						setTextById(taxometerDistanceTextId, "" + orderView.getDistanceKm().longValue());
						setTextById(taxometerDistanceKmTextId, ResourceStore.getString(getActivity(), (short) 68));
					} else {							
						hideViewById(taxometerDistanceTextId);
						hideViewById(taxometerDistanceKmTextId);
					};
					
					if (!NumberUtils.isZero(orderView.getTimeMinutes())) {
						// Truncated the same way; the unit comes from entry 80.
						setTextById(taxometerTimeTextId, "" + orderView.getTimeMinutes().longValue());
						setTextById(taxometerTimeMinTextId, ResourceStore.getString(getActivity(), (short) 80));
					} else {							
						hideViewById(taxometerTimeTextId);
						hideViewById(taxometerTimeMinTextId);
					};

					if (!NumberUtils.isZero(orderView.getIdleMinutes())) {								
						// The idle line uses entry 150 followed by ": " as its caption and shares
						// unit entry 80 with the trip time.
						setTextById(taxometerIdleCaptionTextId, ResourceStore.getString(getActivity(), (short) 150) + ": ");
						setTextById(taxometerIdleTextId, "" + orderView.getIdleMinutes().longValue());
						setTextById(taxometerIdleMinTextId, ResourceStore.getString(getActivity(), (short) 80));
					} else {
						hideViewById(taxometerIdleCaptionTextId);
						hideViewById(taxometerIdleTextId);
						hideViewById(taxometerIdleMinTextId);
					}
				} else {
					// Without taxometer data, the whole block is hidden.
					hideViewById(taxometerLayoutId);
				}
			}
			// Marks the root for relayout on the next layout pass, after the texts and
			// visibilities have changed.
			rootView.forceLayout();
		} catch (Exception e) {
			// Any exception, such as a null orderView or a failed cast, is logged with this
			// message and swallowed.
			ErrorLog.log("Ошибка при показе итоговой стоимости заказа", e);
		}
	}    
	
}
