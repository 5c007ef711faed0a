package R;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The title-update packages of every title, as DriverStatus weighs them for the UPDATE step. */
public final class DriverRepository {
    private DriverRepository() {
    }

    /** Every package stored in the titles' update folders. */
    public static List<InstalledDriver> loadDrivers(Context context) {
        List<InstalledDriver> drivers = new ArrayList<>();
        for (GameTitle title : GameTitle.titles) {
            for (File file : LegacyDrivers.storedDrivers(context, title.path)) {
                drivers.add(new InstalledDriver(file));
            }
        }
        return drivers;
    }

    /** The packages that still need work: the damaged ones, to be fetched again. */
    public static List<InstalledDriver> selectDrivers(List<InstalledDriver> drivers) {
        List<InstalledDriver> selected = new ArrayList<>();
        for (InstalledDriver driver : drivers) {
            if (!driver.state.active) {
                selected.add(driver);
            }
        }
        return selected;
    }
}
