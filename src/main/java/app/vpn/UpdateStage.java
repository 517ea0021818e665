/*
 * Keeps one staged APK download in a "carrier-update" directory: the data lives in <token>.apk and
 * current.properties records the token, expected total, status and flags. Each read goes through
 * readProperties, which checks the caller's token against the record and adds the file's current
 * length as "bytes" and its path as "path"; these are dropped before the record is saved. The flow
 * is appendChunk in order until bytes equals total, then finish to sync and mark it successful,
 * after which getPreparedFile hands the file out; cancel deletes both files. Most failures are
 * IOExceptions whose fixed messages errorCodeOf turns into short codes.
 */
package app.vpn;

import app.checks.Checks;
import app.install.InstallRequest;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public final class UpdateStage {
    public final File recordFile;
    public final File stageDir;

    /**
     * The directory is resolved under the canonical form of file, created on first use, and
     * rejected if its canonical and absolute paths differ, as happens when it is reached through a
     * symbolic link.
     */
    public UpdateStage(File file) {
        try {
            this.stageDir = new File(file.getCanonicalFile(), "carrier-update");
            if (!stageDir.exists() && !stageDir.mkdir()) {
                throw new IOException("stage directory unavailable");
            } else if (stageDir.getCanonicalFile().equals(stageDir.getAbsoluteFile())) {
                this.recordFile = new File(stageDir, "current.properties");
            } else {
                throw new IOException("stage directory differs");
            }
        } catch (Throwable th) {
            // Checked exceptions leave the constructor unchecked through sneakyThrow.
            throw sneakyThrow(th);
        }
    }

    /**
     * Matches the exact message text, so changing a thrown message changes the code reported;
     * IOExceptions with other messages give "stage_io" and anything else gives "stage_rejected".
     */
    public static String errorCodeOf(Exception exc) {
        String message = exc.getMessage();
        if ("another update owns stage".equals(message)) {
            return "stage_conflict";
        }
        if ("unapproved stage origin/version".equals(message)) {
            return "origin_or_version";
        }
        if ("stage directory differs".equals(message)) {
            return "stage_directory";
        }
        if ("stage record differs".equals(message)) {
            return "stage_record";
        }
        if ("owned stage unavailable".equals(message)) {
            return "stage_file_missing";
        }
        if ("foreign stage token".equals(message) || "invalid stage token".equals(message)) {
            return "stage_token";
        }
        if (exc instanceof IOException) {
            return "stage_io";
        }
        return "stage_rejected";
    }

    // chunks of at most 256 KiB, written in order, up to a 512 MiB total
    public final synchronized void appendChunk(String str, long j, byte[] bArr) throws IOException {
        // With no record "total" is absent, and Long.parseLong throws NumberFormatException.
        Properties readProperties = readProperties(str);
        long parseLong = Long.parseLong(readProperties.getProperty("total"));
        // The offset must equal the current file length, so chunks land strictly in order without
        // gaps or overlap. Example: total 1000 with 600 bytes on disk accepts only j = 600 with 1
        // to 400 bytes; a finished stage accepts nothing.
        if (!"successful".equals(readProperties.getProperty("status")) && bArr.length != 0 && bArr.length <= 262144 && j == Long.parseLong(readProperties.getProperty("bytes")) && parseLong > 0 && ((long) bArr.length) + j <= parseLong && j + ((long) bArr.length) <= 536870912) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(tokenFile(str), "rw")) {
                randomAccessFile.seek(j);
                randomAccessFile.write(bArr);
            }
        } else {
            throw new IOException("invalid stage append");
        }
    }

    public final synchronized void cancel(String str) throws IOException {
        Properties readProperties = readProperties(str);
        // An empty record means there is nothing to cancel; a token that differs from the recorded
        // one has already failed in readProperties.
        if (!readProperties.isEmpty()) {
            // Both deletes must succeed; if the APK delete fails, the record delete is not
            // attempted because || short-circuits.
            if (!tokenFile(readProperties.getProperty("token")).delete() || !this.recordFile.delete()) {
                throw new IOException("stage cancellation incomplete");
            }
        }
    }

    public final synchronized File getCompletedFile(String str) throws IOException {
        Properties readProperties = readProperties(str);
        // "bytes" is the live file length, so completion means the file holds exactly total bytes,
        // e.g. 1000 of 1000.
        if (Long.parseLong(readProperties.getProperty("total")) <= 0 || !readProperties.getProperty("bytes").equals(readProperties.getProperty("total"))) {
            throw new IOException("stage incomplete");
        }
        return tokenFile(str);
    }

    public final synchronized void finish(String str) throws IOException {
        Properties readProperties = readProperties(str);
        if (Long.parseLong(readProperties.getProperty("total")) <= 0 || !readProperties.getProperty("bytes").equals(readProperties.getProperty("total"))) {
            throw new IOException("stage incomplete");
        }
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(tokenFile(str), "rw")) {
            // Flushes the written chunks to storage before the record marks the stage successful.
            randomAccessFile.getFD().sync();
        }
        // path and bytes are recomputed on each read, so they are not saved.
        readProperties.remove("path");
        readProperties.remove("bytes");
        readProperties.setProperty("status", "successful");
        writeRecord(readProperties);
    }

    public final synchronized File getPreparedFile(String str) {
        try {
            Properties readProperties = readProperties(str);
            if ("successful".equals(readProperties.getProperty("status"))) {
                // After finish the saved record has no "bytes", but readProperties refills it from
                // the file length, so a file whose size changed after finishing fails this check.
                if (readProperties.getProperty("bytes").equals(readProperties.getProperty("total"))) {
                    return tokenFile(str);
                }
            }
            throw new IOException("stage not prepared");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final Properties readRecord() throws IOException {
        Properties properties = new Properties();
        if (this.recordFile.exists()) {
            // A record reached through a symbolic link is refused.
            if (this.recordFile.getCanonicalFile().equals(this.recordFile.getAbsoluteFile())) {
                try (InputStream fileInputStream = new FileInputStream(this.recordFile)) {
                    properties.load(fileInputStream);
                }
            } else {
                throw new IOException("stage record differs");
            }
        }
        return properties;
    }

    public final File tokenFile(String str) throws IOException {
        // Exactly 64 lowercase hex characters, which also keeps path separators and ".." out of
        // the file name.
        if (str == null || !str.matches("[a-f0-9]{64}")) {
            throw new IOException("invalid stage token");
        }
        File file = new File(this.stageDir, str + ".apk");
        // The file must already exist as a regular file; this method never creates it.
        if (file.getCanonicalFile().equals(file.getAbsoluteFile()) && file.isFile()) {
            return file;
        }
        throw new IOException("owned stage unavailable");
    }

    // a null token accepts whatever stage is recorded
    public final synchronized Properties readProperties(String str) {
        try {
            Properties readRecord;
            readRecord = readRecord();
            if (!readRecord.isEmpty()) {
                if (str == null || str.equals(readRecord.getProperty("token"))) {
                    File tokenFile = tokenFile(readRecord.getProperty("token"));
                    long length = tokenFile.length();
                    // 536870912 bytes is 512 MiB, the same limit appendChunk enforces.
                    if (length > 536870912) {
                        throw new IOException("stage exceeds limit");
                    }
                    // Example: a 4096-byte file sets bytes to "4096".
                    readRecord.setProperty("path", tokenFile.getAbsolutePath());
                    readRecord.setProperty("bytes", Long.toString(length));
                } else {
                    throw new IOException("foreign stage token");
                }
            }
            return readRecord;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final synchronized void commitPendingInstall(InstallRequest installRequest) throws PackageManager.NameNotFoundException, FileNotFoundException, SyncFailedException, NoSuchAlgorithmException {
        Properties readProperties = readProperties(null);
        // Only acts when a pending install was flagged; otherwise it returns with no change.
        if ("true".equals(readProperties.getProperty("pendingPermissionInstall"))) {
            String property = readProperties.getProperty("token");
            File preparedFile = getPreparedFile(property);
            readProperties.remove("path");
            readProperties.remove("bytes");
            readProperties.remove("pendingPermissionInstall");
            // The flag is cleared and saved before verification and launch, so a later call finds
            // nothing pending even if verifyApk throws.
            writeRecord(readProperties);
            Checks.checkNotNull(property);
            installRequest.plugin.verifyApk(preparedFile, property);
            installRequest.plugin.launchInstaller(installRequest.host, preparedFile);
        }
    }

    // writes to a temporary file first, then renames it over the record
    public final void writeRecord(Properties properties) throws FileNotFoundException, SyncFailedException {
        try {
            File createTempFile = File.createTempFile("record-", ".tmp", this.stageDir);
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(createTempFile)) {
                    // Properties.store also writes the comment and a timestamp line at the top of
                    // the file.
                    properties.store(fileOutputStream, "Example App owned update");
                    // Syncing before the rename puts the new contents on disk before they take the
                    // record's name.
                    fileOutputStream.getFD().sync();
                }
                if (!createTempFile.renameTo(this.recordFile)) {
                    throw new IOException("stage metadata commit failed");
                }
            } finally {
                // After a successful rename the temporary name no longer exists, so this delete
                // only removes a leftover after a failure.
                createTempFile.delete();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write "throw sneakyThrow(th)" so the compiler sees the statement end; the cast
        // is unchecked and never fails, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
