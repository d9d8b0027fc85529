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

/**
 * Order screen state with type 6. All order data lives in the TaxometerManager singleton, not in
 * this object.
 */
public class OrderState extends AppState {
	
	Context context;
	byte sourceType;
	
	/**
	 * Copies every order field into the shared TaxometerManager, so creating a second OrderState
	 * overwrites the first one's data.
	 */
	public OrderState(MessageListener owner, Context context, OrderData orderData){
		super(owner);
		type = 6;
		this.context = context;
		TaxometerManager.getInstance().setOrderId(orderData.order.getOrderId());
		TaxometerManager.getInstance().setOrderInfo(orderData.order.getOrderText());		
		TaxometerManager.getInstance().setClientName(orderData.order.getClientName());
		
		TaxometerManager.getInstance().setServices(orderData.order.getServices());
		TaxometerManager.getInstance().setTaxometerTariff(orderData.order.getTariff());
		// The surcharge is set only when the order carries a rule.
		if (orderData.order.hasRule()){
			TaxometerManager.getInstance().setSurcharge(
					new TariffRule(-1, 
							orderData.order.getRuleName(), 
							(byte) 3, 
							orderData.order.getRuleValue(), 
							orderData.order.getRuleUnits(), 
							true));
		}
		
		TaxometerManager.getInstance().setRoundingMode(orderData.order.getRoundingMode());		
		if (TaxometerManager.getInstance().getOrderServices() != null)
			TaxometerManager.getInstance().getOrderServices().removeAllElements();
		Vector addServices = orderData.order.getExtraServices();
		if (addServices != null)
			for (int i = 0; i < addServices.size(); i++){
				TaxometerManager.getInstance().addOrderService((TariffItem)addServices.elementAt(i));
			}
		
		TaxometerManager.getInstance().setRoundingStep(orderData.order.getRoundingStep());
		TaxometerManager.getInstance().setFixedPrice(orderData.order.getPlannedPrice());
		TaxometerManager.getInstance().setMinManualPrice(orderData.order.getMinimumPrice());
		TaxometerManager.getInstance().setPaidWaitMinutes(orderData.order.getWaitMinutes());
		TaxometerManager.getInstance().setFreeWait(orderData.order.getFreeWait());
		TaxometerManager.getInstance().setRoundingLevel(orderData.order.getRoundingLevel());
	
		TaxometerManager.getInstance().setShortRoute(orderData.order.isShortRoute());
		TaxometerManager.getInstance().buildPaymentDialog(orderData.order.getPaymentFlag());
		TaxometerManager.getInstance().setHasPayment(orderData.order.hasPayment());
		
		// A discount is applied only to blocked orders. The percent flag is true exactly when the
		// scope is 0.
		if (orderData.order.isBlocked()) {
			TaxometerManager.getInstance().setDiscount(orderData.order.getDiscountId(), //discountId
					orderData.order.getDiscountType(), //discountType
					orderData.order.getDiscountAmount(), //discountAmount
					orderData.order.getDiscountScope() == 0, //discountPercent
					orderData.order.getDiscountScope()); // discountScope				
		}
		
		TaxometerManager.getInstance().dispatcherPhone = orderData.dispatcherPhone;
		
		TaxometerManager.getInstance().setNotes(orderData.order.noteA, orderData.order.noteB, orderData.order.noteC);
		
		if (orderData.order.hasOrderTime)
			TaxometerManager.getInstance().setCountFromOrderTime(orderData.order.orderTimeFlag);
		
		// Bonus type 0 subtracts a fixed amount, and any other type subtracts a percentage. With
		// base 500: type 0, value 50 gives 450; type 1, value 10 gives 500 - 50 = 450.
		if (orderData.order.hasBonus){
			TaxometerManager.getInstance().setRebate(orderData.order.bonusType, orderData.order.bonusValue, orderData.order.bonusName);
			TaxometerManager.getInstance().setPrices(orderData.order.getBaseCost(), 
					orderData.order.getBaseCost() - (orderData.order.bonusType == 0 ? orderData.order.bonusValue : 
						orderData.order.getBaseCost()*orderData.order.bonusValue/100.0));
		}
		else
			TaxometerManager.getInstance().setPrices(orderData.order.getBaseCost(), orderData.order.getBaseCost());
		
		TaxometerManager.getInstance().setDeliveryCoords(orderData.deliveryFlag, orderData.deliveryLat, orderData.deliveryLon);
		TaxometerManager.getInstance().setPickupCoords(orderData.pickupFlag, orderData.pickupLat, orderData.pickupLon);
		
		TaxometerManager.getInstance().setNotes(orderData.order.tagA, orderData.order.tagB, orderData.order.tagC);	
		TaxometerManager.getInstance().setUseFixedPrice(orderData.order.useFixedPrice);	
		sourceType = orderData.order.getSourceType();
	}

	@Override
	public BaseItem buildView() {
		// Reuses the manager's current screen and asks the manager to create one only when none
		// exists.
		BaseItem view = TaxometerManager.getInstance().getCurrentScreen();
		return view == null ? TaxometerManager.getInstance().handleOrderState(context, this) : view;
	}
	
	@Override
	public void close(AppState state) {
		// Moving to another OrderState keeps the manager's data and screen. Any other transition
		// stops the screen, resets the manager and broadcasts "closed".
		if (!(state instanceof OrderState)) {
			buildView().stop();
			TaxometerManager.getInstance().reset();
			super.close(state);
			ServiceBus.getInstance().send("ru.maxima.taxi.driver", "onorder", "closed");
		}
	}
	
	@Override
	public boolean isAllowed(Vector allowedStates) {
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
