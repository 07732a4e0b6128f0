// Part of the host stand-in (the phone): the device's file system under Robolectric. Robolectric's
// ShadowLinux opens paths through RandomAccessFile, which cannot open a directory, so an app that
// opens a directory to fsync it (x39.wallet.android.AlmacenSemilla, after its atomic rename) gets
// EIO. On the device that open succeeds; here the directory gets a descriptor of its own, and the
// sync of a directory is the device's part. robolectric.properties lists this shadow.
package io.livekit.android.sample;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class SombraLinux extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
