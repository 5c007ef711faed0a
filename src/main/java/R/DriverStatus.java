/*
 * Computes four volatile flags and a driver list from the installed drivers and the per-title
 * driver checks, for other code to read later. refreshDriverState must run before the flags mean
 * anything; until then they hold their defaults, with driverList empty.
 */
package R;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Driver state for the library, derived from the installed drivers and the supported titles.
 */
public abstract class DriverStatus {

    public static final boolean hasDrivers;
    public static volatile boolean ready;
    public static volatile Object driverList = CollectionsKt.emptyList();
    public static volatile boolean needsRescue;
    public static volatile boolean hasPending;

    static {
        // Fixed once at class load; when false, refreshDriverState returns at once and leaves
        // every field untouched.
        hasDrivers = GameTitle.supported;
    }

    /**
     * Recomputes the driver fields from what is installed. This only reads state; it installs nothing.
     */
    public static void refreshDriverState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!hasDrivers) {
            return;
        }
        List drivers = DriverRepository.loadDrivers(context);
        boolean activeDriver = false;
        if (!drivers.isEmpty()) {
            Iterator iterator = drivers.iterator();
            while (iterator.hasNext()) {
                if (((InstalledDriver) iterator.next()).state.active) {
                    activeDriver = true;
                    break;
                }
            }
        }
        // Becomes false as soon as any title lacks its driver.
        boolean driversPresent = true;
        if (hasDrivers) {
            ArrayList titles = GameTitle.gameTitles;
            Iterator iterator = titles.iterator();
            while (iterator.hasNext()) {
                GameTitle title = (GameTitle) iterator.next();
                boolean legacy = LegacyDrivers.legacyEnabled;
                if (!LegacyDrivers.hasDriver(context, title.path)) {
                    driversPresent = false;
                    break;
                }
            }
        } else if (LegacyDrivers.legacyEnabled && LegacyDrivers.storedDrivers(context, "").isEmpty()) {
            driversPresent = false;
        }
        driverList = !activeDriver && !hasDrivers ? CollectionsKt.emptyList() : DriverRepository.selectDrivers(drivers);
        // needsRescue: an active driver and every title covered, yet no driver selected. ready: an
        // active driver while some title still lacks one. hasPending: no active driver at all.
        needsRescue = activeDriver && driversPresent && ((List) driverList).isEmpty();
        hasPending = hasDrivers && !activeDriver;
        ready = activeDriver && !driversPresent;
    }
}
