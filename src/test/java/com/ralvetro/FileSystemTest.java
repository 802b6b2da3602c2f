/*
 * Drives the activity's FTP and Dropbox file protocols end to end and checks the COMMAND_FINISHED
 * results they queue. The FTP tests run against a local Apache FtpServer on a free loopback port.
 * One of them queues a fixed script of commands from the test thread. The other queues each
 * command from a separate thread only after the previous result has arrived. Both check that
 * results come in queue order and that deleting the client ends its worker thread. The Dropbox
 * test sets the dropbox.root property to a temporary folder and checks the files left there and in
 * external storage; name ordering makes it run first.
 */
package com.ralvetro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The Dropbox test runs first: its command thread idles before its first command, as the engine's may.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileSystemTest extends EngineTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolves name under external storage; with text it writes the file first as an upload
     * source, and with null it only returns the File so that a downloaded file can be read.
     */
    private File external(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        if (text != null) {
            Files.write(file.toPath(), text.getBytes());
        }
        return file;
    }

    /** The COMMAND_FINISHED results queued for handle, as "@I<code>|@@<message>". */
    private List<String> results(long handle) {
        // The leading space keeps handle 3 from matching events that end in 13.
        String tail = " " + handle;
        // Reads the queue while holding the activity's monitor, so the count and index reads in
        // events() stay together against any writer that holds the same lock.
        synchronized (activity) {
            // substring(28) drops "filesystem COMMAND_FINISHED " (28 characters) and the tail
            // drops the handle, so "filesystem COMMAND_FINISHED @I0|@@Opened FTP 3" becomes
            // "@I0|@@Opened FTP".
            return events().stream().filter(e -> e.startsWith("filesystem COMMAND_FINISHED ") && e.endsWith(tail))
                    .map(e -> e.substring(28, e.length() - tail.length())).collect(Collectors.toList());
        }
    }

    /**
     * Set by startFtpServer and passed to FTP_Open by the tests.
     */
    private int port;

    /** Starts a local FTP server that lets player/secret in to home and refuses PWD at its root. */
    private FtpServer startFtpServer(File home) throws Exception {
        // Binding port 0 asks the OS for a free port; the socket is closed at once so the FTP
        // listener can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("player");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets this user's uploads, renames, deletes and directory creation
        // succeed.
        user.setAuthorities(asList(new WritePermission()));
        factory.getUserManager().save(user);
        // Answers PWD with 550 while the working directory is the root, so GetDirectory after
        // SetDirectory "/" gives "Directorio No Obtenido".
        factory.getFtplets().put("pwd", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws IOException, FtpException {
                if (request.getCommand().equals("PWD") && session.getFileSystemView().getWorkingDirectory().getAbsolutePath().equals("/")) {
                    session.write(new DefaultFtpReply(550, "Refused"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Test
    public void ftpRunsQueuedCommandsInOrderAgainstAServer() throws Exception {
        FtpServer server = startFtpServer(folder.newFolder("ftp"));
        try {
            start();
            external("up.png", "png bytes");
            // FTP_New(3) makes a client whose results carry handle 3, which results(3) filters on.
            NLK_FTP ftp = activity.FTP_New(3);
            assertTrue(activity.FTP_Open(ftp, "127.0.0.1", "player", "secret", port));
            activity.FTP_PutFile(ftp, "up.png", "a.png");
            activity.FTP_GetFile(ftp, "a.png", "down.png");
            activity.FTP_RenameFile(ftp, "a.png", "best.png");
            activity.FTP_CreateDirectory(ftp, "sub");
            activity.FTP_PutFile(ftp, "up.png", "sub/cat.png");
            activity.FTP_PutFile(ftp, "up.png", "sub/catpng");
            activity.FTP_SetDirectory(ftp, "sub");
            activity.FTP_GetDirectory(ftp);
            activity.FTP_SetDirectory(ftp, "/");
            activity.FTP_GetDirectory(ftp);
            activity.FTP_CreateDirectory(ftp, "sub");
            activity.FTP_SetDirectory(ftp, "nowhere");
            ftp.FindFiles("/", "*.png", 0);
            activity.FTP_DeleteFile(ftp, "best.png");
            activity.FTP_RenameFile(ftp, "best.png", "gone.png");
            activity.FTP_Close(ftp);
            waitFor(() -> results(3).size() == 17);
            // Seventeen results, one per queued command in order. The second CreateDirectory "sub"
            // fails because the directory exists. SetDirectory "nowhere" fails. GetDirectory at
            // the root is refused by the ftplet. The rename after the delete fails because
            // best.png is gone. Uploading to "sub/catpng" still succeeds.
            assertEquals(asList("@I0|@@Opened FTP", "@I0|@@Archivo subido", "@I0|@@Archivo bajado con exito", "@I0|@@Archivo renombrado",
                    "@I0|@@Directorio Creado", "@I0|@@Archivo subido", "@I0|@@Archivo subido", "@I0|@@Nuevo Directorio Establecido",
                    "@I0|@@/sub", "@I0|@@Nuevo Directorio Establecido", "@I1|@@Directorio No Obtenido", "@I1|@@Directorio No Creado", "@I1|@@Directorio No Establecido",
                    "@I0|@@Find Files End", "@I0|@@Archivo Borrado",
                    "@I1|@@Archivo no renombrado", "@I0|@@FTP Cerrado"), results(3));
            assertEquals("png bytes", new String(Files.readAllBytes(external("down.png", null).toPath())));
            // "*.png" from "/" matched best.png at the root and sub/cat.png one level down, but
            // not sub/catpng; the tab-separated list is compared as a set.
            assertEquals(new HashSet<>(asList("/best.png", "/sub/cat.png")), new HashSet<>(asList(ftp.GetFindFilesResult().split("\t"))));
            activity.FTP_Delete(ftp);
            waitFor(() -> !ftp.thread.isAlive());
            // The count still being 17 after FTP_Delete shows that deleting the closed client
            // queued no further result.
            assertEquals(17, results(3).size());

            // A wrong password makes Open fail with the server's 530 reply, and the GetDirectory
            // queued after it fails too, so handle 4 gets two error results.
            NLK_FTP intruder = activity.FTP_New(4);
            activity.FTP_Open(intruder, "127.0.0.1", "player", "wrong", port);
            activity.FTP_GetDirectory(intruder);
            waitFor(() -> results(4).size() == 2);
            assertEquals("@I1|@@Error IO  :Login refused: 530 Authentication failed.", results(4).get(0));
            assertTrue(results(4).get(1), results(4).get(1).startsWith("@I1|@@Error :"));
            // Waits until the server has dropped the refused connection before the client is
            // deleted and the server stopped.
            waitFor(() -> ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber() == 0);
            activity.FTP_Delete(intruder);
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftpRunsEachCommandQueuedFromTheEnginesThreadAsResultsArriveAndDeleteLogsOut() throws Exception {
        File home = folder.newFolder("ftp");
        FtpServer server = startFtpServer(home);
        try {
            start();
            NLK_FTP ftp = activity.FTP_New(5);
            activity.FTP_Open(ftp, "127.0.0.1", "player", "secret", port);
            // Acts as the engine: it queues command k only after at least k+1 events exist (the
            // Open result plus k earlier results), so each command is queued from another thread
            // while the worker may be busy.
            Thread engine = new Thread(() -> {
                for (int k = 0; k < 300; k++) {
                    while (activity.GetNumEvents() <= k) {
                        Thread.onSpinWait();
                    }
                    activity.FTP_CreateDirectory(ftp, "d" + k);
                }
            });
            engine.setDaemon(true);
            engine.start();
            // 301 results: the Open result plus one per directory created.
            waitFor(() -> results(5).size() == 301);
            // Deleting the still-open client without FTP_Close yields "FTP Cerrado" as result 302.
            activity.FTP_Delete(ftp);
            waitFor(() -> !ftp.thread.isAlive());
            List<String> results = results(5);
            assertEquals("@I0|@@Opened FTP", results.get(0));
            // Compared as a set: all 300 creations succeeded.
            assertEquals(new HashSet<>(asList("@I0|@@Directorio Creado")), new HashSet<>(results.subList(1, 301)));
            assertEquals("@I0|@@FTP Cerrado", results.get(301));
            // The FTP home now holds the 300 directories d0 to d299.
            assertEquals(300, home.list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void dropboxSignsInOnResumeAndWorksOnItsTree() throws Exception {
        // The dropbox.root property is set to this folder, and the test reads the Dropbox files
        // back from it, such as saves/moved.txt.
        File root = folder.newFolder("dropbox");
        set("dropbox.root", root.getPath());
        start();
        external("save.txt", "saved game");
        NLK_DropBox dropbox = new NLK_DropBox(activity, 4);
        assertTrue(dropbox.Init());
        // After three seconds with no command queued, the worker must be in a timed wait, neither
        // ended nor busy.
        Thread.sleep(3000);
        assertEquals(Thread.State.TIMED_WAITING, dropbox.thread.getState());
        dropbox.Open("app-key", "app-secret", Session.AccessType.APP_FOLDER, activity);
        waitFor(() -> dropbox.isOpen);
        // Two pause/resume rounds after sign-in must not add a second "DropBox Openned" result.
        controller.pause().resume().pause().resume();
        assertEquals(asList("@I0|@@DropBox Openned"), results(4));
        dropbox.PutFile("/save.txt", "slotA.txt");
        dropbox.PutFile("/save.txt", "slotAtxt");
        dropbox.GetFile("slotA.txt", "/loaded.txt");
        dropbox.FindFiles("/", "slot?.txt", 0);
        dropbox.DeleteFile("slotA.txt");
        NLK_FileSystemProtocol protocol = dropbox;
        // SetDirectory, called through the NLK_FileSystemProtocol type, returns true; the relative
        // names that follow, such as rel.txt, then land under /saves/.
        assertTrue(protocol.SetDirectory("/saves/"));
        dropbox.PutFile("/save.txt", "rel.txt");
        dropbox.RenameFile("rel.txt", "moved.txt");
        dropbox.CreateDirectory("made");
        dropbox.RemoveDirectory("made");
        dropbox.GetDirectory();
        dropbox.GetFile("slotAtxt", "/missing.txt");
        waitFor(() -> results(4).size() == 13);
        // Results 1 to 11 in queue order; GetDirectory reports "/saves/" as set above.
        assertEquals(asList("@I0|@@Archivo Subido", "@I0|@@Archivo Subido", "@I0|@@Archivo Descargado", "@I0|@@Find Files End",
                "@I0|@@Archivo Borrado", "@I0|@@Nuevo Directorio Establecido", "@I0|@@Archivo Subido", "@I0|@@Archivo Renombrado",
                "@I0|@@Directorio Creado", "@I0|@@Directorio Borrado", "@I0|@@/saves/"), results(4).subList(1, 12));
        // The last GetFile resolves slotAtxt under /saves/, where it does not exist (it was
        // uploaded to the root), so it fails with a Dropbox error.
        assertTrue(results(4).get(12).startsWith("@I1|@@Error DropBox :"));
        assertTrue(new File(root, "saves/moved.txt").exists());
        assertEquals("saved game", new String(Files.readAllBytes(external("loaded.txt", null).toPath())));
        // "slot?.txt" matched slotA.txt but not slotAtxt; the find was queued before the delete.
        assertEquals("/slotA.txt", dropbox.GetFindFilesResult());
        assertFalse(new File(root, "slotA.txt").exists());
        assertTrue(new File(root, "slotAtxt").exists());
        // Finish queues "DropBox Cerrado" as result 14 and ends the worker thread.
        dropbox.Finish();
        waitFor(() -> !dropbox.thread.isAlive());
        assertEquals("@I0|@@DropBox Cerrado", results(4).get(13));
    }
}
