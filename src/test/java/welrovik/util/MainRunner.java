package welrovik.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/** Runs a main class in its own JVM, the way the README runs it, and returns what it printed. */
class MainRunner {
	static String run(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (dir != null)
			pb.directory(dir);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		if (p.waitFor() != 0)
			throw new AssertionError("exit " + p.exitValue() + ": " + out);
		return out.toString("UTF-8");
	}
}
