/*
 * Lets AlarmService report a fired non-repeated ON alarm to a bound client.
 */
package com.lorvirio.asm.alarm;

import com.lorvirio.asm.database.RangeDatabase;

public interface AlarmListener {

    void onAlarmChanged(RangeDatabase db, int day, int requestCode);
}
