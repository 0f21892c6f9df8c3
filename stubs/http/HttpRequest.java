// Stand-in for the SDK maker's http.HttpRequest library: not the real library.
// A small working replacement with only the members app.sns calls, sending the request
// through MIDP's Connector/HttpConnection. It never dials a proxy: the proxy flag is ignored.
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest {
	private final String url, method, body;
	private final Hashtable headers;

	public HttpRequest(String url, String method, String body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	public HttpRequest(String url, String method, String body, Hashtable headers, boolean flag) {
		this(url, method, body, headers);
	}

	// Returns "respCode" (Integer), "contType" ("" when absent) and "data" (byte[], absent when the reply has no body).
	public static Hashtable execute(HttpRequest request, boolean useProxy, String extra) throws IOException {
		boolean get = "GET".equalsIgnoreCase(request.method);
		String url = request.url;
		if (get && request.body != null && request.body.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + request.body;
		HttpConnection conn = (HttpConnection) Connector.open(url);
		try {
			conn.setRequestMethod(get ? HttpConnection.GET : HttpConnection.POST);
			if (request.headers != null)
				for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					conn.setRequestProperty(key, (String) request.headers.get(key));
				}
			if (!get && request.body != null) {
				byte[] bytes = request.body.getBytes("UTF-8");
				conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				OutputStream os = conn.openOutputStream();
				os.write(bytes);
				os.close();
			}
			Hashtable result = new Hashtable();
			result.put("respCode", new Integer(conn.getResponseCode()));
			String type = conn.getType();
			result.put("contType", type == null ? "" : type);
			byte[] data = null;
			try {
				InputStream is = conn.openInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = is.read(buf)) > 0;)
					bos.write(buf, 0, n);
				is.close();
				data = bos.toByteArray();
			} catch (IOException e) { // an error status has no readable body
			}
			if (data != null && data.length > 0)
				result.put("data", data);
			return result;
		} finally {
			conn.close();
		}
	}
}
