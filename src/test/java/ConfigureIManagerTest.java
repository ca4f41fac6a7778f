/*
 * Tests ConfigureIManager.main end to end. Each test writes Apache-style config and include files
 * into a temporary folder, runs main with a config path, an install directory or both, then reads
 * the files back. The checks cover where the include block lands, that a second run changes
 * nothing, that removal restores the config, the usage text, the choice of JK worker, and that
 * error cases leave files unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigureIManagerTest {
	/**
	 * Holds two placeholders. The tests expect $IMANAGER_HOME$ to become the install directory
	 * path and $JKWORKER$ to become the chosen worker name.
	 */
	private static final String INCLUDE_TEMPLATE = "Alias /nps \"$IMANAGER_HOME$/webapps\"\nJkMount /nps/* $JKWORKER$\n";

	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards, so tests cannot see each
	 * other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws IOException {
		// Creates missing parent directories, so nested targets such as eMFrame/WEB-INF or
		// conf/workers.properties can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	/** An install directory holding the include file with both placeholders. */
	private File installDir() throws IOException {
		File dir = tmp.newFolder("install");
		write(includeFile(dir), INCLUDE_TEMPLATE);
		return dir;
	}

	/** The include file's path as the program builds it from the install directory. */
	private static String includePath(File dir) {
		// Joined with "/" onto the raw directory string. The assertions compare this exact text
		// with the include line in the config, so it must match how main builds the path.
		return dir.getPath() + "/eMFrame/WEB-INF/eMFrame-apache.conf";
	}

	private static File includeFile(File dir) {
		return new File(includePath(dir));
	}

	/**
	 * Runs main with stdout redirected into a buffer and returns what it printed.
	 */
	private static String captureOut(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ConfigureIManager.main(args);
		} finally {
			// Restored in finally, so a failing main does not leave later tests writing into the
			// buffer.
			System.setOut(old);
		}
		return new String(buf.toByteArray());
	}

	/** A config with a SecureListen port, a host on another port and an indented host on the secure port. */
	private String secureConfig() throws IOException {
		File workers = tmp.newFile("workers.properties");
		write(workers, "worker.list=ajp13,ajp13admin\n");
		// The workers file lists ajp13,ajp13admin, and the tests expect ajp13admin in the JkMount
		// line. The secure host is tab-indented and ends with a blank line, which fixes where the
		// block is expected to go.
		return "SecureListen 0.0.0.0:8443\n"
				+ "JkWorkersFile \"" + workers.getAbsolutePath() + "\"\n"
				+ "<VirtualHost *:80>\n"
				+ "  ServerName plain\n"
				+ "</VirtualHost>\n"
				+ "<VirtualHost *:8443>\n"
				+ "\tServerName secure\n"
				+ "\tSSLEngine on\n"
				+ "\n"
				+ "</VirtualHost>\n";
	}

	@Test
	public void configurePutsBlockIntoSecureHostOnce() throws IOException {
		File dir = installDir();
		File config = tmp.newFile("httpd.conf");
		write(config, secureConfig());

		ConfigureIManager.main(new String[] { config.getPath(), dir.getPath() });

		List<String> got = lines(config);
		// The block is expected inside the 8443 host, after its blank line and just before
		// </VirtualHost>, with each line prefixed by the host's tab.
		assertEquals(Arrays.asList("\tSSLEngine on", "", "\t" + ConfigureIManager.beginConfig,
				"\tinclude \"" + includePath(dir) + "\"", "\t" + ConfigureIManager.endConfig, "</VirtualHost>"),
				got.subList(got.size() - 6, got.size()));
		assertEquals(1, got.stream().filter(l -> l.contains(ConfigureIManager.beginConfig)).count());
		assertEquals(Arrays.asList("Alias /nps \"" + dir.getPath() + "/webapps\"", "JkMount /nps/* ajp13admin"),
				lines(includeFile(dir)));

		// Saves the bytes after the first run, so the second run can be checked as a byte-for-byte
		// no-op.
		byte[] afterFirst = Files.readAllBytes(config.toPath());
		ConfigureIManager.main(new String[] { config.getPath(), dir.getPath() });
		assertArrayEquals(afterFirst, Files.readAllBytes(config.toPath()));
	}

	@Test
	public void removeGivesBackTheConfig() throws IOException {
		File dir = installDir();
		File config = tmp.newFile("httpd.conf");
		String original = secureConfig();
		write(config, original);
		ConfigureIManager.main(new String[] { config.getPath(), dir.getPath() });

		ConfigureIManager.main(new String[] { config.getPath() });

		// Called with only the config path, main should remove the block. Lines are compared
		// rather than bytes, so the trailing newline is not checked.
		assertEquals(Arrays.asList(original.split("\n")), lines(config));
	}

	@Test
	public void noArgumentPrintsUsage() {
		assertEquals("usage: java -cp ConfigureIManager <apache-config-file> <eMFrame-directory>",
				captureOut().trim());
	}

	@Test
	public void blockPlacementAndWorkerRules() throws IOException {
		// No host on the secure port and no JkWorkersFile: the block goes at the end, unindented, worker ajp13.
		File dir = installDir();
		File config = tmp.newFile("plain.conf");
		write(config, "<VirtualHost *:80>\n  ServerName plain\n</VirtualHost>\n");
		ConfigureIManager.main(new String[] { config.getPath(), dir.getPath() });
		assertEquals(Arrays.asList("<VirtualHost *:80>", "  ServerName plain", "</VirtualHost>",
				ConfigureIManager.beginConfig, "include \"" + includePath(dir) + "\"", ConfigureIManager.endConfig),
				lines(config));
		assertEquals("JkMount /nps/* ajp13", lines(includeFile(dir)).get(1));

		// A relative JkWorkersFile that does not resolve as it stands is found under serverRoot.
		File root = tmp.newFolder("root");
		write(new File(root, "conf/workers.properties"), "worker.list=ajp13admin\n");
		File rooted = tmp.newFile("rooted.conf");
		write(rooted, "serverRoot \"" + root.getAbsolutePath() + "\"\nJkWorkersFile conf/workers.properties\n");
		// Restores the template, because the earlier run replaced its placeholders. Without this,
		// the second run would find no $JKWORKER$ to substitute.
		write(includeFile(dir), INCLUDE_TEMPLATE);
		ConfigureIManager.main(new String[] { rooted.getPath(), dir.getPath() });
		assertEquals("JkMount /nps/* ajp13admin", lines(includeFile(dir)).get(1));
	}

	@Test
	public void errorPathsLeaveFilesAlone() throws IOException {
		File dir = installDir();
		File missing = new File(tmp.getRoot(), "missing.conf");
		assertTrue(captureOut(missing.getPath(), dir.getPath()).contains("File does not exist"));
		// A missing config must be reported, not created.
		assertFalse(missing.exists());

		// An install directory without the include file gets no include in the config.
		File plain = tmp.newFile("plain.conf");
		write(plain, "Listen 80\n");
		// The empty folder has no eMFrame include file, so the config must stay as it was.
		ConfigureIManager.main(new String[] { plain.getPath(), tmp.newFolder("empty").getPath() });
		assertEquals(Arrays.asList("Listen 80"), lines(plain));

		File config = tmp.newFile("noblock.conf");
		// Uses CRLF and no final newline. Removal with no block present must keep the exact bytes
		// and leave no sibling file ending in "new".
		byte[] original = "Listen 80\r\nServerName x".getBytes(StandardCharsets.UTF_8);
		Files.write(config.toPath(), original);
		ConfigureIManager.main(new String[] { config.getPath() });
		assertArrayEquals(original, Files.readAllBytes(config.toPath()));
		assertFalse(new File(config.getPath() + "new").exists());
	}
}
