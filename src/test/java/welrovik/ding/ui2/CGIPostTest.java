package welrovik.ding.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.junit.Test;

/**
 * Tell a Friend (J45) as CGIPost sends it: one HTTP/1.0 form POST to the CGI path, each field
 * form-encoded once, so the server reads back exactly what the dialog gave.
 */
public class CGIPostTest {
	@Test
	public void postsTheFormFieldsToTheScript() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread poster = new Thread() {
			public void run() {
				new CGIPost("127.0.0.1", "/cgi-bin/tellPeer.cfm", server.getLocalPort())
					.post("Ann Lee", "ann@mail.example", "bob@mail.example",
						"whodp://127.0.0.1:2400/ann", "Try Ding & see");
			}
		};
		// The outcome alert needs the running client; without it the thread ends there.
		poster.setUncaughtExceptionHandler((t, e) -> { });
		poster.start();

		Socket s = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		assertEquals("POST /cgi-bin/tellPeer.cfm HTTP/1.0", in.readLine());
		int length = -1;
		for (String line; (line = in.readLine()).length() > 0; )
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		char[] body = new char[length];
		for (int n = 0; n < length; )
			n += in.read(body, n, length - n);
		OutputStream out = s.getOutputStream();
		out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
		out.flush();

		String[] fields = new String(body).split("&");
		String[] expected = { "To=bob@mail.example", "Name=Ann Lee", "Email=ann@mail.example",
			"Whodp=whodp://127.0.0.1:2400/ann", "Message=Try Ding & see" };
		assertEquals(expected.length, fields.length);
		for (int i = 0; i < fields.length; i++)
			assertEquals(expected[i], URLDecoder.decode(fields[i], "UTF-8"));
		s.close();
		server.close();
	}
}
