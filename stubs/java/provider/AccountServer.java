package provider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the provider's account server, which NewUserReg calls (the real one is not in
 * reach). It listens on loopback and answers the requests the app makes, from their own fields:
 * - the sign-up GET that the "new_user_reg_uri" template builds (query fields username, password,
 *   email, name, phone): creates the account; with a phone number it sends a verification code
 *   by "SMS" (kept in {@link #sms}) and names it in the answer, which SmsCodeVerify checks;
 * - the XML-RPC createAccount call that brand 57 appends to its URI (members username,
 *   voip_password, web_password, authname): creates the account, answers a methodResponse;
 * - the DID request of the account-type dialog (query count=N): reserves N free numbers and
 *   answers "OK phonenumber is n1,n2,...".
 * The request line is read as it comes, since the XML-RPC call puts unencoded XML in the URL.
 * Run alone: {@code java stubs/java/provider/AccountServer.java [port]}.
 */
public final class AccountServer implements Runnable {

    /** Created accounts: username to {password, email, name, phone, state}. */
    public final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** The last code texted to each phone number. */
    public final Map<String, String> sms = new LinkedHashMap<>();
    /** The numbers reserved by DID requests. */
    public final List<String> dids = new ArrayList<>();
    private final ServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    private long nextDid = 3610001;

    public AccountServer(int port) throws Exception {
        socket = new ServerSocket(port, 20, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "AccountServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws Exception {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) { }
                if (line == null) continue;
                int a = line.indexOf(' '), b = line.lastIndexOf(" HTTP/");
                String body = answer(b > a ? line.substring(a + 1, b) : "");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + data.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(data);
                out.flush();
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    synchronized String answer(String target) throws Exception {
        String decoded = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8");
        if (decoded.contains("<methodCall>")) return xmlRpc(decoded);
        Map<String, String> q = query(target);
        if (q.containsKey("count")) {
            int count = Integer.parseInt(q.get("count").trim());
            if (count < 1 || count > 10) return "ERROR, invalid count";
            StringBuilder reserved = new StringBuilder();
            for (int i = 0; i < count; i++) {
                dids.add(Long.toString(nextDid));
                reserved.append(i > 0 ? "," : "").append(nextDid++);
            }
            return "OK phonenumber is " + reserved;
        }
        return create(q.get("username"), q.get("password"), q.get("email"), q.get("name"), q.get("phone"));
    }

    private String create(String user, String password, String email, String name, String phone) {
        if (user == null || user.length() < 2 || password == null || password.length() < 2) return "ERROR, username and password are required";
        if (accounts.containsKey(user)) return "ERROR, username " + user + " already exists";
        boolean verify = phone != null && phone.length() > 2;
        accounts.put(user, new String[]{password, email, name, phone, verify ? "unverified" : "active"});
        if (!verify) return "OK, account " + user + " created";
        String code = Integer.toString(100000 + random.nextInt(900000));
        sms.put(phone, code);
        return "OK, account " + user + " created; verification code " + code + " sent to " + phone;
    }

    private String xmlRpc(String xml) {
        Matcher m = Pattern.compile("<methodName>(.*?)</methodName>").matcher(xml);
        if (!m.find() || !m.group(1).equals("createAccount")) return fault(1, "unknown method");
        Map<String, String> members = new LinkedHashMap<>();
        Matcher mm = Pattern.compile("<member><name>(.*?)</name><value><\\w+>(.*?)</\\w+></value></member>").matcher(xml);
        while (mm.find()) members.put(mm.group(1), mm.group(2));
        String result = create(members.get("username"), members.get("voip_password"), "", "", "");
        if (result.startsWith("ERROR")) return fault(2, result);
        accounts.get(members.get("username"))[2] = members.get("authname");
        return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
                + "<member><name>result</name><value><string>OK</string></value></member>"
                + "<member><name>i_account</name><value><int>" + accounts.size() + "</int></value></member>"
                + "</struct></value></param></params></methodResponse>";
    }

    private static String fault(int code, String text) {
        return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>" + code
                + "</int></value></member><member><name>faultString</name><value><string>" + text
                + "</string></value></member></struct></value></fault></methodResponse>";
    }

    private static Map<String, String> query(String target) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        int i = target.indexOf('?');
        if (i < 0) return q;
        for (String pair : target.substring(i + 1).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) q.put(pair.substring(0, e).toLowerCase(), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("account server on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
