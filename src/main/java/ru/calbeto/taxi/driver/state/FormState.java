/*
 * State holding one given view, cast to OrderItem and enabled on construction; buildView returns
 * it, and close only defers to the base close that stops stacked views.
 */
package ru.calbeto.taxi.driver.state;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.OrderItem;

public class FormState extends AppState {
	
	OrderItem view;
	
	public FormState(MessageListener owner, BaseItem item, int type) {
		super(owner);
		view = (OrderItem)item;
		this.type = Integer.valueOf(type).byteValue();
		view.enabled = true;
	}

	@Override
	public BaseItem buildView() {		
		return view;
	}

	@Override
	public void close(AppState state) {
		super.close(state);
	}
}
