/*
 * Puts an include line for an install directory into a server configuration file. When a directory
 * is given, `main` first rewrites that directory's include file, filling two placeholders with the
 * directory and a worker name. The worker name comes from a workers file that the main
 * configuration points to. It then replaces any marked block in the main file with a fresh one
 * holding the include line. Both edits write to an unused sibling file, which replaces the
 * original only when something changed.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class ConfigureIManager {
	/**
	 * A later run drops every line from one whose trimmed text starts with `beginConfig` through
	 * one starting with `endConfig`, so these markers must stay the same between runs.
	 */
	final static String beginConfig = "##### Begin Novell iManager configuration #####";
	final static String endConfig = "##### End Novell iManager configuration #####";

	/**
	 * With null `configuration`, only strips an existing marked block; otherwise adds the block
	 * once, before the first closing tag of the matching virtual host, or at the end of the file
	 * if there is none.
	 */
	private static void editApacheConfigFile(String path, String[] configuration) {
		boolean fileEdited = false;
		boolean inVirtualHost = false;
		// Used when no SecureListen line comes before the virtual host; the file is read in a
		// single pass, so a later SecureListen line is not seen in time.
		String secureListenPort = ":2200";
		File file = new File(path);

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			// Filter the text and output to temporary file.
			File tempFile = new File(path + "new");
			// Tries `path + "new"`, then `path_0`, `path_1` and so on until a name is free.
			int i = 0;
			while (tempFile.exists()) {
				tempFile = new File(path + "_" + i);
				i++;
			}

			PrintStream out = new PrintStream(new FileOutputStream(tempFile));
			String line;
			String curIndent = "";
			boolean doWrite = true;

			while ((line = reader.readLine()) != null) {
				String nline = line.trim();
				if (nline.startsWith(beginConfig)) {
					fileEdited = true;
					doWrite = false;
				}

				if (doWrite) {
					if (nline.startsWith("SecureListen")) {
						int colon = nline.indexOf(":");
						if (colon > 0) {
							secureListenPort = new StringTokenizer(nline.substring(colon)).nextToken();
						}
					}

					if (nline.startsWith("<VirtualHost") && line.indexOf(secureListenPort) > 0) {
						inVirtualHost = true;
					}

					if (inVirtualHost) {
						if (nline.startsWith("</VirtualHost")) {
							// add the configuration
							if (configuration != null) {
								out.println(curIndent + beginConfig);

								for (int j = 0; j < configuration.length; j++) {
									out.println(curIndent + configuration[j]);
								}

								out.println(curIndent + endConfig);
								fileEdited = true;
								// Clearing it stops a second insertion in a later matching block
								// and the append after the loop.
								configuration = null; // consumed
							}
						} else if (nline.length() > 0) {
							// Keeps the leading whitespace of the last non-blank line in the
							// block, so "    ServerName a" makes the inserted lines start with
							// four spaces.
							curIndent = line.substring(0, line.indexOf(nline));
						}
					}

					// Old block lines, markers included, never reach here, because `doWrite` turns
					// back on only after the end-marker line has been tested.
					out.println(line);
				}

				if (nline.startsWith(endConfig)) {
					doWrite = true;
				}
			}

			reader.close();

			// No matching closing tag was seen, so the block is appended without indentation.
			if (configuration != null) {
				out.println(beginConfig);

				for (int j = 0; j < configuration.length; j++) {
					out.println(configuration[j]);
				}

				out.println(endConfig);
				fileEdited = true;
			}

			out.close();

			if (fileEdited) {
				file.delete();
				tempFile.renameTo(file);
			} else {
				tempFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false on an exception or a failed rename, and true when no placeholder was found.
	 */
	private static boolean editConfigFile(String path, String eMFrameDir, String ajp13Worker) {
		boolean fileEdited = false;
		File file = new File(path);

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			// Filter the text and output to temporary file.
			File tempFile = new File(path + "new");
			int i = 0;
			while (tempFile.exists()) {
				tempFile = new File(path + "_" + i);
				i++;
			}

			PrintStream out = new PrintStream(new FileOutputStream(tempFile));
			String line;

			while ((line = reader.readLine()) != null) {
				String newLine = substituteText(substituteText(line, "$IMANAGER_HOME$", eMFrameDir), "$JKWORKER$", ajp13Worker);

				// Reference comparison is enough because `substituteText` returns its argument
				// itself when `find` does not occur.
				if (line != newLine) // returns same object if no substitutions were
										// made.
				{
					fileEdited = true;
				}

				out.println(newLine);
			}

			reader.close();
			out.close();

			if (fileEdited) {
				file.delete();
				return tempFile.renameTo(file);
			} else {
				tempFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Rescans from the start after each replacement, so "a$X$b$X$" with "1" gives "a1b1".
	 */
	private static String substituteText(String s, String find, String replace) {
		String results = s;
		int i;
		while ((i = results.indexOf(find)) >= 0) {
			results = results.substring(0, i) + replace + results.substring(i + find.length());
		}
		return results;
	}

	/**
	 * Picks ajp13admin only if the worker.list value contains that text; a missing file or
	 * property keeps ajp13.
	 */
	private static String findWorkerName(String tomcatConf) {
		String worker = "ajp13"; // the default value

		File workerFile = findTomcatWorkerFile(tomcatConf);
		if (workerFile != null) {
			String workerProp = findProperty(workerFile, "worker.list", "=");

			if (workerProp != null && workerProp.indexOf("ajp13admin") >= 0) {
				worker = "ajp13admin";
			}
		}

		return worker;
	}

	/**
	 * The JkWorkersFile value is tried as given, then under serverRoot; the result may still not
	 * exist, and `findProperty` then reports the file as not found and returns null.
	 */
	private static File findTomcatWorkerFile(String tomcatConf) {
		File workerFile = null;

		File tomcatFile = new File(tomcatConf);
		if (!tomcatFile.exists()) {
			System.out.println("File does not exist: " + tomcatFile.getPath());
			return null;
		}

		// Extract the 'serverRoot' property (if it exists)
		String serverRoot = findProperty(tomcatFile, "serverRoot", " ");

		// Extract the 'JkWorkersFile' property
		String property = findProperty(tomcatFile, "JkWorkersFile", " ");

		if (property != null) {
			workerFile = new File(property);
			if (!workerFile.exists() && serverRoot != null) {
				workerFile = new File(serverRoot + File.separator + property);
			}
		}

		return workerFile;
	}

	/**
	 * Matches by prefix on the trimmed line and stops at the first line that also has the
	 * separator after the name. Double quotes become spaces before trimming, so `JkWorkersFile
	 * "conf/w.p"` yields conf/w.p.
	 */
	private static String findProperty(File f, String propertyName, String separator) {
		String propertyValue = null;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line;
			String nline;
			while ((line = reader.readLine()) != null) {
				nline = line.trim();

				if (nline.startsWith(propertyName)) {
					nline = nline.substring(propertyName.length());
					int separatorPos = nline.indexOf(separator);
					if (separatorPos >= 0) {
						// extract propertyValue from remainder of line.
						propertyValue = nline.substring(separatorPos + separator.length()).replace('"', ' ').trim();
						break;
					}
				}
			}
			reader.close();
		} catch (FileNotFoundException fnfe) {
			System.out.println("file not found: " + f.getPath());
		} catch (IOException ioe) {
			System.out.println("IO exception reading " + f.getPath());
		}

		return propertyValue;
	}

	public static void main(String[] args) {

		String[] configuration = null;

		if (args.length > 0) {
			String apacheConfig = args[0];

			if (args.length > 1) {
				String eMFrameDir = args[1];

				String includeFile = eMFrameDir.replace('\\', '/') + "/eMFrame/WEB-INF/eMFrame-apache.conf";

				// The config is left alone when the include file could not be processed.
				if (!editConfigFile(includeFile, eMFrameDir, findWorkerName(apacheConfig))) {
					return;
				}

				configuration = new String[1];
				configuration[0] = "include \"" + includeFile + "\"";
			}

			// With one argument, `configuration` is null, so only the old marked block is removed.
			editApacheConfigFile(apacheConfig, configuration);
		} else {
			System.out.println("usage: java -cp ConfigureIManager <apache-config-file> <eMFrame-directory>");
		}
	}
}
