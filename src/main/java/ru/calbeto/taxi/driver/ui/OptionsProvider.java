/*
 * Looks up a table row by id, row name and hash, and updates a table's range.
 */
package ru.calbeto.taxi.driver.ui;

import ru.calbeto.taxi.driver.cache.Record;

public interface OptionsProvider
{
    Record getOption(int tableId, String rowName, int hash);

    void updateRange(int tableId, int hash);
}
