/*
 * Orders RoutePoint objects by ascending sortKey through the raw Comparator interface; compare
 * casts both arguments, so other types throw ClassCastException.
 */
package ru.calbeto.taxi.driver.app.fare;

import java.util.Comparator;

class PointComparator
  implements Comparator
{
  final TaxometerController controller;

  PointComparator(TaxometerController controller)
  {
    this.controller = controller;
  }

  public int compareSortKey(RoutePoint a, RoutePoint b)
  {
    return a.sortKey < b.sortKey ? -1 : a.sortKey > b.sortKey ? 1 : 0;
  }

  @Override
  public int compare(Object a, Object b)
  {
    return compareSortKey((RoutePoint)a, (RoutePoint)b);
  }
}
