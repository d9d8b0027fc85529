/*
 * Feeds the form list with one row per setting in a Vector it shares with the fragment. The row
 * layout is picked from the setting's data type, and the row is then filled from that setting.
 * Edit, checkbox and seek bar rows carry listeners that find their setting through the view id,
 * which getView sets to the row position, and those listeners write changes straight into the same
 * Vector. A recycled row keeps its ItemViewHolder in its tag, and the listeners attached when it
 * was inflated stay with it at whatever position it shows next.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Vector;

class InputItemAdapter extends BaseAdapter {
    /**
     * The fragment is used for its activity when a setting's display value is formatted.
     */
    final InputQueryFragment fragment;


    private LayoutInflater inflater;
    Context context;
    /**
     * This is the section's field Vector itself, and TextChangeWatcher, BooleanToggleListener and
     * RangeSeekBarListener all index it by row position.
     */
    Vector items;

    public InputItemAdapter(InputQueryFragment fragment, Activity activity, Vector items) {
        this.fragment = fragment;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    // maps the setting's data type to one of the row layouts built in getView
    @Override
    public int getItemViewType(int pos) {
        ru.calbeto.taxi.driver.ui.SettingField setting = (ru.calbeto.taxi.driver.ui.SettingField) items.elementAt(pos);

        // For example, data type 3 gives view type 0, a text row, and data types 1 and 2 share
        // view type 1, a decimal row. Type 4 gives the checkbox type 3. Data type 5 and any type
        // not listed fall to view type 4, the delimiter.
        switch (setting.getDataType()) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 0;
            case 4:
                return 3;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            default:
                return 4;
        }
    }

    @Override
    public int getViewTypeCount() {
        // The count must cover every value getItemViewType returns, 0 through 7, because the list
        // hands back a convertView only for a row of the same type.
        return 8;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Focus is taken away from whatever view holds it, such as an edit field, before any row
        // is rebound.
        View crtFocus = ((Activity) context).getCurrentFocus();
        if (crtFocus != null) {
            crtFocus.clearFocus();
        }
        int type = getItemViewType(position);
        ItemViewHolder holder = null;
        View rowView = convertView;
        ru.calbeto.taxi.driver.ui.SettingField setting = (ru.calbeto.taxi.driver.ui.SettingField) items.elementAt(position);
        // A new view gets a holder with its widgets and listeners. A recycled view reuses the
        // holder from its tag, so its listeners are attached only once.
        if (convertView == null) {
            holder = new ItemViewHolder();
            switch (type) {
                case 0:
                case 1:
                case 2:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.input_item_string, null);
                    holder.caption = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ii_caption);
                    holder.valueEdit = (EditText) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ii_value);
                    // Type 2 accepts signed whole numbers, type 1 accepts signed decimals, and
                    // type 0 stays plain text.
                    if (type == 2) {
                        holder.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else if (type == 1) {
                        holder.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else if (type == 0) {
                        if (setting instanceof ru.calbeto.taxi.driver.ui.TextSetting) {
                            int maxLength = ((ru.calbeto.taxi.driver.ui.TextSetting) setting).maxLength;

                            // Only a TextSetting with maxLength above zero gets a limit. For
                            // example, 20 caps the input at 20 characters.
                            if (maxLength > 0) {
                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                                holder.valueEdit.setFilters(FilterArray);
                            }
                        }
                    }
                    // The watcher reads the field's id at each change, so it follows whichever
                    // position the view is bound to later.
                    holder.valueEdit.addTextChangedListener(new TextChangeWatcher(this, holder.valueEdit));
                    break;
                case 3:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.input_item_boolean, null);
                    holder.caption = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ii_caption);
                    holder.valueCheck = (CheckBox) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ii_value);
                    // The listener finds its setting from the checkbox id, which is set to the row
                    // position during binding.
                    holder.valueCheck.setOnClickListener(new BooleanToggleListener(this));
                    break;
                case 4:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.delimeter, null);
                    holder.delimiter = rowView;

                    break;
                case 5:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.group, null);
                    holder.groupTitle = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.id_gr_text);
                    break;
                case 6:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.input_item_number_range, null);
                    holder.caption = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ivnr_top_text);
                    holder.rangeLeft = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ivnr_left_text);
                    holder.rangeRight = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ivnr_right_text);
                    holder.rangeBar = (SeekBar) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.ivnr_seek_bar);
                    // The bar is passed in so the listener can read its id and tag, which are set
                    // during binding.
                    holder.rangeBar.setOnSeekBarChangeListener(new RangeSeekBarListener(this, holder.rangeBar));

                    break;
                case 7:
                    rowView = inflater.inflate(ru.calbeto.taxi.driver.maxima.org505.disp2.R.layout.input_item_selector, null);
                    ((LinearLayout) rowView).setOnTouchListener(new SelectorTouchListener(this));
                    holder.caption = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.iis_caption);
                    holder.selectorValue = (TextView) rowView.findViewById(ru.calbeto.taxi.driver.maxima.org505.disp2.R.id.iis_value);
                    break;
            }
            // The holder is stored on the row so a recycled convertView can be rebound without
            // looking up its widgets again.
            rowView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }


        // Binding branches on the data type, not the view type. Data type 5, the delimiter, has
        // nothing to fill.
        if (holder != null && setting.getDataType() != 5) {
            if (setting.getDataType() == 6) {
                holder.groupTitle.setText(setting.getName());
            } else if (setting.getDataType() == 7) {
                ru.calbeto.taxi.driver.ui.RangedIntSetting rangedInt = (ru.calbeto.taxi.driver.ui.RangedIntSetting) setting;
                holder.caption.setText(String.format("%s: %d", setting.getName(), setting.getValue()));
                holder.rangeLeft.setText("" + rangedInt.min);
                holder.rangeRight.setText("" + rangedInt.max);
                // The bar runs from 0 to max minus min, and the progress is the value minus min.
                // For example, min 10, max 50 and value 25 give a bar max of 40 and a progress of
                // 15.
                holder.rangeBar.setMax(rangedInt.max - rangedInt.min);
                holder.rangeBar.setProgress((Integer) rangedInt.getValue() - rangedInt.min);
                // The id and tag let RangeSeekBarListener find the setting and the caption it has
                // to update.
                holder.rangeBar.setId(position);
                holder.rangeBar.setTag(holder.caption);

            } else if (setting.getDataType() == 8) {
                ru.calbeto.taxi.driver.ui.MultiChoiceSetting multiChoice = (ru.calbeto.taxi.driver.ui.MultiChoiceSetting) setting;
                holder.caption.setText(multiChoice.getName());

                // The selector text is the setting's display value, formatted with a null context
                // here.
                holder.selectorValue.setText(multiChoice.getDisplayValue(null));

            } else {
                holder.caption.setText(setting.getName());
                holder.caption.setId(position);
                if (setting.getDataType() == 4) {
                    // BooleanToggleListener uses this id to find the setting, and setChecked shows
                    // its current value.
                    holder.valueCheck.setId(position);
                    holder.valueCheck.setChecked((Boolean) setting.getValue());
                } else {
                    // The id becomes the row position, which TextChangeWatcher uses to find the
                    // setting to update; it is set before the text, which the watcher writes back.
                    holder.valueEdit.setId(position);
                    holder.valueEdit.setText(setting.getDisplayValue(fragment.getActivity()));
                }
            }
        }
        return rowView;
    }


}
