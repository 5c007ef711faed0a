/*
 * Outcome for an imported driver, holding its DriverInfo; equality, hash and text all come from
 * that driver.
 */
package R;

public final class ImportedOutcome extends ErrorTextFormatter {
    public final DriverInfo driver;

    public ImportedOutcome(DriverInfo driver) { this.driver = driver; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportedOutcome)) return false;
        ImportedOutcome that = (ImportedOutcome) o;
        // areEqual checks for null and then defers to DriverInfo's own equals.
        return kotlin.jvm.internal.Intrinsics.areEqual(driver, that.driver);
    }

    @Override
    public int hashCode() { return driver.hashCode(); }

    @Override
    public String toString() { return "Imported(driver=" + driver + ")"; }
}
