/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.melberex.finance.common.callback;

public interface Tagged {
}
