/*
 * Lets the user pick or type a text message and send it. onCreateView builds a list of the data
 * source's items through CustomizingListAdapter. Tapping a row inserts its title into messageInput
 * via MessagePickListener, and the send command hands the input text to ServiceBus. handleCommand
 * keeps the list in step with bus messages that carry this data source's id, and onDestroyView
 * stops and drops the adapter.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.LogEntry;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.PriorityOrderItem;
import ru.calbeto.taxi.driver.ui.adapter.CustomizingListAdapter;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class StandardMessagesFragment extends CommandFragment {
    CustomizingListAdapter messageAdapter;

    /**
     * Set in onCreateView. It is read by MessagePickListener when inserting a title and by the
     * send command.
     */
    EditText messageInput;

    public StandardMessagesFragment(PriorityOrderItem dataSource, MessageListener   messageListener, ResultCallback resultCallback, OrderListener orderListener) {
        super(dataSource, messageListener, resultCallback, orderListener);
        // Registers the data source, result callback and order listener with the base class. The
        // message listener goes only to the super constructor.
        setDependencies(dataSource, resultCallback, orderListener);
    }

    @Override
    protected void onListChanged() {
        // Resets the adapter first, then lets the base class react to the change.
        messageAdapter.reset();
        super.onListChanged();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Logger.logDebug("FragmentStandartMessages: onCreateView()");
        // Without a data source no view is created, so the fragment shows nothing.
        if (dataSource == null) {
            return null;
        }
        View inflate = layoutInflater.inflate(R.layout.standart_messages, null);
        ListView listView = (ListView) inflate.findViewById(R.id.id_sm_list);
        messageInput = (EditText) inflate.findViewById(R.id.id_sm_message);
        // rows is the inherited list field. The adapter is built over this same list taken from
        // the data source.
        this.rows = dataSource.getItemsList();
        // The adapter receives two row layouts with their field ids, plus the data source's id and
        // kind.
        messageAdapter = new CustomizingListAdapter(getActivity(), this, null, this, R.layout.list_item_order, R.id.text_img, R.id.text_field, R.id.text_tag, R.layout.list_item_check, R.id.lich_text_field, R.id.lich_check_field, this.rows, this.dataSource.getId(), this.dataSource.getKind());
        listView.setAdapter(this.messageAdapter);
        listView.setOnItemClickListener(new MessagePickListener(this));
        // Buttons are bound last, once the list and input exist.
        bindViews(inflate);
        return inflate;
    }

    @Override
    protected void bindViews(View rootView) {
        this.buttonBar = (LinearLayout) rootView.findViewById(R.id.id_sm_bottom_buttons);
        super.bindViews(rootView);
    }

    @Override
    public boolean handleCommand(Message2 message) {
        // Each case acts only when the payload refers to this fragment's data source. Otherwise it
        // breaks out and the base class handles the message.
        switch (message.code) {
            case 17:
                // The message list was replaced
                if (this.dataSource != null && this.dataSource.getId() == ((Long) message.payload).longValue()) {
                    if (this.messageAdapter != null) {
                        // The adapter gets the data source's current list, since the old one was
                        // replaced.
                        this.messageAdapter.setItems(this.dataSource.getItemsList());
                    }
                    this.dataSource.onChanged();
                    refreshAll();
                    return true;
                }
                break;
            case 28:
                // Same id check as code 17, but the existing list is kept and only redrawn.
                if (this.dataSource != null && this.dataSource.getId() == ((Long) message.payload).longValue()) {
                    if (this.messageAdapter != null) {
                        this.messageAdapter.notifyDataSetChanged();
                    }
                    refreshAll();
                    return true;
                }
                break;
            case 30:
                // A single message was added
                LogEntry logEntry = (LogEntry) message.payload;
                // The entry's timestamp field is compared against the data source id.
                if (this.dataSource != null && this.dataSource.getId() == logEntry.timestamp) {
                    if (this.messageAdapter != null) {
                        // The list size is read before add runs, so with 4 items the new row is
                        // labelled "5".
                        this.messageAdapter.add(new ListItem("" + (this.dataSource.getItemsList().size() + 1), logEntry.text));
                    }
                    // onChanged runs even without an adapter, so the data source is updated while
                    // no view is shown.
                    this.dataSource.onChanged();
                    if (this.messageAdapter != null) {
                        this.messageAdapter.notifyDataSetChanged();
                    }
                    refreshAll();
                    return true;
                }
                break;
        }
        // Unmatched codes, and matched codes for another data source, go to the base class.
        return super.handleCommand(message);
    }

    @Override
    protected ImgButton findFirstButton(View rootView) {
        return (ImgButton) rootView.findViewById(R.id.id_sm_btn_cancel);
    }

    @Override
    protected ImgButton findSecondButton(View rootView) {
        return (ImgButton) rootView.findViewById(R.id.id_sm_btn_send);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        Logger.logDebug("FragmentStandartMessages: onCreate()");
        super.onActivityCreated(bundle);
    }

    @Override
    protected boolean showConfirmDialog(int commandId, int viewId) {
        // Command 37 sends the entered text
        if (commandId == 37) {
            String msg = this.messageInput.getText().toString();
            if (!FormatUtils.isEmpty(msg)) {
                // After sending, the method returns false without consulting the base class.
                ServiceBus.getInstance().sendTextMessage(msg);
                return false;
            }
            // Empty input is not sent. An error goes to the messenger and the method returns true.
            this.messenger.onError("Текст сообщения отсутствует");
            return true;
        }
        return super.showConfirmDialog(commandId, viewId);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("FragmentStandartMessages: onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // messageAdapter stays null from here until onCreateView runs again; cases 17, 28 and
        // 30 check for this.
        if (this.messageAdapter != null) {
            // The adapter is stopped before the reference is dropped, and the base class then
            // tears down the view.
            this.messageAdapter.stop();
            this.messageAdapter = null;
        }
        super.onDestroyView();
    }
}
