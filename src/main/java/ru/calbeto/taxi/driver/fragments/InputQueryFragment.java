/*
 * Shows a form section as an editable list. When entry 50 is selected, it checks the required
 * fields and sends the filled fields to the server. The section is the item list passed to
 * setDependencies, and its field Vector goes to InputItemAdapter, so edits made in the rows change
 * the fields in place before they are sent. onCreateView stores the root view first, and bindViews
 * then builds the list and lets the base class bind its buttons.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;

public class InputQueryFragment extends CommandFragment {

    /**
     * The section is the same object as the item list, cast in setDependencies.
     */
    ru.calbeto.taxi.driver.ui.FormSection section;
    ru.calbeto.taxi.driver.util.ResultProvider userSettings;
    InputItemAdapter adapter;
    View rootView;
    int listId = ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.id_iq_list;


    public InputQueryFragment(ru.calbeto.taxi.driver.ui.ItemListView itemList, ru.calbeto.event.MessageListener messenger, ru.calbeto.taxi.driver.app.ResultCallback resultCallback, ru.calbeto.taxi.driver.ui.OrderListener orderListener) {
        super(itemList, messenger, resultCallback, orderListener);
        // userSettings is passed as null. setDependencies also casts itemList to FormSection, so
        // any other list type fails with a ClassCastException.
        setDependencies(itemList, null, resultCallback, orderListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ru.calbeto.taxi.driver.util.Logger.logDebug("FragmentInputQuery: onCreateView()");
        this.rootView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.input_query, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    protected void bindViews(View layout) {
        buttonBar = (LinearLayout) layout.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.id_iq_bottom_buttons);
        // buttonBar is assigned before updateContent and the base binding. rootView must already
        // be set, since updateContent looks the list up in it.
        updateContent();
        super.bindViews(layout);
    }

    @Override
    public void onItemSelected(ru.calbeto.taxi.driver.ui.ListEntry item) {
        if (item.id == 50 && buttonBar != null) buttonBar.setSelected(true);
        // Entry 50 submits the form: required fields (name ending with '*') must be filled
        if (item.id == 50) {
            // Only entry 50 reaches this line, so the section is always locked here, before the
            // fields are checked.
            section.setLocked(item.id == 50);
            if (section.isServerForm()) {
                Vector params = new Vector();
                Enumeration enumeration = section.getFields().elements();
                while (enumeration.hasMoreElements()) {
                    ru.calbeto.taxi.driver.ui.SettingField field = (ru.calbeto.taxi.driver.ui.SettingField) enumeration.nextElement();

                    // Group headers (6) and delimiters (5) hold no value and are skipped.
                    if (field.getDataType() != 6 && field.getDataType() != 5) {
                        // For example, a field named "Phone*" with an empty display value stops
                        // the submission with a warning that names the field. Returning here also
                        // skips super.onItemSelected.
                        if (field.getName().endsWith("*") && ru.calbeto.taxi.driver.util.FormatUtils.isEmpty(field.getDisplayValue(getActivity()))) {
                            messenger.onWarning2(ru.calbeto.taxi.driver.cache.ResourceStore.getString(getActivity(), (short) 313) + ": " + field.getName());
                            return;
                        }

                        // A field adds two elements in order: its encoded value, then
                        // encodeFieldInt of 100 and its id. A field whose toBytes returns null
                        // adds nothing.
                        byte[] buf = field.toBytes();
                        if (buf != null) {
                            params.addElement(buf);

                            params.addElement(PacketCodec.encodeFieldInt(100, field.getId()));
                        }
                    }
                }

                // The last argument to send always equals selectable.
                if (section.selectable) {
                    ru.calbeto.taxi.driver.service.ServiceBus.getInstance().send(section.formId, params, true);
                } else {
                    ru.calbeto.taxi.driver.service.ServiceBus.getInstance().send(section.formId, params, false);
                }
            }
        }
        // Every selection, including entry 50 once its fields have passed, also goes to the base
        // handler.
        super.onItemSelected(item);
    }

    public void setDependencies(ru.calbeto.taxi.driver.ui.ItemListView itemList, ru.calbeto.taxi.driver.util.ResultProvider userSettings, ru.calbeto.taxi.driver.app.ResultCallback resultCallback, ru.calbeto.taxi.driver.ui.OrderListener orderListener) {
        super.setDependencies(itemList, resultCallback, orderListener);
        section = (ru.calbeto.taxi.driver.ui.FormSection) itemList;
        this.userSettings = userSettings;
    }

    @Override
    protected ImgButton findFirstButton(View layout) {
        return (ImgButton) layout.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.iq_b_first_command);
    }

    @Override
    protected ImgButton findSecondButton(View layout) {
        return (ImgButton) layout.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.iq_b_second_command);
    }

    void updateContent() {
        try {


            if (ru.calbeto.taxi.driver.AppConfig.isDebug())
                ru.calbeto.taxi.driver.util.Logger.logInfo("Ценообразование по заказу: обновляем содержимое окна");

            // listId holds a fixed resource id, so these checks only skip the setup when the
            // layout has no such list.
            if (listId != 0) {

                ListView l = (ListView) rootView.findViewById(listId);
                if (l != null) {
                    // Each call builds a new adapter over the section's live field Vector and sets
                    // a new tap handler for choice rows.
                    adapter = new InputItemAdapter(this, getActivity(), section.getFields());
                    l.setAdapter(adapter);
                    l.setOnItemClickListener(new CommandItemClickListener(this));
                }
            }

        } catch (Exception e) {
            // Any failure while the list is set up is logged, not thrown out of bindViews.
            ru.calbeto.taxi.driver.util.ErrorLog.log("Ошибка при показе ценообразования", e);
        }
    }
}
