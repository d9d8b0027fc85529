/*
 * List entry with a key, a title and an enabled flag taken from state.
 */
package ru.calbeto.taxi.driver.ui;

public class ToggleItem extends ListItem
{

    public ToggleItem(String id, String name, boolean state)
    {
        super(id, name);
        enabled = false;
        enabled = state;
    }
    public boolean enabled;
}
