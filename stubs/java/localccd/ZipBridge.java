package localccd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the PC-side "ZipBridge" executable that /rexe/execute runs (part of LocalCcd), over
 * java.util.zip. Request "id>>command>>dir>>names>>zip>>password" (URL-encoded), reply
 * "id>>status>>payload", status 01/02 done, 03 failed (payload: code, 02 = password), 04 cancelled.
 * Commands: list (the entries of one zip folder), normaltozip (zips files of the PC), getfileinzip
 * and zipfiletozip (copy entries out for download) and cancel; zipfiletopdf is not served.
 * Also the "PDFConverter" executable: request "id>>path", reply "id>>0x0>>size>>pdf path"; it
 * converts plain text files (.txt) only, anything else fails with code 0x2.
 */
class ZipBridge {

    static NanoHTTPD.Response execute(LocalCcd ccd, String deviceId, String exe, String body) throws Exception {
        File pc = null;
        for (File dir : ccd.pcs()) {
            if (String.valueOf(ccd.pcId(dir)).equals(deviceId)) {
                pc = dir;
            }
        }
        if (pc != null && exe.startsWith("PDFConverter/")) {
            String[] f = URLDecoder.decode(body, "UTF-8").split(">>", 2);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain",
                    URLEncoder.encode(f[0] + ">>" + pdf(pc, f[1]), "UTF-8"));
        }
        if (pc == null || !exe.startsWith("ZipBridge/")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
                    "{\"errMsg\":\"no such device or executable\"}");
        }
        String[] f = (URLDecoder.decode(body, "UTF-8") + " ").split(">>", -1);
        String reply;
        try {
            if (f[1].equals("list")) {
                reply = list(pc, f[2], f[3]);
            } else if (f[1].equals("normaltozip")) {
                reply = zip(pc, f[3].split("\\|"), f[4].trim());
                ccd.driveContentChanged(ccd.pcId(pc));
            } else if (f[1].equals("getfileinzip") || f[1].equals("zipfiletozip")) {
                reply = extract(pc, f[2], f[3].split("\\|"), f[1].equals("zipfiletozip") ? f[4] : null);
            } else if (f[1].equals("cancel")) {
                reply = "04>>";
            } else {
                reply = "03>>01"; // zipfiletopdf: no PDF converter here
            }
        } catch (ZipException e) {
            reply = "03>>02"; // encrypted: java.util.zip has no password support
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain",
                URLEncoder.encode(f[0] + ">>" + reply, "UTF-8"));
    }

    /** The entries right below a folder of a zip; the zip is the first file on dir/name. */
    private static String list(File pc, String dir, String name) throws Exception {
        String path = name.isEmpty() ? dir : dir + "/" + name;
        File zip = pc;
        String inner = "";
        for (String part : path.split("/")) {
            if (zip.isFile()) {
                inner += part + "/";
            } else if (!part.isEmpty()) {
                zip = new File(zip, part);
            }
        }
        if (!zip.isFile()) {
            return "03>>02";
        }
        JSONArray list = new JSONArray();
        Set<String> names = new HashSet<String>();
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String rest = entry.getName().startsWith(inner) ? entry.getName().substring(inner.length()) : "";
                int slash = rest.indexOf('/');
                String entryName = inner + (slash < 0 ? rest : rest.substring(0, slash));
                if (!rest.isEmpty() && names.add(entryName)) {
                    list.put(new JSONObject().put("FileName", entryName).put("IsDirectory", slash >= 0).put("LastModified", String.valueOf(entry.getTime() / 1000))
                            .put("UncompressedSize", String.valueOf(slash >= 0 ? 0 : Math.max(entry.getSize(), 0)))
                            .put("UsesEncryption", false).put("SourceZipPath", zip.getPath().substring(pc.getPath().length() + 1)));
                }
            }
        }
        return "01>>" + new JSONObject().put("fileList", list);
    }

    /** Zips PC files into NAME.zip beside the first of them. */
    private static String zip(File pc, String[] paths, String name) throws Exception {
        File target = new File(new File(pc, paths[0]).getParentFile(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (String path : paths) {
                File file = new File(pc, path);
                if (!file.isFile()) {
                    return "03>>02";
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    LocalCcd.copy(in, out);
                }
            }
        }
        return "02>>" + target.getPath().substring(pc.getPath().length() + 1);
    }

    /**
     * Copies entries of a zip of the PC out to .ZipBridge/: the one entry as a file, or the
     * entries into a new zip named newZip. Replies where it is, for the app to download.
     */
    private static String extract(File pc, String zipPath, String[] entries, String newZip) throws Exception {
        File zip = new File(pc, zipPath);
        if (!zip.isFile()) {
            return "03>>01";
        }
        File target = new File(pc, ".ZipBridge/" + new File(newZip == null ? entries[0] : newZip).getName());
        target.getParentFile().mkdirs();
        try (ZipFile file = new ZipFile(zip); OutputStream out = new FileOutputStream(target)) {
            ZipOutputStream zipOut = newZip == null ? null : new ZipOutputStream(out);
            for (String name : entries) {
                ZipEntry entry = file.getEntry(name);
                if (entry == null) {
                    return "03>>01";
                }
                if (zipOut != null) {
                    zipOut.putNextEntry(new ZipEntry(name));
                }
                try (InputStream in = file.getInputStream(entry)) {
                    LocalCcd.copy(in, zipOut == null ? out : zipOut);
                }
            }
            if (zipOut != null) {
                zipOut.finish();
            }
        }
        return "02>>" + new JSONObject().put("fileSize", target.length()).put("fileList", new JSONArray().put(
                new JSONObject().put("FileName", target.getName()).put("DownloadPath", ".ZipBridge/" + target.getName())));
    }

    /** Writes a text file of the PC as a one-page PDF to .PDFConverter/NAME.pdf. */
    private static String pdf(File pc, String path) throws Exception {
        File file = new File(pc, path);
        if (!file.isFile() || !file.getName().toLowerCase().endsWith(".txt")) {
            return "0x2>>0x2>>" + path;
        }
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td");
        for (String line : new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").split("\r?\n")) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        String name = ".PDFConverter/" + file.getName().replaceAll("\\.[^.]*$", "") + ".pdf";
        File target = new File(pc, name);
        target.getParentFile().mkdirs();
        java.nio.file.Files.write(target.toPath(), out.toString().getBytes("ISO-8859-1"));
        return "0x0>>" + target.length() + ">>" + name;
    }
}
