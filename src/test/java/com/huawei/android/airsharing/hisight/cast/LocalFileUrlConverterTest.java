/*
 * Checks that LocalFileUrlConverter serves a local file over HTTP to a sink, encrypted. Setup
 * writes a 100-byte file and converts its path into a "local:" string whose Base64 tail is the
 * served http URL. Each test then opens a raw socket to that URL's host and port, sends a GET, and
 * reads until the server closes. It splits the header from the body and decrypts the body with
 * AES/CTR. A missing nonce or an unknown path must close the connection with no reply.
 */
package com.huawei.android.airsharing.hisight.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFileUrlConverterTest {
    /**
     * Also set as the sink's session key in setup, so the server and decrypt start the counter at
     * the same block.
     */
    private static final byte[] SESSION_KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    // The sink's nonce is the stream key; the session key is the counter's start.
    private static final byte[] NONCE = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    /**
     * Each byte equals its index, so any served range can be checked by position: bytes 10 to 29
     * hold the values 10 to 29.
     */
    private final byte[] content = new byte[100];
    private LocalFileUrlConverter converter;
    private URL url;

    @Before
    public void castLocalFile() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), content);
        HiSightDevice sink = new HiSightDevice("Sink", "", 7, InetAddress.getLoopbackAddress().getHostAddress(), 1);
        sink.setSessionKey(SESSION_KEY);
        ParamInfo negotiated = new ParamInfo();
        negotiated.setSinkType(1);
        converter = new LocalFileUrlConverter(sink, negotiated);

        // An app names a local file by its path from the root, which is the working directory of
        // the process on the phone; here the file lies under the build's working directory.
        String local = converter.convertUrlIfNeeded(0, "/" + file.getPath(), false);
        assertTrue(local, local.startsWith("local:"));
        // Drops the six characters of "local:" and decodes the rest to the URL the server listens
        // on.
        url = new URL(new String(Base64.getDecoder().decode(local.substring(6)), StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        converter.stop();
    }

    @Test
    public void rangeOfLocalFileIsServedEncrypted() throws Exception {
        String[] reply = get(url.getPath(), "X-Nonce: " + Base64.getEncoder().encodeToString(NONCE)
                + "\r\nRange: bytes=10-29");
        assertTrue(reply[0], reply[0].startsWith("HTTP/1.1 206"));
        // 20 is 29 - 10 + 1, since the range includes both ends.
        assertTrue(reply[0], reply[0].contains("Content-Length: 20"));
        // The number after the slash is the whole file's length.
        assertTrue(reply[0], reply[0].contains("Content-Range: bytes 10-29/100"));
        // Decrypting with a fresh counter shows that a range's body is encrypted from the
        // counter's start, not from its offset in the file.
        assertArrayEquals(Arrays.copyOfRange(content, 10, 30), decrypt(reply[1]));
    }

    @Test
    public void wholeFileWithoutRange() throws Exception {
        String[] reply = get(url.getPath(), "X-Nonce: " + Base64.getEncoder().encodeToString(NONCE));
        assertTrue(reply[0], reply[0].startsWith("HTTP/1.1 200 OK"));
        assertArrayEquals(content, decrypt(reply[1]));
    }

    @Test
    public void unknownFileOrMissingNonceIsClosedUnanswered() throws Exception {
        // An empty header means the server closed the socket without sending a byte.
        assertEquals("", get("/files/unknown", "X-Nonce: " + Base64.getEncoder().encodeToString(NONCE))[0]);
        assertEquals("", get(url.getPath(), "Range: bytes=0-9")[0]);
    }

    @Test
    public void requestArrivingInTwoSegmentsIsServed() throws Exception {
        // The request line arrives alone and the headers 300 ms later, so the server must wait for
        // the blank line before it answers.
        String[] reply = exchange("GET " + url.getPath() + " HTTP/1.1\r\n",
                "X-Nonce: " + Base64.getEncoder().encodeToString(NONCE) + "\r\n\r\n");
        assertTrue(reply[0], reply[0].startsWith("HTTP/1.1 200 OK"));
        assertArrayEquals(content, decrypt(reply[1]));
    }

    /** Sends one request as the sink does and returns the header and the body (Latin-1). */
    private String[] get(String path, String headers) throws Exception {
        return exchange("GET " + path + " HTTP/1.1\r\n" + headers + "\r\n\r\n");
    }

    /** Sends the request in the given segments, a pause apart, and returns the header and the body. */
    private String[] exchange(String... segments) throws Exception {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream os = socket.getOutputStream();
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    // The pause lets each segment reach the server in a separate read.
                    Thread.sleep(300);
                }
                os.write(segments[i].getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads until end of stream, so each exchange returns only once the server closes the
            // connection.
            while ((n = is.read(buffer)) > 0) {
                all.write(buffer, 0, n);
            }
            // Latin-1 maps each byte to one char and back, so the encrypted body reaches decrypt
            // unchanged.
            String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
            // Splits at the first pair of line separators. With none, the whole reply counts as
            // header and the body is empty.
            int split = text.indexOf(System.lineSeparator() + System.lineSeparator());
            if (split < 0) {
                return new String[] {text, ""};
            }
            // Skips both separators, so the body starts at its first byte.
            return new String[] {text.substring(0, split), text.substring(split + 2 * System.lineSeparator().length())};
        }
    }

    private static byte[] decrypt(String body) throws Exception {
        // NoPadding keeps the length: 20 encrypted bytes decrypt to 20.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NONCE, "AES"), new IvParameterSpec(SESSION_KEY));
        return cipher.doFinal(body.getBytes(StandardCharsets.ISO_8859_1));
    }
}
