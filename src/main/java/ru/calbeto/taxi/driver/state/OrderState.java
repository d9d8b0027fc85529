/*
 * Order-in-progress state of type 6 backed by the TaxometerManager singleton. The constructor
 * copies the order's identity, tariff, services, prices, discounts, notes and coordinates into the
 * manager. buildView returns the manager's current screen, or asks the manager to build one for
 * this state. Closing toward any non-order state stops the view, resets the manager, stops stacked
 * views and announces the close on ServiceBus. isAllowed checks the manager's state, not this
 * state's type.
 */
package ru.calbeto.taxi.driver.state;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.app.order.OrderData;
import ru.calbeto.taxi.driver.app.order.TariffItem;
import ru.calbeto.taxi.driver.app.order.TariffRule;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.BaseItem;

public class OrderState extends AppState {
	
	Context context;
	byte sourceType;
	
	/**
	 * Everything later read by buildView and close lives in the shared manager, so it is loaded
	 * here in one pass from orderData; orderData and its order must be non-null.
	 */
	public OrderState(MessageListener owner, Context context, OrderData orderData){
		super(owner);
		type = 6;
		this.context = context;
		TaxometerManager.getInstance().setOrderId(orderData.order.getOrderId());
		TaxometerManager.getInstance().setOrderTime(orderData.order.getCreatedAt());
		TaxometerManager.getInstance().setOrderInfo(orderData.order.getComment());		
		TaxometerManager.getInstance().setClientName(orderData.order.nameText);
		
		TaxometerManager.getInstance().setTaxometerTariff(orderData.order.getExtension());
		// The order discount is set only when the order carries a rule.
		if (orderData.order.isSummaryPresent()){
			TaxometerManager.getInstance().setOrderDiscount(
					new TariffRule(-1, 
							orderData.order.getSummaryText(), 
							(byte) 3, 
							orderData.order.getSummaryType(), 
							orderData.order.getSummaryValue(), 
							true));
		}
		
		// Services from an earlier order are cleared before this order's segments are added; a
		// null segments vector adds none, and each segment must be a TariffItem or the cast fails.
		if (TaxometerManager.getInstance().getOrderServices() != null)
			TaxometerManager.getInstance().getOrderServices().removeAllElements();
		Vector addServices = orderData.order.getSegments();
		if (addServices != null)
			for (int i = 0; i < addServices.size(); i++){
				TaxometerManager.getInstance().addOrderService((TariffItem)addServices.elementAt(i));
			}
		
		TaxometerManager.getInstance().setFixedPrice(orderData.order.getFixedPrice());
		TaxometerManager.getInstance().setMinManualPrice(orderData.order.getMinManualPrice());
		TaxometerManager.getInstance().setPaidWaitMinutes(orderData.order.waitMinutes);
	
		TaxometerManager.getInstance().setPaymentRequest(orderData.order.hasPayment, orderData.order.paymentType, orderData.order.paymentText);
		
		// A discount is set only when the order carries one. It counts as applied exactly when its
		// id is 0, as in TaxometerManager.onOrderUpdate.
		if (orderData.order.hasDiscount()) {
			TaxometerManager.getInstance().setDiscount(orderData.order.getDiscountName(), //discountName
					orderData.order.getDiscountType(), //discountType
					orderData.order.getDiscountValue(), //discountValue
					orderData.order.getDiscountId() == 0, //discountApplied
					orderData.order.getDiscountId()); // discountId				
		}
		
		TaxometerManager.getInstance().dispatcherPhone = orderData.dispatcherPhone;
		
		TaxometerManager.getInstance().setNotes(orderData.order.onWayNote, orderData.order.rideNote, orderData.order.waitNote);
		
		// Without the flag the manager's count-from-order-time value is not touched here.
		if (orderData.order.hasOrderTimeFlag)
			TaxometerManager.getInstance().setCountFromOrderTime(orderData.order.countFromOrderTime);
		
		// The second price is the price after the rebate: rebateType 0 subtracts rebateValue as an
		// amount, any other type subtracts that percent. For example, price 500 with value 10
		// gives 490 for type 0 and 500 - 50 = 450 otherwise. Without a rebate both prices are
		// equal.
		if (orderData.order.hasRebate){
			TaxometerManager.getInstance().setRebate(orderData.order.rebateType, orderData.order.rebateValue, orderData.order.rebateName);
			TaxometerManager.getInstance().setPrices(orderData.order.getPrice(), 
					orderData.order.getPrice() - (orderData.order.rebateType == 0 ? orderData.order.rebateValue : 
						orderData.order.getPrice()*orderData.order.rebateValue/100.0));
		}
		else
			TaxometerManager.getInstance().setPrices(orderData.order.getPrice(), orderData.order.getPrice());
		
		TaxometerManager.getInstance().setDeliveryCoords(orderData.deliveryFlag, orderData.deliveryLat, orderData.deliveryLon);
		TaxometerManager.getInstance().setPickupCoords(orderData.pickupFlag, orderData.pickupLat, orderData.pickupLon);
		
		TaxometerManager.getInstance().setNotes(orderData.order.onWayNote, orderData.order.rideNote, orderData.order.waitNote);	
		TaxometerManager.getInstance().setUseFixedPrice(orderData.order.fixedPrice);	
		// Keeps the order status seen at construction, returned by getSourceType.
		sourceType = orderData.order.getStatus();
	}

	@Override
	public BaseItem buildView() {
		BaseItem view = TaxometerManager.getInstance().getCurrentScreen();
		// A missing current screen is built by the manager for this state.
		return view == null ? TaxometerManager.getInstance().handleOrderState(context, this) : view;
	}
	
	@Override
	public void close(AppState state) {
		// Moving from one order state to another keeps the manager's data and screen. Any other
		// next state, null included since instanceof is false for null, tears the order down.
		if (!(state instanceof OrderState)) {
			buildView().stop();
			TaxometerManager.getInstance().reset();
			super.close(state);
			// Tells listeners on the bus that the order ended, after the manager has been reset.
			ServiceBus.getInstance().send("ru.maxima.taxi.driver", "onorder", "closed");
		}
	}
	
	@Override
	public boolean isAllowed(Vector allowedStates) {
		// Unlike the base version, this matches the TaxometerManager's current state, not this
		// state's type. A null or empty list allows any state, and the list elements must be Byte
		// or the cast fails.
		boolean result = (allowedStates == null || allowedStates.size() == 0);
		if (!result){
			for (int i = 0; i < allowedStates.size(); i++){
				if (TaxometerManager.getInstance().getState() == ((Byte)allowedStates.elementAt(i)).byteValue()){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public final byte getSourceType() {
		return sourceType;
	}
	
}
