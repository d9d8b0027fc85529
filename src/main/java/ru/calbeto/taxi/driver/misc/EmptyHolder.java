/*
 * A final class with no members, so it carries no data or behavior.
 */
package ru.calbeto.taxi.driver.misc;

public final class EmptyHolder
{
}
