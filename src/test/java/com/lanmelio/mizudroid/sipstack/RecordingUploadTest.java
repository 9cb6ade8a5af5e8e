package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recordings and files to and from loopback HTTP and FTP servers standing in for the provider's. */
@RunWith(RobolectricTestRunner.class)
public class RecordingUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SipApi api;
    private PhoneCore engine;
    private HttpServer http;
    private final Map<String, String> httpSeen = new ConcurrentHashMap<>();
    private Ftp ftp;

    @Before
    public void setUp() throws Exception {
        api = new SipApi(RuntimeEnvironment.getApplication(), null);
        api.engine = engine = new PhoneCore(RuntimeEnvironment.getApplication(), null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] in = readAll(ex.getRequestBody());
            httpSeen.put("path", ex.getRequestURI().getPath());
            httpSeen.put("method", ex.getRequestMethod());
            httpSeen.put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            httpSeen.put("callid", String.valueOf(ex.getRequestHeaders().getFirst("X-callid")));
            httpSeen.put("body", new String(in, StandardCharsets.ISO_8859_1));
            byte[] out = ("answer " + ex.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        ftp = new Ftp("rec", "secret");
    }

    @After
    public void tearDown() throws Exception {
        http.stop(0);
        ftp.socket.close();
    }

    private String httpUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    private String events() { synchronized (engine.eventQueue) { return engine.eventQueue.toString(); } }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private File recording(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), "RIFF....WAVEfmt recorded audio".getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    // over HTTP: the recording goes as multipart (a "param" field, then the file part with its
    // audio type and the bytes, closed by the boundary) to the upload setting's URL, with the
    // call's headers, and the VREC status tells the bytes sent
    @Test
    public void recordingUploadsAsMultipartAndReportsVrec() throws Exception {
        File f = recording("call1.gsm");
        engine.uploadUrl = httpUrl() + "/rec/FILENAME";
        new HttpFileUploader(f.getPath(), f.getName(), engine, 3, "cid-7", "alice", "alice", "bob").run();

        assertEquals("/rec/call1.gsm", httpSeen.get("path"));
        assertEquals("POST", httpSeen.get("method"));
        assertEquals("cid-7", httpSeen.get("callid"));
        String b = httpSeen.get("type").substring(httpSeen.get("type").indexOf("boundary=") + 9);
        assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"param\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nfilename\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"call1.gsm\"\r\nContent-Type: audio/x-gsm\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nRIFF....WAVEfmt recorded audio\r\n--" + b + "--\r\n", httpSeen.get("body"));
        assertTrue(events(), events().contains("VREC,-1,3,3," + engine.uploadUrl.replace("FILENAME", "call1.gsm") + ",uploaded 30 bytes,AUTO"));
        assertTrue(f.exists());

        // a server that refuses the upload leaves the recording that remove mode 2 deletes after an upload
        http.createContext("/full", ex -> {
            readAll(ex.getRequestBody());
            ex.sendResponseHeaders(507, -1);
            ex.close();
        });
        engine.uploadUrl = httpUrl() + "/full/FILENAME";
        new HttpFileUploader(f.getPath(), f.getName(), engine, 2, "cid-8", "alice", "alice", "bob").run();
        assertTrue(events(), events().contains(",upload rejected 507,AUTO"));
        assertTrue(f.exists());
    }

    // over FTP: uploadRecordings sends the file with the credentials the upload setting names;
    // the server sees USER, PASS, binary type and STOR of the file's name (the THEFILE tag), and the status line
    // keeps the credentials out; wrong credentials are refused by the server
    @Test
    public void recordingUploadsOverFtpAndAWrongPasswordIsRefused() throws Exception {
        File f = recording("call2.wav");
        engine.uploadUrl = "ftp://rec:secret@127.0.0.1:" + ftp.socket.getLocalPort() + "/THEFILE";
        assertTrue(api.uploadRecordings(f.getPath(), "alice"));
        await("the stored file", () -> ftp.files.containsKey("call2.wav") && events().contains("VREC"));
        assertEquals("RIFF....WAVEfmt recorded audio", ftp.files.get("call2.wav"));
        assertEquals(List.of("USER rec", "PASS secret", "TYPE I", "PASV", "STOR call2.wav"), ftp.commands.stream()
                .filter(x -> !x.startsWith("EPSV") && !x.equals("QUIT")).collect(java.util.stream.Collectors.toList()));
        assertTrue(events(), events().contains("VREC,-1,3,2,@127.0.0.1:" + ftp.socket.getLocalPort() + "/call2.wav;type=i,uploaded 30 bytes,USER"));
        assertFalse(events().contains("secret"));

        engine.uploadUrl = "ftp://rec:guess@127.0.0.1:" + ftp.socket.getLocalPort() + "/FILENAME";
        engine.eventQueue.setLength(0);
        api.uploadRecordings(f.getPath(), "");
        await("the refusal", () -> events().contains("VREC"));
        assertTrue(events(), events().startsWith("VREC,-1,4,2,"));
        assertTrue(ftp.commands.contains("PASS guess"));

        // with no upload setting the code builds its own server's URL from its hidden credentials,
        // which stay undecoded: no server is reached and the status tells the error
        engine.uploadUrl = "";
        engine.ftpMode = 2;
        engine.ftpHost = "127.0.0.1";
        engine.eventQueue.setLength(0);
        api.uploadRecordings(f.getPath(), "");
        await("the error", () -> events().contains("VREC"));
        assertTrue(events(), events().startsWith("VREC,-1,4,2,@127.0.0.1:27/call2.wav;type=i,upload error"));
    }

    // recordings are deleted on request, other files stay; recording itself needs the licence
    @Test
    public void delRecFilesRemovesRecordingsAndRecordingIsRefusedWithoutLicence() throws Exception {
        File dir = new File(engine.getRecordingDir());
        dir.mkdirs();
        File wav = new File(dir, "a.wav"), mp3 = new File(dir, "b.mp3"), txt = new File(dir, "c.txt");
        for (File f : new File[] {wav, mp3, txt}) Files.write(f.toPath(), new byte[] {1});
        assertTrue(api.delRecFiles());
        assertFalse(wav.exists());
        assertFalse(mp3.exists());
        assertTrue(txt.exists());

        assertFalse(api.voiceRecord(1, 1, "localfile"));
    }

    // a file saved locally loads back; a remote file is fetched from the FTP server into the data directory
    @Test
    public void remoteFileIsFetched() throws Exception {
        engine.dataDir = engine.workDir = tmp.getRoot().getPath() + "/";
        assertTrue(api.saveFile("local.txt", "saved text"));
        assertEquals("saved text", api.loadFile("local.txt"));
        engine.defaultUrl = "ftp://rec:secret@127.0.0.1:" + ftp.socket.getLocalPort() + "/FILENAME";
        ftp.files.put("remote.txt", "remote contents");
        assertTrue(api.loadFileRemote("remote.txt"));
        File got = new File(tmp.getRoot(), "remote.txt");
        await("the fetched file", () -> events().contains("FILE,"));
        assertEquals("remote contents", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        assertTrue(ftp.commands.contains("RETR remote.txt"));
    }

    // GET and POST hand back the server's body, a remote file is read through the setting's
    // URL, a failed request (no server, an HTTP error) gives the code's error; the async request answers as an event
    @Test
    public void httpHelpersReturnTheServersBodyOrTheError() throws Exception {
        assertEquals("answer GET ", api.httpGet(httpUrl() + "/g"));
        assertEquals("answer POST a=1", api.httpRequest(httpUrl() + "/p", "a=1"));
        assertTrue(api.httpPost(httpUrl() + "/p", "b=2"));
        assertEquals("b=2", httpSeen.get("body"));
        engine.remoteFileUrl = httpUrl() + "/files/";
        assertEquals("answer GET ", api.loadFileRemoteSync("x.txt"));
        assertEquals("/files/x.txt", httpSeen.get("path"));

        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertTrue(api.httpGet("http://127.0.0.1:" + closed + "/").startsWith("ERROR,"));
        assertFalse(api.httpPost("http://127.0.0.1:" + closed + "/", "x"));
        http.createContext("/missing", ex -> {      // an error page's body is no answer
            ex.sendResponseHeaders(404, 9);
            ex.getResponseBody().write("not found".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        assertFalse(api.httpPost(httpUrl() + "/missing", "x"));

        assertTrue(api.httpRequestAsync(httpUrl() + "/a", "q=1"));
        await("the answer", () -> events().contains("ANSWER,RESULT:answer POST q=1, REQUEST:" + httpUrl() + "/a,EOFANSWER"));
        assertTrue(api.httpRequestAsync("http://127.0.0.1:" + closed + "/", ""));
        await("the failed answer", () -> events().contains("ANSWER,RESULT:ERROR: no answers, REQUEST:http://127.0.0.1:" + closed + "/,EOFANSWER"));
    }

    /** A minimal FTP server: one user, passive mode, STOR and RETR kept in memory. */
    static final class Ftp {
        final ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        final List<String> commands = new CopyOnWriteArrayList<>();
        final Map<String, String> files = new ConcurrentHashMap<>();

        Ftp(String user, String password) throws Exception {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket c = socket.accept();
                        new Thread(() -> serve(c, user, password)).start();
                    }
                } catch (Exception closed) { }
            });
            t.setDaemon(true);
            t.start();
        }

        private void serve(Socket c, String user, String password) {
            ServerSocket data = null;
            try (Socket s = c) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("220 ready\r\n");
                out.flush();
                String u = "";
                boolean in_ = false;
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                    String cmd = line.split(" ")[0].toUpperCase(), arg = line.substring(cmd.length()).trim();
                    String reply;
                    if (cmd.equals("USER")) { u = arg; reply = "331 password"; }
                    else if (cmd.equals("PASS")) { in_ = u.equals(user) && arg.equals(password); reply = in_ ? "230 logged in" : "530 login incorrect"; }
                    else if (!in_) reply = "530 not logged in";
                    else if (cmd.equals("TYPE")) reply = "200 type set";
                    else if (cmd.equals("PASV")) {
                        data = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
                        reply = "227 passive (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
                    } else if (cmd.equals("STOR") && data != null) {
                        try (Socket d = data.accept()) {
                            out.print("150 send\r\n");
                            out.flush();
                            files.put(arg, new String(readAll(d.getInputStream()), StandardCharsets.ISO_8859_1));
                        }
                        reply = "226 stored";
                    } else if (cmd.equals("RETR") && data != null && files.containsKey(arg)) {
                        try (Socket d = data.accept()) {
                            out.print("150 sending\r\n");
                            out.flush();
                            d.getOutputStream().write(files.get(arg).getBytes(StandardCharsets.ISO_8859_1));
                        }
                        reply = "226 sent";
                    } else if (cmd.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); return; }
                    else reply = cmd.equals("RETR") ? "550 no such file" : "502 not implemented";
                    out.print(reply + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
            } finally {
                try { if (data != null) data.close(); } catch (Exception e) { }
            }
        }
    }
}
