/*
 * Callbacks through which TableStorage requests table reloads and reports loaded tables or rows.
 */
package ru.calbeto.taxi.driver.cache;

public interface TableListener {

    public void requestTableReload(int idTable);
    public void onRowLoaded(Record rowData);
    public void onTableLoaded(RecordTable tableData);
}
