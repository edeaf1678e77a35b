/*
 * Lets context menus fetch the model object at an adapter position.
 */
package com.valvania.app.timesheethistory.logic;

public interface ItemProvider {
    Object getItem(int position);
}
