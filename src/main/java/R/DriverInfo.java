package R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one installed driver's metadata together with two values derived when it is built: an id
 * taken from the folder name and the byte size of its library file. equals, hashCode and toString
 * cover the eight constructor arguments only.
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
    /** The driver's folder name, which tells installed drivers apart. */
    public final String id;
    /** Size of the driver's library file. */
    public final long sizeBytes;

    public DriverInfo(File directory, String name, String description, String author, String version, String library, String vendor, int minimumApi) {
        this.directory = directory;
        this.name = name;
        this.description = description;
        this.author = author;
        this.version = version;
        this.library = library;
        this.vendor = vendor;
        this.minimumApi = minimumApi;
        // Two drivers in folders with the same name share an id even if their parent directories
        // differ.
        this.id = directory.getName();
        // Read once here, so a library replaced later is not reflected; File.length gives 0 when
        // the file is missing.
        this.sizeBytes = new File(directory, library).length();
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
        // id and sizeBytes are left out: id follows from directory, and sizeBytes may differ
        // between two otherwise equal instances built at different times.
        if (!Intrinsics.areEqual(this.directory, driverInfo.directory) || !Intrinsics.areEqual(this.name, driverInfo.name) || !Intrinsics.areEqual(this.description, driverInfo.description) || !Intrinsics.areEqual(this.author, driverInfo.author) || !Intrinsics.areEqual(this.version, driverInfo.version) || !Intrinsics.areEqual(this.library, driverInfo.library) || !Intrinsics.areEqual(this.vendor, driverInfo.vendor) || this.minimumApi != driverInfo.minimumApi) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash over the same fields as equals, with 0 for a null string;
        // directory needs no null check because the constructor already calls getName on it.
        int hashCode = this.directory.hashCode() * 31;
        int withName = (hashCode + (this.name == null ? 0 : this.name.hashCode())) * 31;
        int withDescription = (withName + (this.description == null ? 0 : this.description.hashCode())) * 31;
        int withAuthor = (withDescription + (this.author == null ? 0 : this.author.hashCode())) * 31;
        int withVersion = (withAuthor + (this.version == null ? 0 : this.version.hashCode())) * 31;
        int withLibrary = (withVersion + (this.library == null ? 0 : this.library.hashCode())) * 31;
        int withVendor = (withLibrary + (this.vendor == null ? 0 : this.vendor.hashCode())) * 31;
        return Integer.hashCode(this.minimumApi) + withVendor;
    }

    @Override
    public final String toString() {
        return "Driver(directory=" + this.directory + ", name=" + this.name + ", description=" + this.description + ", author=" + this.author + ", version=" + this.version + ", library=" + this.library + ", vendor=" + this.vendor + ", minimumApi=" + this.minimumApi + ")";
    }
}
