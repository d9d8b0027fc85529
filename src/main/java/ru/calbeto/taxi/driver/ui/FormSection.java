/*
 * Groups SettingField values into a form section, list item type 4, titled by its own label.
 * isAvailable and getDescription run the same scan over the fields in order, so whenever the
 * section is unavailable its description names the first field that caused it; otherwise the
 * description comes from the superclass. Two lock notions exist side by side: a boolean set
 * through setLocked and read by isLocked(), and the per-code isLocked(int).
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.app.CodeFilter;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class FormSection extends ItemListView
{

    protected FormSection(int id, String name, Hashtable labels, Vector includedIds, Integer defaultId, Vector extraIds)
    {
        // defaultId is unboxed here, so a null defaultId throws. lockedCode is the only code isLocked(int)
        // reports.
        super(id, (byte) 0, 0, name, null, "", labels, includedIds, defaultId.intValue(), extraIds, false);
        lockedCode = 50;
        locked = false;
        type = 4;
    }

    public FormSection(Context context, int formId, String sectionTitle, boolean selectable, Vector fields, boolean serverForm)
    {
        // The included ids are commands 7 and 50 filtered by CodeFilter. ResourceMap pre-fills the
        // label for code 50.
        this(-1, sectionTitle, new ResourceMap(context), CodeFilter.filterIds(new int[]
                {
                    7, 50
                }), Integer.valueOf(0), null);
        // getTitle returns this field; the same text is also passed to the superclass as the
        // item's name.
        label = sectionTitle;
        this.selectable = selectable;
        this.fields = fields;
        this.serverForm = serverForm;
        this.formId = formId;
    }

    public FormSection(Context context, String name, boolean selectable, Vector fields, boolean serverForm)
    {
        // Form id 0 is the default.
        this(context, 0, name, selectable, fields, serverForm);
    }
    
    String label;
    public boolean required;
    public boolean selectable;
    /**
     * Must be non-null and hold only SettingField objects, because resolveField, isAvailable and
     * getDescription cast each element and iterate it directly.
     */
    Vector fields;
    public int formId;
    final int lockedCode;
    boolean serverForm;

    public Vector getFields()
    {
        return fields;
    }

    public boolean isServerForm()
    {
        return serverForm;
    }
    boolean locked;

    public final boolean isLocked()
    {
        return locked;
    }

    /**
     * index must lie within fields, or elementAt throws ArrayIndexOutOfBoundsException.
     */
    public Object resolveField(Context context, int index)
    {
        SettingField field = (SettingField) fields.elementAt(index);
        return field.getDisplayValue(context);
    }

    // a field whose name ends with "*" must have a value
    @Override
    public boolean isAvailable(Context context)
    {
        Enumeration elements = fields.elements();
        while (elements.hasMoreElements())
        {
            SettingField field = (SettingField) elements.nextElement();
            // Fields with an empty name are skipped. A field named "Phone*" whose display value is
            // empty makes the section unavailable, while "Phone" without the asterisk never does.
            if (!FormatUtils.isEmpty(field.getName()) && field.getName().endsWith("*") && FormatUtils.isEmpty(field.getDisplayValue(context)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getDescription(Context context)
    {
        Enumeration elements = fields.elements();
        while (elements.hasMoreElements())
        {
            SettingField field = (SettingField) elements.nextElement();
            if (!FormatUtils.isEmpty(field.getName()) && field.getName().endsWith("*") && FormatUtils.isEmpty(field.getDisplayValue(context)))
            {
                // Example: an empty "Phone*" field gives resource 313 followed by ": Phone*", with
                // the asterisk kept in the text.
                return ResourceStore.getString(context, (short) 313) + ": " + field.getName();
            }
        }
        return super.getDescription(context);
    }

    public final void setLocked(boolean value)
    {
        locked = value;
    }

    @Override
    public boolean isLocked(int code)
    {
        // This does not depend on the locked flag. Only code lockedCode (50) counts as locked here.
        return code == lockedCode;
    }

    @Override
    public String getTitle()
    {
        return label;
    }
}
