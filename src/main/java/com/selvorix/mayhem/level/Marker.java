/*
 * Empty type with no members; DPad stores one in its sink field.
 */
package com.selvorix.mayhem.level;

public interface Marker
{
}
