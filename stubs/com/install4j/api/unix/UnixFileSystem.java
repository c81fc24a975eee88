// Stand-in for install4j's com.install4j.api.unix.UnixFileSystem, not the real thing.
// setMode applies an octal mode such as "755" with java.nio's POSIX permissions.
package com.install4j.api.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class UnixFileSystem
{
    private static final PosixFilePermission[] ORDER = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };

    public static boolean setMode(String mode, File file)
    {
        int bits;
        try {
            bits = Integer.parseInt(mode.trim(), 8);
        } catch (RuntimeException e) {
            return false;
        }
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < ORDER.length; i++) {
            if ((bits & (0400 >> i)) != 0) {
                permissions.add(ORDER[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
