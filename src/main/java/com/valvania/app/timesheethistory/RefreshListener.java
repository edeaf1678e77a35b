/*
 * Declares a single no-argument callback, onRefresh, for implementers to react to.
 */
package com.valvania.app.timesheethistory;

interface RefreshListener
{
    void onRefresh();
}
