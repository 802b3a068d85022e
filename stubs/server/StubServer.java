/*
 * Stand-in for the app's servers: the print server (product prices, orders, order query, order count
 * reports, coupons and pay, Alipay configuration, block upload of the works), the share server and the
 * version server. One JDK HttpServer on 127.0.0.1:8765, which src/main/resources/config.properties points
 * at. State lives in memory and in files under a temp data dir; coupons, orders and newer releases start
 * empty. Prices come from the app's src/main/assets/BookProducts.xml, the app's own version from
 * src/main/AndroidManifest.xml (both read from the working directory, the repository root).
 * Run by hand: java stubs/server/StubServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	public static final int PORT = 8765;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	/** Shipping fee while the goods of an order cost less than FREE_SHIPPING_FROM; free from there on. */
	public static final double SHIPPING_FEE = 10;
	public static final double FREE_SHIPPING_FROM = 200;
	/** Days from the order to the expected delivery. */
	public static final int DELIVERY_DAYS = 7;

	/** The key PayActivity decrypts the Alipay configuration with. */
	private static final String DES_KEY = "DES_KEY_PLACEHOLDER";
	private static final Pattern ITEM = Pattern.compile("orderitemvos\\[(\\d+)\\]\\.productid");

	private static StubServer instance;

	/** The running server when this class was loaded by another class loader (a Robolectric sandbox). */
	private Object real;
	private File dataDir;
	private File partDir;
	private File doneDir;
	private File shareDir;
	private File releaseDir;
	private String privateKey;

	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, Order> works = new HashMap<String, Order>();
	private final Map<String, String> uploadedWorks = new HashMap<String, String>();
	private final Map<String, Coupon> coupons = new HashMap<String, Coupon>();
	private final List<File> shares = new ArrayList<File>();
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private String[] release;
	private int orderSeq;
	private int fileSeq;

	private static class Order {
		String id;
		Map<String, String> fields;
		List<String[]> works = new ArrayList<String[]>();
		double total;
		boolean paid;
	}

	private static class Coupon {
		double value;
		String orderId;
	}

	private StubServer(Object real) {
		this.real = real;
	}

	private StubServer() throws Exception {
		dataDir = Files.createTempDirectory("stubserver").toFile();
		partDir = new File(dataDir, "partial");
		doneDir = new File(dataDir, "uploads");
		shareDir = new File(dataDir, "share");
		releaseDir = new File(dataDir, "release");
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		privateKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded());
		reset();
	}

	/** Starts the server once in this process on 127.0.0.1:8765 and returns the running instance. */
	public static synchronized StubServer start() {
		if (instance != null)
			return instance;
		try {
			// Each Robolectric sandbox loads its own copy of this class; all copies share the one server
			// that the system class loader's copy runs.
			Class<?> system = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			if (system != StubServer.class) {
				instance = new StubServer(system.getMethod("start").invoke(null));
				return instance;
			}
		} catch (ClassNotFoundException e) {
			// not on the system class path: this copy runs the server
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			final StubServer stub = new StubServer();
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", ex -> stub.serve(ex));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it, so the
			// server never keeps a test or StartApp JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			instance = stub;
			return stub;
		} catch (Exception e) {
			throw new IllegalStateException("stub server cannot start on port " + PORT, e);
		}
	}

	/** Runs the server until the process is killed. */
	public static void main(String[] args) throws InterruptedException {
		StubServer stub = start();
		System.out.println("StubServer on " + BASE + ", data in " + stub.dataDir);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Clears orders, coupons, uploads, shares and reports, and sets the release back to the app's own version. */
	public synchronized void reset() {
		if (real != null) {
			call("reset");
			return;
		}
		orders.clear();
		works.clear();
		uploadedWorks.clear();
		coupons.clear();
		shares.clear();
		reports.clear();
		for (File dir : new File[] { partDir, doneDir, shareDir, releaseDir }) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
			dir.mkdirs();
		}
		String own = appVersion();
		setRelease(own, own, "");
	}

	/** Adds a coupon (Preferential, QuickPay, MixPay, CancelCoupon) worth value. */
	public synchronized void addCoupon(String code, double value) {
		if (real != null) {
			call("addCoupon", code, value);
			return;
		}
		Coupon c = new Coupon();
		c.value = value;
		coupons.put(code, c);
	}

	/** Sets the release VersionCheck answers; its url serves a release file made for it. */
	public synchronized void setRelease(String version, String minSupportedVersion, String notes) {
		if (real != null) {
			call("setRelease", version, minSupportedVersion, notes);
			return;
		}
		String name = "pbandroid-" + version + ".apk";
		try {
			FileOutputStream out = new FileOutputStream(new File(releaseDir, name));
			byte[] line = ("pbandroid release " + version + "\n").getBytes(StandardCharsets.UTF_8);
			for (int n = 0; n < 256 * 1024; n += line.length)
				out.write(line);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		release = new String[] { version, minSupportedVersion, notes, BASE + "/release/" + name };
	}

	/** Ids of the orders the stub holds, oldest first. */
	public synchronized List<String> orderIds() {
		if (real != null)
			return call("orderIds");
		return new ArrayList<String>(orders.keySet());
	}

	/** The form fields OrderServer got for that order, or null for an unknown order. */
	public synchronized Map<String, String> orderFields(String orderId) {
		if (real != null)
			return call("orderFields", orderId);
		Order o = orders.get(orderId);
		return o == null ? null : Collections.unmodifiableMap(o.fields);
	}

	/** Whether the order is paid (QuickPay with a coupon covering its total). */
	public synchronized boolean isPaid(String orderId) {
		if (real != null)
			return call("isPaid", orderId);
		Order o = orders.get(orderId);
		return o != null && o.paid;
	}

	/** The order a coupon is applied to, or null while it is free or unknown. */
	public synchronized String couponOrder(String code) {
		if (real != null)
			return call("couponOrder", code);
		Coupon c = coupons.get(code);
		return c == null ? null : c.orderId;
	}

	/** The completed upload named &lt;orderid&gt;_&lt;worksn&gt;.zip, or null while it is not complete. */
	public synchronized File uploadedFile(String name) {
		if (real != null)
			return call("uploadedFile", name);
		File f = new File(doneDir, new File(name).getName());
		return f.exists() ? f : null;
	}

	/** Whether UploadedWorkUrl marked that work (worksn) as uploaded. */
	public synchronized boolean isWorkUploaded(String worksn) {
		if (real != null)
			return call("isWorkUploaded", worksn);
		return uploadedWorks.containsKey(worksn);
	}

	/** The share pictures ShareUpload kept, oldest first. */
	public synchronized List<File> shareFiles() {
		if (real != null)
			return call("shareFiles");
		return new ArrayList<File>(shares);
	}

	/** The form fields of each OrderCountServer report, oldest first. */
	public synchronized List<Map<String, String>> orderCountReports() {
		if (real != null)
			return call("orderCountReports");
		return new ArrayList<Map<String, String>>(reports);
	}

	@SuppressWarnings("unchecked")
	private <T> T call(String name, Object... args) {
		try {
			for (Method m : real.getClass().getMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
					return (T) m.invoke(real, args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException(name);
	}

	private void serve(HttpExchange ex) throws IOException {
		Object answer;
		try {
			Map<String, String> form = new LinkedHashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Map<String, String> fileNames = new HashMap<String, String>();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (ex.getRequestURI().getRawQuery() != null)
				parseForm(ex.getRequestURI().getRawQuery(), form);
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type, form, files, fileNames);
			else if (body.length > 0)
				parseForm(new String(body, StandardCharsets.UTF_8), form);
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			synchronized (this) {
				answer = route(path, form, files, fileNames);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = e;
		}
		byte[] out;
		String contentType;
		int status = 200;
		if (answer instanceof File) {
			out = Files.readAllBytes(((File) answer).toPath());
			contentType = "application/octet-stream";
		} else if (answer instanceof String) {
			String s = (String) answer;
			out = s.getBytes(StandardCharsets.UTF_8);
			contentType = s.startsWith("<") ? "text/xml; charset=UTF-8"
					: s.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
		} else {
			status = answer == null ? 404 : 500;
			out = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
			contentType = "text/plain; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Answers a request: a String (JSON, XML or text), a File to send, or null for 404. */
	private Object route(String[] p, Map<String, String> form, Map<String, byte[]> files,
			Map<String, String> fileNames) throws Exception {
		String where = p[0] + (p.length > 1 ? "/" + p[1] : "");
		String arg = p.length > 2 ? p[2] : null;
		if (where.equals("product/price") && arg != null) {
			Double price = prices().get(arg);
			return price == null ? fail("unknown product") : json("success", true, "price", price);
		} else if (where.equals("order/create")) {
			return createOrder(form);
		} else if (where.equals("order/query") && arg != null) {
			for (Order o : orders.values())
				if (arg.trim().equalsIgnoreCase(o.fields.get("email")))
					return json("success", true);
			return fail("no order for " + arg);
		} else if (where.equals("order/count")) {
			if (!orders.containsKey(form.get("orderid")))
				return fail("unknown order");
			reports.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(form)));
			return json("success", true);
		} else if (p[0].equals("coupon") || where.equals("pay/quick") || where.equals("pay/mix")) {
			return coupon(where, form);
		} else if (where.equals("pay/alipayconfigs")) {
			String config = json("partner", "2088000000000001", "selleremail", "seller@127.0.0.1", "privatekey",
					privateKey, "alipaynotifyurl", BASE + "/pay/alipaynotify");
			// PayActivity strips the first and last characters of the decrypted text.
			return json("alipayconfigs", Base64.getEncoder().encodeToString(des("[" + config + "]")));
		} else if (where.equals("upload/block")) {
			return uploadBlock(form, files, fileNames);
		} else if (where.equals("upload/size") && arg != null) {
			File done = new File(doneDir, new File(arg).getName());
			if (done.exists())
				return json("success", true, "uploadedsize", done.length());
			return json("success", false, "uploadedsize", new File(partDir, done.getName()).length());
		} else if (where.equals("upload/files") && arg != null) {
			return uploadedFile(arg);
		} else if (p[0].equals("work") && p.length == 3 && p[2].equals("uploaded")) {
			Order o = works.get(p[1]);
			if (o == null)
				return fail("unknown work");
			if (uploadedFile(o.id + "_" + p[1] + ".zip") == null)
				return fail("work file not uploaded");
			uploadedWorks.put(p[1], form.get("url"));
			return json("success", true);
		} else if (where.equals("share/upload")) {
			return uploadShare(form, files, fileNames);
		} else if (p[0].equals("share") && p.length == 3) {
			File f = new File(shareDir, new File(p[2]).getName());
			return f.exists() ? f : null;
		} else if (where.equals("version")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app_android>\n<version>" + xml(release[0])
					+ "</version>\n<minSupportedVersion>" + xml(release[1]) + "</minSupportedVersion>\n<url>"
					+ xml(release[3]) + "</url>\n<versionNotes>" + xml(release[2]) + "</versionNotes>\n</app_android>\n";
		} else if (p[0].equals("release") && p.length == 2) {
			File f = new File(releaseDir, new File(p[1]).getName());
			return f.exists() ? f : null;
		}
		return null;
	}

	private String createOrder(Map<String, String> form) {
		Map<String, Double> prices = prices();
		Order o = new Order();
		double goods = 0;
		List<String> workList = new ArrayList<String>();
		String id = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", ++orderSeq);
		for (String key : form.keySet()) {
			Matcher m = ITEM.matcher(key);
			if (!m.matches())
				continue;
			String item = "orderitemvos[" + m.group(1) + "].";
			Double price = prices.get(form.get(key));
			int number;
			try {
				number = Integer.parseInt(form.get(item + "number"));
			} catch (NumberFormatException e) {
				number = 0;
			}
			if (price == null || number < 1)
				return fail("bad order item " + m.group(1));
			goods += price * number;
			String workId = id + "-" + (o.works.size() + 1);
			o.works.add(new String[] { form.get(item + "workfilename"), workId });
			workList.add(json("filename", form.get(item + "workfilename"), "workid", workId));
		}
		if (o.works.isEmpty())
			return fail("order without items");
		double shipping = goods < FREE_SHIPPING_FROM ? SHIPPING_FEE : 0;
		o.id = id;
		o.fields = new LinkedHashMap<String, String>(form);
		o.total = goods + shipping;
		orders.put(id, o);
		for (String[] w : o.works)
			works.put(w[1], o);
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		return json("success", true, "shippingfee", shipping, "createdtime", created, "expecteddeliverydate",
				String.valueOf(DELIVERY_DAYS), "orderid", id, "workidlist", workList);
	}

	private String coupon(String where, Map<String, String> form) {
		Order o = orders.get(form.get("order_id"));
		String code = where.equals("coupon/check") ? form.get("coupon_code") : form.get("couponids");
		Coupon c = code == null ? null : coupons.get(code);
		if (o == null || c == null)
			return fail("代金券无效");
		if (o.paid)
			return fail("订单已支付");
		if (c.orderId != null && !c.orderId.equals(o.id))
			return fail("代金券已被使用");
		if (where.equals("coupon/check")) {
			return json("success", true, "price", c.value);
		} else if (where.equals("coupon/cancel")) {
			c.orderId = null;
			return json("success", true);
		} else if (where.equals("pay/quick")) {
			if (c.value < o.total - 0.005)
				return fail("代金券金额不足");
			c.orderId = o.id;
			o.paid = true;
			return json("success", true);
		} else if (where.equals("pay/mix")) {
			c.orderId = o.id;
			return json("success", true);
		}
		return null;
	}

	private String uploadBlock(Map<String, String> form, Map<String, byte[]> files, Map<String, String> fileNames)
			throws IOException {
		byte[] block = files.get("a");
		if (block == null || !crcMatches(form.get("blockcrc"), block))
			return dropPartial(fileNames.get("a"));
		String name = new File(fileNames.get("a")).getName();
		File done = new File(doneDir, name);
		// An empty block after the whole file is taken as done.
		if (block.length == 0 && done.exists())
			return json("success", true, "fileurl", BASE + "/upload/files/" + name);
		File part = new File(partDir, name);
		FileOutputStream out = new FileOutputStream(part, true);
		out.write(block);
		out.close();
		long size = Long.parseLong(form.get("filesize").trim());
		if (part.length() > size)
			return dropPartial(name);
		if (form.containsKey("filecrc")) {
			if (part.length() != size || !crcMatches(form.get("filecrc"), Files.readAllBytes(part.toPath())))
				return dropPartial(name);
			done.delete();
			part.renameTo(done);
		}
		return json("success", true, "fileurl", BASE + "/upload/files/" + name);
	}

	private String dropPartial(String name) {
		if (name != null)
			new File(partDir, new File(name).getName()).delete();
		return json("success", false, "msg", "J500");
	}

	private String uploadShare(Map<String, String> form, Map<String, byte[]> files, Map<String, String> fileNames)
			throws IOException {
		byte[] data = files.get("a");
		if (data == null || !crcMatches(form.get("blockcrc"), data) || !crcMatches(form.get("filecrc"), data)
				|| !String.valueOf(data.length).equals(trim(form.get("filesize"))))
			return json("success", false, "msg", "J500");
		String original = fileNames.get("a");
		int dot = original == null ? -1 : original.lastIndexOf('.');
		String name = "share" + (++fileSeq) + (dot < 0 ? "" : original.substring(dot));
		File f = new File(shareDir, name);
		Files.write(f.toPath(), data);
		shares.add(f);
		return json("success", true, "fileurl", name);
	}

	/** Prices by pid from the app's BookProducts.xml, reread on each call. */
	private static Map<String, Double> prices() {
		Map<String, Double> prices = new HashMap<String, Double>();
		Document doc = readXml("src/main/assets/BookProducts.xml");
		NodeList pids = doc.getElementsByTagName("pid");
		for (int i = 0; i < pids.getLength(); i++) {
			Element product = (Element) pids.item(i).getParentNode();
			NodeList price = product.getElementsByTagName("price");
			if (price.getLength() > 0)
				prices.put(pids.item(i).getTextContent().trim(), Double.valueOf(price.item(0).getTextContent().trim()));
		}
		return prices;
	}

	private static String appVersion() {
		return readXml("src/main/AndroidManifest.xml").getDocumentElement().getAttribute("android:versionName");
	}

	private static Document readXml(String path) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + new File(path).getAbsolutePath(), e);
		}
	}

	private static byte[] des(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes())));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** FileUtil.getCRC32's text, taken as a decimal or a hex number. */
	private static boolean crcMatches(String crc, byte[] data) {
		if (crc == null)
			return false;
		CRC32 c = new CRC32();
		c.update(data);
		for (int radix : new int[] { 10, 16 }) {
			try {
				if (Long.parseLong(crc.trim(), radix) == c.getValue())
					return true;
			} catch (NumberFormatException e) {
				// try the other radix
			}
		}
		return false;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static String fail(String msg) {
		return json("success", false, "msg", msg);
	}

	/** A JSON object of key/value pairs; a List value is an array of JSON texts. */
	@SuppressWarnings("unchecked")
	private static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append(quote((String) kv[i])).append(':');
			Object v = kv[i + 1];
			if (v instanceof List)
				sb.append('[').append(String.join(",", (List<String>) v)).append(']');
			else if (v instanceof String)
				sb.append(quote((String) v));
			else
				sb.append(v);
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void parseForm(String text, Map<String, String> form) throws IOException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String type, Map<String, String> form, Map<String, byte[]> files,
			Map<String, String> fileNames) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF after the boundary
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (fileName.find()) {
					files.put(name.group(1), data);
					fileNames.put(name.group(1), fileName.group(1));
				} else {
					form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
