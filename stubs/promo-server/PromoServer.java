/*
 * Stand-in for the promo server that SendStat talks to, which cannot be had here. JDK only.
 * Run from the project's root: java stubs/promo-server/PromoServer.java 8090
 * GET tip.php?lang=..&package=.. answers the next promotion of promos.tsv for that language (else English),
 * never the asking package; GET icons/NAME serves an icon; POST stat.php prints the click it reports.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoServer {
	private static final Path DIR = Paths.get("stubs", "promo-server");
	private static final String[] FIELDS = {"lang", "id", "pkg", "link", "image", "button_yes", "button_no", "text"};
	private static final Map<String, Integer> next = new HashMap<>();

	public static void main(String[] args) throws IOException {
		List<Map<String, String>> promos = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("promos.tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				String[] cells = line.split("\t", -1);
				Map<String, String> promo = new HashMap<>();
				for (int i = 0; i < FIELDS.length; i++) {
					promo.put(FIELDS[i], cells[i]);
				}
				promos.add(promo);
			}
		}
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tip.php", exchange -> {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String lang = query.getOrDefault("lang", "");
			String asking = query.getOrDefault("package", "");
			List<Map<String, String>> offers = offers(promos, lang, asking);
			if (offers.isEmpty()) {
				offers = offers(promos, "en", asking);
			}
			StringBuilder json = new StringBuilder("[");
			if (!offers.isEmpty()) {
				int turn = next.merge(lang + " " + asking, 1, Integer::sum) - 1;
				Map<String, String> promo = new HashMap<>(offers.get(turn % offers.size()));
				promo.put("image", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icons/" + promo.get("image"));
				System.out.println("tip lang=" + lang + " package=" + asking + " -> " + promo.get("id"));
				json.append('{');
				for (String field : FIELDS) {
					json.append(json.length() > 2 ? "," : "").append('"').append(field).append("\":\"")
							.append(promo.get(field).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
				json.append('}');
			}
			answer(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/icons/", exchange -> {
			Path icon = DIR.resolve("icons").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
			System.out.println("icon " + icon.getFileName());
			if (Files.isRegularFile(icon)) {
				answer(exchange, 200, Files.readAllBytes(icon));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.createContext("/stat.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("stat " + form(body));
			answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("Promo server listening on port " + port);
	}

	private static List<Map<String, String>> offers(List<Map<String, String>> promos, String lang, String asking) {
		List<Map<String, String>> offers = new ArrayList<>();
		for (Map<String, String> promo : promos) {
			if (promo.get("lang").equals(lang) && !promo.get("pkg").equals(asking)) {
				offers.add(promo);
			}
		}
		return offers;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new java.util.LinkedHashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
