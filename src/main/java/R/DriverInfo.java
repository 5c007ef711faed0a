package R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type. Equality compares all eight fields, so two instances for the same directory with
 * different metadata are not equal.
 */
public final class DriverInfo {
    public final File directory;
    public final String name;
    public final String description;
    public final String author;
    public final String version;
    public final String library;
    public final String vendor;
    public final int minimumApi;

    public DriverInfo(File directory, String name, String description, String author, String version, String library, String vendor, int minimumApi) {
        this.directory = directory;
        this.name = name;
        this.description = description;
        this.author = author;
        this.version = version;
        this.library = library;
        this.vendor = vendor;
        this.minimumApi = minimumApi;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DriverInfo)) {
            return false;
        }
        DriverInfo driverInfo = (DriverInfo) other;
        if (!Intrinsics.areEqual(this.directory, driverInfo.directory) || !Intrinsics.areEqual(this.name, driverInfo.name) || !Intrinsics.areEqual(this.description, driverInfo.description) || !Intrinsics.areEqual(this.author, driverInfo.author) || !Intrinsics.areEqual(this.version, driverInfo.version) || !Intrinsics.areEqual(this.library, driverInfo.library) || !Intrinsics.areEqual(this.vendor, driverInfo.vendor) || this.minimumApi != driverInfo.minimumApi) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // directory must not be null here, because hashCode dereferences it even though equals
        // accepts null.
        int hashCode = this.directory.hashCode() * 31;
        // The fields are folded in the same order that equals compares them.
        int withName = L.HashCodes.step(this.name, hashCode, 31);
        int withDescription = L.HashCodes.step(this.description, withName, 31);
        int withAuthor = L.HashCodes.step(this.author, withDescription, 31);
        int withVersion = L.HashCodes.step(this.version, withAuthor, 31);
        int withLibrary = L.HashCodes.step(this.library, withVersion, 31);
        int withVendor = L.HashCodes.step(this.vendor, withLibrary, 31);
        // minimumApi is added last, without a further multiply.
        return Integer.hashCode(this.minimumApi) + withVendor;
    }

    @Override
    public final String toString() {
        return "Driver(directory=" + this.directory + ", name=" + this.name + ", description=" + this.description + ", author=" + this.author + ", version=" + this.version + ", library=" + this.library + ", vendor=" + this.vendor + ", minimumApi=" + this.minimumApi + ")";
    }
}
