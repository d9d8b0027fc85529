/*
 * Couples a Route with the numeric sortKey that PointComparator orders by.
 */
package ru.calbeto.taxi.driver.app.fare;

import ru.calbeto.taxi.driver.app.order.Route;

class RoutePoint
{
  public Route route;
  public double sortKey;
  final TaxometerController controller;

  RoutePoint(TaxometerController controller)
  {
    this.controller = controller;
  }
}
