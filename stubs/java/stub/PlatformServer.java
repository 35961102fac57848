/*
 * Stand-in for the PriveRex e-signature platform: a small working replacement of the server that
 * the SDK talks to (BaseSdo.getPriveRexResponseBody), answering only the calls the SDK makes, with
 * every answer computed from what was sent and stored in memory. The request sign is not checked
 * (the platform's sign-in is not rebuilt), nor is the sign page (/dist_v3/index.html): the
 * signer's drawing is taken by a POST of the PNG to /page/signatureImage/user/upload/tmp2?data=...
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.PlatformServer -Dexec.args=8090
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.io.StreamUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;

public class PlatformServer {
    /** The platform's own certificate, used by MixedSdk.contractLock. */
    public static final String PLATFORM_CERT = "WOSIGN-10-2015081511111111";
    private static final String UPLOAD_PATH = "/page/signatureImage/user/upload/tmp2";
    /** Ids stay unique across servers in one JVM: the SDK caches users and files by id. */
    private static final AtomicLong IDS = new AtomicLong(1000);

    private interface Handler {
        Object handle(JSONObject body, Map<String, String> query) throws Exception;
    }

    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<Long, JSONObject> usersById = new HashMap<Long, JSONObject>();
    private final Map<String, JSONObject> credentials = new HashMap<String, JSONObject>();
    private final Map<String, PlatformCa> certs = new HashMap<String, PlatformCa>();
    private final Map<String, String> newestCerts = new HashMap<String, String>();
    private final Map<String, JSONObject> tasks = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> files = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> contracts = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, JSONObject>> signers = new HashMap<String, Map<String, JSONObject>>();
    private final Map<String, byte[]> drawings = new HashMap<String, byte[]>();
    private final PlatformCa tsa;

    private PlatformServer() throws Exception {
        certs.put(PLATFORM_CERT, PlatformCa.issue(PLATFORM_CERT, PlatformCa.nextSerial(), false));
        tsa = PlatformCa.issue("PriveRex TSA", PlatformCa.nextSerial(), true);

        routes.put("/user/reg", (b, q) -> {
            String account = b.getString("account");
            if (users.containsKey(account)) {
                throw new Refused("account already registered: " + account);
            }
            JSONObject user = new JSONObject();
            long userId = IDS.incrementAndGet();
            user.put("userId", userId);
            user.put("account", account);
            user.put("name", b.getString("name"));
            user.put("email", b.getString("email"));
            user.put("mobile", b.getString("mobile"));
            user.put("userType", b.getIntValue("userType"));
            users.put(account, user);
            usersById.put(userId, user);
            return user;
        });
        routes.put("/user/baseInfo", (b, q) -> user(b.getString("account")));
        routes.put("/user/getUser", (b, q) -> found(usersById.get(b.getLong("userId")), "user not found"));
        routes.put("/user/setPersonalCredential", (b, q) -> setCredential("personal", b));
        routes.put("/user/getPersonalCredential", (b, q) -> getCredential("personal", b));
        routes.put("/user/setEnterpriseCredential", (b, q) -> setCredential("enterprise", b));
        routes.put("/user/getEnterpriseCredential", (b, q) -> getCredential("enterprise", b));

        routes.put("/user/async/applyCert/submit", (b, q) -> {
            String account = user(b.getString("account")).getString("account");
            String certType = b.getString("certType");
            long serial = PlatformCa.nextSerial();
            String certNo = certType + "-" + serial;
            certs.put(certNo, PlatformCa.issue(account, serial, false));
            newestCerts.put(account + "::" + certType, certNo);
            JSONObject task = new JSONObject();
            task.put("taskId", String.valueOf(IDS.incrementAndGet()));
            task.put("account", account);
            task.put("status", "issued");
            task.put("cert", certNo);
            tasks.put(task.getString("taskId"), task);
            JSONObject data = new JSONObject();
            data.put("taskId", task.getString("taskId"));
            return data;
        });
        routes.put("/user/async/applyCert/status", (b, q) -> {
            JSONObject task = found(tasks.get(b.getString("taskId")), "task not found");
            if (!task.getString("account").equals(b.getString("account"))) {
                throw new Refused("task not found");
            }
            return task;
        });
        routes.put("/user/getCert", (b, q) -> {
            user(b.getString("account"));
            JSONObject data = new JSONObject();
            data.put("cert", found(newestCerts.get(b.getString("account") + "::" + b.getString("certType")),
                    "certificate not found"));
            return data;
        });

        routes.put("/file/register/sdk", (b, q) -> {
            JSONObject meta = new JSONObject(new LinkedHashMap<String, Object>(b));
            meta.put("ownerUserId", user((String) meta.remove("account")).getLong("userId"));
            meta.put("fid", String.valueOf(IDS.incrementAndGet()));
            files.put(meta.getString("fid"), meta);
            return meta;
        });
        routes.put("/file/meta/sdk", (b, q) -> file(b.getString("fid")));
        routes.put("/finger/getShdfFinger", (b, q) -> {
            JSONObject data = new JSONObject();
            data.put("finger", DigestUtils.sha256Hex(b.getString("dataMd5") + ":" + b.getString("dataLength")));
            return data;
        });

        routes.put("/contract/create", (b, q) -> {
            JSONObject contract = new JSONObject();
            contract.put("contractId", String.valueOf(IDS.incrementAndGet()));
            contract.put("sender", user(b.getString("account")).getString("account"));
            contract.put("fid", file(b.getString("fid")).getString("fid"));
            contract.put("title", b.getString("title"));
            contract.put("description", b.getString("description"));
            contract.put("expireTime", b.getString("expireTime"));
            contract.put("ffinger", b.getString("ffinger"));
            contract.put("status", "signing");
            contracts.put(contract.getString("contractId"), contract);
            signers.put(contract.getString("contractId"), new LinkedHashMap<String, JSONObject>());
            JSONObject data = new JSONObject();
            data.put("contractId", contract.getString("contractId"));
            return data;
        });
        routes.put("/contract/addSigner", (b, q) -> addSigner(contract(b), b.getString("signer")));
        routes.put("/contract/addSigners", (b, q) -> {
            JSONObject contract = contract(b);
            for (Object signer : b.getJSONArray("signers")) {
                addSigner(contract, (String) signer);
            }
            return null;
        });
        routes.put("/contract/getInfo", (b, q) -> {
            JSONObject info = new JSONObject(new LinkedHashMap<String, Object>(contract(b)));
            info.put("pages", file(info.getString("fid")).getIntValue("fpages"));
            return info;
        });
        routes.put("/contract/getSignerStatus", (b, q) -> {
            JSONObject data = new JSONObject();
            for (JSONObject signer : signers.get(contract(b).getString("contractId")).values()) {
                data.put(signer.getString("account"), signer.getString("status"));
            }
            return data;
        });
        routes.put("/contract/getSignHash", (b, q) -> {
            JSONObject data = new JSONObject();
            data.put("signHash", found(certs.get(b.getString("cert")), "certificate not found")
                    .signHash(b.getString("fileHash")));
            return data;
        });
        routes.put("/contract/sign", (b, q) -> {
            JSONObject contract = contract(b);
            JSONObject signer = signer(contract, b.getString("signer"));
            contract.put("fid", file(b.getString("fid")).getString("fid"));
            signer.put("status", "signed");
            signer.put("signaturePositions", b.getJSONArray("signaturePositions"));
            signer.put("cert", b.getString("cert"));
            signer.put("certType", b.getString("certType"));
            return null;
        });
        routes.put("/contract/refuse", (b, q) -> {
            JSONObject signer = signer(contract(b), b.getString("signer"));
            signer.put("status", "refused");
            signer.put("refuseReason", b.getString("refuseReason"));
            return null;
        });
        routes.put("/contract/finish", (b, q) -> {
            JSONObject contract = contract(b);
            contract.put("fid", file(b.getString("fid")).getString("fid"));
            contract.put("ffinger", b.getString("ffinger"));
            contract.put("status", "finished");
            return null;
        });
        routes.put("/contract/setFid", (b, q) -> {
            contract(b).put("fid", file(b.getString("fid")).getString("fid"));
            return null;
        });
        routes.put("/contract/setSignerConfig", (b, q) -> {
            signer(contract(b), b.getString("account")).put("config", b);
            return null;
        });
        routes.put("/contract/getSignerConfig", (b, q) -> found(
                signer(contract(b), b.getString("account")).getJSONObject("config"), "signer config not set"));
        routes.put("/page/signatureImage/user/download/tmp2", (b, q) -> {
            JSONObject data = new JSONObject();
            data.put("signatureImage", Base64.getEncoder().encodeToString(
                    found(drawings.get(drawingKey(q)), "no signature image drawn")));
            return data;
        });
    }

    public static HttpServer start(int port) throws Exception {
        PlatformServer platform = new PlatformServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", platform::serve);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("PriveRex platform stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        byte[] body = StreamUtil.inputStreamToArray(exchange.getRequestBody());
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        JSONObject answer = new JSONObject();
        try {
            if ("/timestamp".equals(path)) {
                reply(exchange, 200, "application/timestamp-reply", tsa.timeStamp(body));
                return;
            }
            Object data = null;
            if (UPLOAD_PATH.equals(path)) {
                drawings.put(drawingKey(query), body);
            } else if (routes.containsKey(path)) {
                data = routes.get(path).handle(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), query);
            } else {
                reply(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.put("errno", 0);
            answer.put("errmsg", "");
            answer.put("data", data);
        } catch (Refused e) {
            answer.put("errno", 1);
            answer.put("errmsg", e.getMessage());
        } catch (Exception e) {
            answer.put("errno", 500);
            answer.put("errmsg", e.toString());
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] content)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    private static <T> T found(T value, String message) {
        if (value == null) {
            throw new Refused(message);
        }
        return value;
    }

    private JSONObject user(String account) {
        return found(users.get(account), "user not found: " + account);
    }

    private JSONObject file(String fid) {
        return found(files.get(fid), "file not found: " + fid);
    }

    private JSONObject contract(JSONObject body) {
        return found(contracts.get(body.getString("contractId")), "contract not found: " + body.getString("contractId"));
    }

    private JSONObject signer(JSONObject contract, String account) {
        return found(signers.get(contract.getString("contractId")).get(account), "not a signer of the contract: " + account);
    }

    private Object addSigner(JSONObject contract, String account) {
        user(account);
        Map<String, JSONObject> contractSigners = signers.get(contract.getString("contractId"));
        if (!contractSigners.containsKey(account)) {
            JSONObject signer = new JSONObject();
            signer.put("account", account);
            signer.put("status", "waiting");
            contractSigners.put(account, signer);
        }
        return null;
    }

    private Object setCredential(String kind, JSONObject body) {
        credentials.put(kind + "::" + user(body.getString("account")).getString("account"), body);
        return null;
    }

    private Object getCredential(String kind, JSONObject body) {
        return found(credentials.get(kind + "::" + body.getString("account")), "credential not set");
    }

    /** The sign page's data parameter names the contract and the signer whose drawing it is. */
    private String drawingKey(Map<String, String> query) {
        JSONObject page = JSON.parseObject(new String(Base64.getDecoder().decode(found(query.get("data"), "no data")),
                StandardCharsets.UTF_8));
        JSONObject contract = found(contracts.get(page.getString("contractId")), "contract not found");
        return contract.getString("contractId") + "/" + signer(contract, page.getString("signer")).getString("account");
    }
}
