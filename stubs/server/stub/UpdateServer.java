/*
 * Stand-in for the SOLE update server, which is not part of this project: it answers the five
 * .service calls of the updater from a data folder, on 127.0.0.1.
 *   java stubs/server/stub/UpdateServer.java <data folder> <port>
 * Data folder: commands.xml (the commands offered), updates/<id>/ (zipped when downloaded),
 * level (the configuration level); it writes delivered.txt, results.log and os.log there.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + "/, data in " + Paths.get(args[0]).toAbsolutePath());
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port). */
	public static HttpServer start(Path data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(data, exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void handle(Path data, HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if ("POST".equals(exchange.getRequestMethod())) {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
		}
		System.out.println(exchange.getRequestMethod() + " " + call + " " + params.keySet());
		String client = params.get("client");
		switch (call) {
		case "get_list_updates.service":
			send(exchange, 200, listFor(data, client).getBytes(StandardCharsets.UTF_8));
			break;
		case "get_update.service":
			String id = String.valueOf(Long.parseLong(params.get("command_id")));
			Path dir = data.resolve("updates").resolve(id);
			if (!Files.isDirectory(dir)) {
				send(exchange, 404, ("no update " + id).getBytes(StandardCharsets.UTF_8));
				break;
			}
			byte[] zip = zip(dir);
			append(data.resolve("delivered.txt"), client + " " + id + "\n");
			send(exchange, 200, zip);
			break;
		case "set_result.service":
			append(data.resolve("delivered.txt"), client + " " + params.get("command_id") + "\n");
			append(data.resolve("results.log"), "client=" + client + " command_id=" + params.get("command_id") + " result_code=" + params.get("result_code")
					+ " result_message=" + params.get("result_message") + "\n" + unzipTrace(params.get("trace")) + "\n");
			send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			break;
		case "get_dema_config.service":
			Path level = data.resolve("level");
			String value = Files.exists(level) ? new String(Files.readAllBytes(level), StandardCharsets.UTF_8).trim() : "";
			send(exchange, 200, ("<GetDemaConfig><level>" + value + "</level></GetDemaConfig>").getBytes(StandardCharsets.UTF_8));
			break;
		case "send_os_version.service":
			append(data.resolve("os.log"), "id=" + params.get("id") + " version=" + params.get("version") + " num=" + params.get("num") + "\n");
			send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			break;
		default:
			send(exchange, 404, ("unknown call " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** commands.xml less the commands this client has already downloaded or reported. */
	private static String listFor(Path data, String client) throws Exception {
		Path commands = data.resolve("commands.xml");
		if (!Files.exists(commands)) {
			return "<commands/>";
		}
		Path deliveredFile = data.resolve("delivered.txt");
		List<String> delivered = Files.exists(deliveredFile) ? Files.readAllLines(deliveredFile) : List.of();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(commands.toFile());
		NodeList list = document.getElementsByTagName("command");
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Element command = (Element) list.item(i);
			if (delivered.contains(client + " " + command.getAttribute("id"))) {
				command.getParentNode().removeChild(command);
			}
		}
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
		return text.toString();
	}

	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String unzipTrace(String trace) throws IOException {
		if (trace == null) {
			return "";
		}
		byte[] gzip = Base64.getMimeDecoder().decode(trace);
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> form(String text, Charset charset) {
		Map<String, String> params = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return params;
	}

	private static void append(Path file, String text) throws IOException {
		synchronized (UpdateServer.class) {
			Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

}
