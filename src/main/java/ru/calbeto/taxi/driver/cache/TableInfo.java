/*
 * Holds one table_items row in memory: the table id, its name and the hash checked against
 * requested hashes.
 */
package ru.calbeto.taxi.driver.cache;

class TableInfo {
    public int id, tableHash;
    final TableStorage storage;
    public String name;

    public TableInfo(TableStorage store, int id, String name, int tableHash) {
        this.storage = store;
        this.id = id;
        this.name = name;
        this.tableHash = tableHash;
    }
}
