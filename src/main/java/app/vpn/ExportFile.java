/*
 * Holds a file name with its byte content and compares instances by value. equals and hashCode
 * both use the array contents rather than array identity, so two instances built from separate
 * arrays with the same bytes and name are equal and hash alike.
 */
package app.vpn;

import app.checks.Checks;

import java.util.Arrays;

public final class ExportFile {
    public final byte[] bytes;
    public final String name;

    public ExportFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExportFile)) {
            return false;
        }
        ExportFile exportFile = (ExportFile) obj;
        if (!Checks.areEqual(this.name, exportFile.name)) {
            return false;
        }
        if (!Arrays.equals(this.bytes, exportFile.bytes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Content-based and consistent with equals; name must be non-null here.
        return Arrays.hashCode(this.bytes) + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ExportTextFile(name=");
        sb.append(this.name);
        sb.append(", bytes=");
        sb.append(Arrays.toString(this.bytes));
        sb.append(")");
        return sb.toString();
    }
}
