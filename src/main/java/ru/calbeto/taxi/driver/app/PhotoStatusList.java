/*
 * Two rows for the finish screen: a fixed waiting notice, then a progress row at position 1 whose
 * title showStatus replaces with each new status.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.ListItem;

class PhotoStatusList extends Vector<ListItem> {
    final PhotoInspectionProcessor owner;

    PhotoStatusList(PhotoInspectionProcessor owner) {
        super();
        this.owner = owner;
        this.add(new ListItem("-", "Спасибо. Фото готовы. Ожидайте разрешения выхода на линию."));
        this.add(new ListItem("1", "Подготовка фото к отправке..."));
    }
}
