/*
 * Stand-in, on this machine's loopback, for the three servers that the avatar upload talks to:
 * WeChat's user-info API (/sns/userinfo), WeChat's avatar host (/face/<openid>.jpg, served from
 * one folder) and the game server's upload URL (/upload, saving into another folder).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StandInServer
{
	private static final Pattern UPLOADED_FILE = Pattern.compile("name=\"uploadedfile\"; filename=\"([^\"]+)\"");
	private final HttpServer server;

	/** Binds 127.0.0.1:port (0 takes a free port) and starts serving. */
	public StandInServer(int port, final File faces, final File uploads) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sns/userinfo", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "utf-8"));
			}
			String token = query.getOrDefault("access_token", ""), openid = query.getOrDefault("openid", "");
			// Here any non-empty token and openid give a profile, whereas WeChat's API also checks
			// that the access token is valid.
			String info = token.isEmpty() || openid.isEmpty()
					? "{\"errcode\":41001,\"errmsg\":\"access_token missing\"}"
					: "{\"openid\":" + JSONObject.quote(openid) + ",\"headimgurl\":" + JSONObject.quote(url() + "/face/" + openid + ".jpg") + "}";
			reply(exchange, 200, info.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/face/", exchange -> {
			File face = new File(faces, exchange.getRequestURI().getPath().substring("/face/".length()));
			if (face.isFile())
				reply(exchange, 200, Files.readAllBytes(face.toPath()));
			else
				reply(exchange, 404, new byte[0]);
		});
		server.createContext("/upload", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
			String answer = "fail";
			for (String part : body.split(Pattern.quote(boundary)))
			{
				int head = part.indexOf("\r\n\r\n");
				Matcher name = UPLOADED_FILE.matcher(part);
				if (head >= 0 && name.find() && name.start() < head)
				{
					byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					Files.write(new File(uploads, name.group(1)).toPath(), data);
					answer = "success";
				}
			}
			reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
