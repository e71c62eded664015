package com.gardavex.hlsc.m3u8.server;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

/** Serves files by path on 127.0.0.1; after encrypt(), AES-encrypted so other apps get nothing playable. */
public class EncryptM3U8Server extends NanoHTTPD {
    private final byte[] mKey = new byte[16];
    private volatile boolean mEncrypt;

    public EncryptM3U8Server() {
        // Port 0 lets the system choose a free port; URLs built before execute starts the server
        // have no real port.
        super("127.0.0.1", 0);
        new SecureRandom().nextBytes(mKey);
    }

    public void execute() {
        try {
            if (!isAlive()) {
                // The second argument runs the server on a daemon thread, so it does not keep the
                // process alive.
                start(SOCKET_READ_TIMEOUT, true);
            }
        } catch (Exception e) {
            Log.e("EncryptM3U8Server", "not started", e);
        }
    }

    public String createLocalHttpUrl(String path) {
        // The path must be a file's absolute path. The playlist's bare segment names then resolve
        // to files in the same folder.
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    public void encrypt() {
        mEncrypt = true;
    }

    public void decrypt() {
        mEncrypt = false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (mEncrypt) {
                // PKCS5 padding grows the data to the next multiple of 16, so 100 bytes become
                // 112; the response length is taken after encryption.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"));
                data = cipher.doFinal(data);
            }
            String type = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t";
            return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(data), data.length);
        } catch (Exception e) {
            // Any failure, a missing file or a cipher error, becomes a 404 carrying the exception
            // text.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, e.toString());
        }
    }
}
