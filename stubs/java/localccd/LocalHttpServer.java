package localccd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the daemon's local HTTP service (part of LocalCcd): /rf remote files of the linked
 * PCs (dir, file, metadata, async upload, search), /rexe (ZipBridge, PDFConverter), /clouddoc (the documents of
 * docs/), /picstream/file (a photo of picstream/, any size) and /ops/json/logUpload,
 * all computed from the data folder. Requests need the session handle and service ticket that
 * LocalCcd hands out. Share links, /share/ID (content) and /share/ID/open, are public.
 */
class LocalHttpServer extends NanoHTTPD {

    private final LocalCcd mCcd;
    private final AtomicLong mNextId = new AtomicLong(1);
    private final Map<Long, JSONObject> mTransfers = new ConcurrentHashMap<Long, JSONObject>();
    private final Map<Long, List<JSONObject>> mSearches = new ConcurrentHashMap<Long, List<JSONObject>>();

    LocalHttpServer(LocalCcd ccd, int port) {
        super("127.0.0.1", port);
        mCcd = ccd;
    }

    /** JSON with plain slashes: the app reads some bodies after turning backslashes into "%20". */
    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString().replace("\\/", "/"));
    }

    private static Response error(Response.Status status, String message) {
        try {
            return json(status, new JSONObject().put("errMsg", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            byte[] body = readBody(session);
            if (uri.startsWith("/ops/json/logUpload")) {
                return logUpload(session, body);
            }
            if (uri.startsWith("/ops/json/")) {
                return newFixedLengthResponse(Response.Status.OK, "application/json",
                        com.galdador.stub.BillingServer.answer(uri.substring(10), session.getParms()));
            }
            if (uri.startsWith("/faq/")) {
                JSONObject list = com.galdador.stub.FaqServer.answer(new File(mCcd.mRoot, "faq"), uri.substring(5));
                return list != null ? json(Response.Status.OK, list) : error(Response.Status.NOT_FOUND, "no FAQ for this department");
            }
            if (uri.startsWith("/share/")) {
                return share(uri.substring(7));
            }
            Map<String, String> headers = session.getHeaders();
            if (!mCcd.isLoggedIn() || !mCcd.sessionHandle().equals(headers.get("x-ac-sessionhandle"))
                    || !mCcd.serviceTicket().equals(headers.get("x-ac-serviceticket"))
                    || !String.valueOf(mCcd.userId()).equals(headers.get("x-ac-userid"))) {
                return error(Response.Status.UNAUTHORIZED, "auth error");
            }
            String[] parts = uri.substring(1).split("/", 4);
            if (parts[0].equals("rf") && parts.length > 1) {
                return remoteFile(session, parts, body);
            }
            if (parts[0].equals("clouddoc") && parts.length > 1) {
                return cloudDoc(session, uri.substring(uri.indexOf('/', 1) + 1), body);
            }
            if (parts[0].equals("picstream") && parts.length == 3 && parts[1].equals("file")) {
                File photo = new File(mCcd.mRoot, "picstream/" + new File(parts[2]).getName());
                return photo.isFile() ? download(photo, headers.get("range")) : error(Response.Status.NOT_FOUND, "photo not found.");
            }
            if (parts[0].equals("rexe") && parts.length == 4) {
                return ZipBridge.execute(mCcd, parts[2], parts[3], new String(body, "UTF-8"));
            }
            return error(Response.Status.NOT_FOUND, "no such service: " + uri);
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    /** A share link: its uploaded copy, or with "/open" a redirect into the app (abfiles scheme). */
    private Response share(String path) throws IOException {
        String id = path.replaceAll("/open$", "");
        try {
            File content = new File(mCcd.shareFolder(id), "content");
            if (!id.equals(path)) {
                Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
                response.addHeader("Location", "abfiles://share/" + id);
                return response;
            }
            return content.isFile() ? download(content, null) : error(Response.Status.NOT_FOUND, "not uploaded yet");
        } catch (LocalCcd.Failure e) {
            return error(Response.Status.NOT_FOUND, e.getMessage());
        }
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        InputStream in = session.getInputStream();
        for (int off = 0, n; off < body.length && (n = in.read(body, off, body.length - off)) > 0; off += n) {
        }
        return body;
    }

    /** The file of a dataset path, or null when the dataset is unknown or the path leaves it. */
    private File resolve(String datasetId, String path) throws IOException {
        File base = mCcd.datasetFolder(Long.parseLong(datasetId));
        if (base == null) {
            return null;
        }
        File file = new File(base, path == null ? "" : path);
        return file.getCanonicalPath().startsWith(base.getCanonicalPath()) ? file : null;
    }

    private Response remoteFile(IHTTPSession session, String[] parts, byte[] body) throws Exception {
        Method method = session.getMethod();
        Map<String, String> query = session.getParms();
        String op = parts[1];
        if (op.equals("async")) {
            return async(method, parts.length > 2 ? parts[2] : null, body);
        }
        if (parts.length < 3) {
            return error(Response.Status.BAD_REQUEST, "dataset id missing");
        }
        if (op.equals("search")) {
            return search(parts[2], parts.length > 3 ? parts[3] : "", query, body);
        }
        File file = resolve(parts[2], parts.length > 3 ? parts[3] : "");
        if (file == null) {
            return error(Response.Status.NOT_FOUND, "dataset id or path does not exist.");
        }
        long clusterId = (Long.parseLong(parts[2]) - 1) / 16;
        boolean isDir = op.equals("dir") || op.equals("dirmetadata");
        boolean isRoot = file.equals(mCcd.datasetFolder(Long.parseLong(parts[2])));
        if (isRoot && method != Method.GET || method == Method.POST && !query.containsKey("copyFrom")
                && !query.containsKey("moveFrom")) {
            return error(Response.Status.BAD_REQUEST, "other client errors.");
        }
        if (method == Method.PUT && op.equals("dir")) {
            if (file.exists()) {
                return error(Response.Status.CONFLICT, "path already exists.");
            }
            return changed(file.mkdirs(), clusterId);
        }
        if (method == Method.PUT && op.equals("filemetadata")) {
            return changed(file.setWritable(!new JSONObject(new String(body, "UTF-8")).optBoolean("isReadOnly")), clusterId);
        }
        if (method == Method.POST) {
            String from = query.containsKey("copyFrom") ? query.get("copyFrom") : query.get("moveFrom");
            File source = resolve(parts[2], from);
            if (source == null || !source.exists() || source.isDirectory() != isDir || from.isEmpty()) {
                return error(Response.Status.NOT_FOUND, "source path does not exist.");
            }
            if (file.exists()) {
                return error(Response.Status.CONFLICT, "path already exists.");
            }
            file.getParentFile().mkdirs();
            return changed(query.containsKey("copyFrom") ? copyTree(source, file) : source.renameTo(file), clusterId);
        }
        if (!file.exists() || file.isDirectory() != isDir && !op.equals("filemetadata")) {
            return error(Response.Status.NOT_FOUND, "dataset id or path does not exist.");
        }
        if (method == Method.DELETE) {
            return changed(deleteTree(file), clusterId);
        }
        if (op.equals("dir")) {
            return json(Response.Status.OK, new JSONObject().put("fileList", list(file, query)));
        }
        if (op.equals("dirmetadata")) {
            return json(Response.Status.OK, new JSONObject().put("absPath", file.getPath()));
        }
        if (op.equals("filemetadata")) {
            return json(Response.Status.OK, entry(file).put("name", file.getName()));
        }
        if (op.equals("file")) {
            return download(file, session.getHeaders().get("range"));
        }
        return error(Response.Status.NOT_FOUND, "no such operation: " + op);
    }

    private Response changed(boolean done, long clusterId) {
        if (!done) {
            return error(Response.Status.INTERNAL_ERROR, "operation failed.");
        }
        mCcd.driveContentChanged(clusterId);
        return newFixedLengthResponse(Response.Status.OK, "application/json", "");
    }

    private static JSONObject entry(File file) throws JSONException {
        return new JSONObject().put("type", file.isDirectory() ? "dir" : "file")
                .put("lastChanged", file.lastModified() / 1000).put("size", file.isDirectory() ? 0 : file.length())
                .put("isReadOnly", !file.canWrite()).put("isHidden", file.isHidden()).put("isSystem", false)
                .put("isArchive", false).put("isAllowed", true);
    }

    private static JSONArray list(File dir, Map<String, String> query) throws JSONException {
        File[] files = dir.listFiles();
        final String sortBy = query.get("sortBy");
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                if ("time".equals(sortBy)) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
                if ("size".equals(sortBy)) {
                    return Long.compare(b.length(), a.length());
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        int index = query.containsKey("index") ? Integer.parseInt(query.get("index")) - 1 : 0;
        int max = query.containsKey("max") ? Integer.parseInt(query.get("max")) : files.length;
        JSONArray list = new JSONArray();
        for (int i = index; i < files.length && i < index + max; i++) {
            list.put(entry(files[i]).put("name", files[i].getName()).put("displayName", files[i].getName()));
        }
        return list;
    }

    /** The file, or its part from "Range: bytes=N-" on. */
    private static Response download(File file, String range) throws IOException {
        long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        InputStream in = new FileInputStream(file);
        in.skip(start);
        Response response = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                "application/octet-stream", in, file.length() - start);
        if (range != null) {
            response.addHeader("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        return response;
    }

    private static boolean copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            boolean ok = to.mkdirs();
            for (File child : from.listFiles()) {
                ok &= copyTree(child, new File(to, child.getName()));
            }
            return ok;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            LocalCcd.copy(in, out);
        }
        return true;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    // ---- async upload: the PC copies the phone's file on a worker thread

    private Response async(Method method, String id, byte[] body) throws Exception {
        if (method == Method.POST) {
            JSONObject request = new JSONObject(new String(body, "UTF-8"));
            final File source = new File(request.getString("filepath"));
            File dest = resolve(request.getString("datasetId"), request.getString("path"));
            if (dest == null || !source.isFile()) {
                return error(Response.Status.NOT_FOUND, "dataset id or destPath or sourcePath does not exist.");
            }
            final File target = dest.isDirectory() ? new File(dest, source.getName()) : dest;
            final long clusterId = (request.getLong("datasetId") - 1) / 16;
            final long requestId = mNextId.getAndIncrement();
            final JSONObject status = new JSONObject().put("id", requestId).put("op", request.getString("op"))
                    .put("path", request.getString("path")).put("status", "wait")
                    .put("totalSize", source.length()).put("xferedSize", 0);
            mTransfers.put(requestId, status);
            new Thread(new Runnable() {
                public void run() {
                    upload(status, source, target, clusterId);
                }
            }).start();
            return newFixedLengthResponse(Response.Status.OK, "text/plain", String.valueOf(requestId));
        }
        if (id == null) {
            return json(Response.Status.OK, new JSONObject().put("requestList", new JSONArray(mTransfers.values())));
        }
        JSONObject status = mTransfers.get(Long.parseLong(id));
        if (status == null) {
            return error(Response.Status.NOT_FOUND, "request id does not exist.");
        }
        if (method == Method.DELETE) {
            mTransfers.remove(Long.parseLong(id));
            return newFixedLengthResponse(Response.Status.OK, "application/json", "");
        }
        synchronized (status) {
            return json(Response.Status.OK, status);
        }
    }

    private void upload(JSONObject status, File source, File target, long clusterId) {
        target.getParentFile().mkdirs();
        File part = new File(target.getPath() + ".part");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
            setStatus(status, "active", 0);
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0 && mTransfers.containsValue(status); ) {
                out.write(buffer, 0, n);
                setStatus(status, "active", done += n);
            }
        } catch (IOException e) {
            setStatus(status, "error", 0);
        }
        if (mTransfers.containsValue(status) && status.optString("status").equals("active") && part.renameTo(target)) {
            setStatus(status, "done", target.length());
            mCcd.driveContentChanged(clusterId);
        } else {
            part.delete();
        }
    }

    private static void setStatus(JSONObject status, String state, long transferred) {
        synchronized (status) {
            try {
                status.put("status", state).put("xferedSize", transferred);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- search: names that match the search string (* stands for any text), below a folder

    private Response search(String datasetId, String command, Map<String, String> query, byte[] body)
            throws Exception {
        if (command.equals("begin")) {
            JSONObject request = new JSONObject(new String(body, "UTF-8"));
            File dir = resolve(datasetId, request.optString("path"));
            if (dir == null || !dir.isDirectory()) {
                return json(Response.Status.NOT_FOUND, new JSONObject().put("err", "-14533"));
            }
            List<JSONObject> results = new ArrayList<JSONObject>();
            find(dir, request.optString("path"), request.optString("searchString").toLowerCase(),
                    request.optBoolean("recursive", true), results);
            long id = mNextId.getAndIncrement();
            mSearches.put(id, results);
            return json(Response.Status.OK, new JSONObject().put("searchQueueId", id));
        }
        List<JSONObject> results = mSearches.get(Long.valueOf(query.get("searchQueueId")));
        if (results == null) {
            return json(Response.Status.BAD_REQUEST, new JSONObject().put("err", "-14537"));
        }
        if (command.equals("end")) {
            mSearches.remove(Long.valueOf(query.get("searchQueueId")));
            return newFixedLengthResponse(Response.Status.OK, "application/json", "");
        }
        int start = Integer.parseInt(query.get("startIndex"));
        List<JSONObject> page = results.subList(Math.min(start, results.size()),
                Math.min(start + Integer.parseInt(query.get("maxPageSize")), results.size()));
        return json(Response.Status.OK, new JSONObject().put("numberReturned", page.size())
                .put("searchInProgress", false).put("searchResults", new JSONArray(page)));
    }

    private static void find(File dir, String path, String text, boolean recursive, List<JSONObject> results)
            throws JSONException {
        for (File file : dir.listFiles()) {
            String filePath = path.isEmpty() ? file.getName() : path + "/" + file.getName();
            if (file.getName().toLowerCase().matches("\\Q" + text.replace("*", "\\E.*\\Q") + "\\E")) {
                results.add(entry(file).put("path", filePath).put("lastChanged", file.lastModified())); // ms here, s in listings
            }
            if (recursive && file.isDirectory()) {
                find(file, filePath, text, true, results);
            }
        }
    }

    // ---- cloud documents: the files of docs/, one revision each

    private JSONObject doc(File file) throws JSONException {
        JSONObject revision = new JSONObject().put("revision", "1").put("size", String.valueOf(file.length()))
                .put("lastChanged", String.valueOf(file.lastModified() / 1000))
                .put("updateDevice", String.valueOf(mCcd.deviceId()))
                .put("downloadUrl", "/clouddoc/file/" + file.getName()).put("previewUri", "");
        return new JSONObject().put("name", file.getName()).put("compId", String.valueOf(file.getName().hashCode() & 0x7fffffff))
                .put("numOfRevisions", "1").put("originDevice", String.valueOf(mCcd.deviceId()))
                .put("latestRevision", revision).put("revisionList", new JSONArray().put(revision));
    }

    private Response cloudDoc(IHTTPSession session, String path, byte[] body) throws Exception {
        File docs = new File(mCcd.mRoot, "docs");
        docs.mkdirs();
        String[] op = path.split("/", 2);
        Method method = session.getMethod();
        if (op[0].equals("dir")) {
            JSONArray list = new JSONArray();
            for (File file : docs.listFiles()) {
                list.put(doc(file));
            }
            return json(Response.Status.OK, new JSONObject().put("numOfFiles", String.valueOf(list.length())).put("fileList", list));
        }
        if (op[0].equals("async") && method == Method.POST) {
            JSONObject request = new JSONObject(new String(body, "UTF-8"));
            File content = new File(request.getString("contentPath"));
            File target = new File(docs, new File(request.getString("name")).getName());
            if (!content.isFile()) {
                return error(Response.Status.NOT_FOUND, "content not found.");
            }
            copyTree(content, target);
            target.setLastModified(request.getLong("lastChanged") * 1000);
            Response response = newFixedLengthResponse(Response.Status.CREATED, "application/json", "");
            response.addHeader("Location", "/clouddoc/async/" + mNextId.getAndIncrement());
            return response;
        }
        File file = op.length > 1 ? new File(docs, new File(op[1]).getName()) : null;
        if (file == null || !op[0].matches("file|filemetadata")) {
            return error(Response.Status.NOT_FOUND, "no such operation.");
        }
        if (method == Method.POST) {
            File from = new File(docs, new File(session.getParms().get("moveFrom")).getName());
            return from.isFile() && !file.exists() && from.renameTo(file)
                    ? newFixedLengthResponse(Response.Status.OK, "application/json", "")
                    : error(Response.Status.NOT_FOUND, "document not found.");
        }
        if (!file.isFile()) {
            return error(Response.Status.NOT_FOUND, "document not found.");
        }
        if (method == Method.DELETE) {
            file.delete();
            return newFixedLengthResponse(Response.Status.OK, "application/json", "");
        }
        return op[0].equals("file") ? download(file, session.getHeaders().get("range")) : json(Response.Status.OK, doc(file));
    }

    // ---- uploaded logs are kept in logs/

    private Response logUpload(IHTTPSession session, byte[] body) {
        File log = new File(mCcd.mRoot, "logs/" + System.currentTimeMillis() + ".upload");
        LocalCcd.write(log, body);
        return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
    }
}
