/*
 * Shows an order's pricing breakdown: a list of the ReceiptBuilder's lines rendered through
 * PricingAdapter, plus two command buttons handled by CommandFragment. The constructor records the
 * receipt and the layout ids. onCreateView inflates the layout, and bindViews fills the list
 * before the base class wires the buttons. updateContent looks up the list inside rootView, so it
 * only works after onCreateView has set that field.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.ReceiptBuilder;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.ResultProvider;

public class PricingFragment extends CommandFragment {
    int itemLayoutId;
    int listId;
    ResultProvider model;
    View rootView;
    ReceiptBuilder receipt;
    int textFieldId;

    public PricingFragment(ReceiptBuilder receiptBuilder, MessageListener   messageListener, ResultCallback resultCallback, OrderListener orderListener) {
        super(receiptBuilder, messageListener, resultCallback, orderListener);
        listId = R.id.id_op_list;
        itemLayoutId = R.layout.list_item_pricing;
        textFieldId = R.id.text_field_pricing;
        // The model is passed as null here, so it stays null unless setDependencies is called
        // again with one.
        setDependencies(receiptBuilder, null, resultCallback, orderListener);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Logger.logDebug("FragmentOrderPricing: onCreateView()");
        // With attachToRoot false, the container adds the returned view itself.
        rootView = layoutInflater.inflate(R.layout.order_pricing, viewGroup, false);
        bindViews(rootView);
        return this.rootView;
    }

    @Override
    protected void bindViews(View view) {
        this.buttonBar = (LinearLayout) view.findViewById(R.id.id_op_bottom_buttons);
        // Fills the list before the base class binds the buttons. rootView must already be
        // assigned, which onCreateView does before calling this.
        this.updateContent();
        super.bindViews(view);
    }

    public void setDependencies(ItemListView itemListView, ResultProvider model, ResultCallback resultCallback, OrderListener orderListener) {
        super.setDependencies(itemListView, resultCallback, orderListener);
        // The list view must be a ReceiptBuilder, or this cast throws ClassCastException.
        receipt = (ReceiptBuilder) itemListView;
        this.model = model;
    }

    @Override
    protected ImgButton findFirstButton(View view) {
        return (ImgButton) view.findViewById(R.id.op_b_first_command);
    }

    @Override
    protected ImgButton findSecondButton(View view) {
        return (ImgButton) view.findViewById(R.id.op_b_second_command);
    }

    // Fills the pricing list with the receipt lines
    void updateContent() {
        try {
            if (AppConfig.isLogEnabled()) {
                Logger.logInfo("Ценообразование по заказу: обновляем содержимое окна");
            }
            // A listId of 0 means there is no list to fill. A layout without that ListView is
            // skipped as well.
            if (listId != 0) {
                ListView listView = (ListView) rootView.findViewById(listId);
                if (listView != null) {
                    // A fresh adapter replaces the old one on each update, showing the receipt's
                    // current lines.
                    listView.setAdapter(new PricingAdapter(this, getActivity(), itemLayoutId, textFieldId, this.receipt.getLines()));
                }
            }
        } catch (Exception e) {
            // Failures are logged instead of thrown, leaving the previously shown list in place.
            // This includes a null rootView or receipt.
            ErrorLog.log("Ошибка при показе ценообразования", e);
        }
    }
}
