// Stand-in for the Dropbox client2 SDK's DropboxAPI (Dropbox's server can't be had here): a small
// working replacement that keeps the remote tree in a local folder, the system property
// dropbox.root, else "dropbox" under java.io.tmpdir. A missing path raises DropboxException, as
// does any call before the session is linked.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T session;
    private final File root;

    public DropboxAPI(SESS_T session) {
        this.session = session;
        this.root = new File(System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
    }

    public SESS_T getSession() {
        return session;
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * parentRev and the progress listener are ignored and an existing file is always replaced,
     * whereas the Dropbox SDK sends parentRev to the server, which settles conflicts against it.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
        File file = local(path);
        try {
            file.getParentFile().mkdirs();
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
        return entry(path, file, false);
    }

    public Entry getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
        File file = existing(path);
        try {
            Files.copy(file.toPath(), os);
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
        return entry(path, file, false);
    }

    public void delete(String path) throws DropboxException {
        deleteTree(existing(path));
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        File to = local(toPath);
        if (to.exists()) {
            throw new DropboxException("exists: " + toPath);
        }
        to.getParentFile().mkdirs();
        if (!existing(fromPath).renameTo(to)) {
            throw new DropboxException("cannot move " + fromPath);
        }
        return entry(toPath, to, false);
    }

    public Entry createFolder(String path) throws DropboxException {
        File dir = local(path);
        if (dir.exists() || !dir.mkdirs()) {
            throw new DropboxException("cannot create " + path);
        }
        return entry(path, dir, false);
    }

    /**
     * fileLimit, hash and rev are ignored here, whereas the Dropbox SDK sends them with the
     * request, so in this stub a matching hash or a folder beyond fileLimit never makes the call
     * fail.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        return entry(path, existing(path), list);
    }

    private File local(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("unlinked");
        }
        return new File(root, path);
    }

    private File existing(String path) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        return file;
    }

    /**
     * Only path, isDir and contents are filled here, so rev, size and the other fields the Dropbox
     * SDK's Entry carries are absent, and isDeleted is always false.
     */
    private Entry entry(String path, File file, boolean list) {
        Entry entry = new Entry();
        entry.path = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        entry.isDir = file.isDirectory();
        if (list && entry.isDir) {
            entry.contents = new ArrayList<>();
            for (File child : file.listFiles()) {
                entry.contents.add(entry((entry.path.endsWith("/") ? entry.path : entry.path + "/") + child.getName(), child, false));
            }
        }
        return entry;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
