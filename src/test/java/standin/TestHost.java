package standin;

import com.ixnonex.tvpay.IxnoNexCommon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: a fresh server stand-in behind the JVM's HTTP proxy, a fresh SDK singleton, and the
 * host stand-in (Start) whose printed lines a test reads back.
 */
public class TestHost extends ExternalResource {
	public final Start host = new Start();
	public SdkServer server;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream original;

	@Override
	protected void before() {
		server = SdkServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ReflectionHelpers.setStaticField(IxnoNexCommon.class, "inst", null);
		original = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@Override
	protected void after() {
		System.setOut(original);
		System.out.print(printed());
		server.stop();
	}

	/** Runs the host's commands (the launcher first, when nothing runs yet) and returns all printed so far. */
	public String run(String... lines) throws Exception {
		if (host.top() == null) {
			host.boot();
		}
		for (String line : lines) {
			host.execute(line);
		}
		return printed();
	}

	public String printed() {
		return out.toString(StandardCharsets.UTF_8);
	}
}
