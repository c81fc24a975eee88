package com.callazo.installer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.install4j.api.Util;
import com.install4j.runtime.StandInInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer's file actions, as options.xml lists them, on the install4j stand-in's
 * context against a folder made here.
 */
public class InstallerFileActionsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInInstaller context(File media, File target)
    {
        // The installer file sits in the media folder. The tests place files/ and updates/ beside
        // it and expect the actions to find them.
        return new StandInInstaller(target, new File(media, "setup.sh"), new Properties(), true);
    }

    @Test
    public void externalFilesAreCopiedAndTheLauncherGetsItsUnixMode() throws Exception
    {
        // POSIX permissions are checked only on Linux. The test is skipped elsewhere.
        assumeTrue(Util.isLinux());
        File media = folder.newFolder("media");
        File script = new File(media, "files/bin/startup.sh");
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), "#!/bin/sh\n".getBytes());
        File target = new File(folder.getRoot(), "target");
        StandInInstaller context = context(media, target);

        assertTrue(context.run(new InstallExternalFilesAction()));
        // Permissions are set after the copy because the file has to exist first.
        assertTrue(context.run(new InstallSetFilePermissionsAction()));

        File installed = new File(target, "bin/startup.sh");
        assertEquals("#!/bin/sh\n", new String(Files.readAllBytes(installed.toPath())));
        // the file list gives 755, then the launcher list gives 750
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed.toPath())));
    }

    @Test
    public void onlyUpdateFilesAreQueuedForTheNextStart() throws Exception
    {
        File media = folder.newFolder("media");
        File updates = new File(media, "updates");
        updates.mkdirs();
        Files.write(new File(updates, "sp1.update").toPath(), new byte[] {1, 2, 3});
        // readme.txt lacks the .update extension, so it must not be queued.
        Files.write(new File(updates, "readme.txt").toPath(), new byte[] {4});
        File target = new File(folder.getRoot(), "target");

        assertTrue(context(media, target).run(new InstallUpdatesAction()));

        File queue = new File(target, "update_on_restart");
        assertTrue(new File(queue, "sp1.update").isFile());
        assertFalse(new File(queue, "readme.txt").exists());
    }

    @Test
    public void webAppsMoveFromAPreviousInstallThatHasNoAddons() throws Exception
    {
        File old = folder.newFolder("old");
        // The previous install has no addons folder, which is the case this test covers.
        File app = new File(old, "webserver/webapps/app/index.html");
        app.getParentFile().mkdirs();
        Files.write(app.toPath(), "app".getBytes());
        File target = new File(folder.getRoot(), "target");
        StandInInstaller context = context(folder.newFolder("media"), target);
        // Moving the web apps only happens with copyApps set and a previous install location
        // given.
        context.setVariable("copyApps", Boolean.TRUE);
        context.setVariable("previousInstallLocation", old.getAbsolutePath());

        assertTrue(context.run(new CopyWebAppFilesAction()));
        assertTrue(new File(target, "webserver/webapps/app/index.html").isFile());
    }
}
