/*
 * Writes a JAXB package-info.java into each DTO source folder of the supported API versions. main
 * resolves the source root from its argument and calls generate. generate asks findDtoFolders for
 * the folders: the dto package folder of each RestApi version plus every subfolder below it, found
 * through bfs. createPackageInfo then writes the file into each folder whose dotted package
 * contains a "v" followed by three digits. The file declares a qualified namespace and prefix
 * named after that version segment, and registers DateTimeAdapter for Joda DateTime.
 */
package com.pelvemex.api.rest.util;

import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PackageInfoClassGenerator {
	private String srcSource;

	Pattern pattern = Pattern.compile("^.*(v\\d{3}).*$");

	Pattern pathPattern = Pattern.compile("com/pelvemex/api/rest");

	public PackageInfoClassGenerator(String srcSource) {
		// The root is the working directory plus "/java/soap-server/" plus whatever follows the
		// first "./" in the argument, so "./src/main/java" gives
		// "<user.dir>/java/soap-server/src/main/java"; an argument without "./" leaves only the
		// base folder, since substringAfter then returns an empty string.
		this.srcSource = System.getProperty("user.dir") + "/java/soap-server/" + StringUtils.substringAfter(srcSource, "./");
	}

	/**
	 * The annotations come before the package line and the imports after it, which is the layout a
	 * package-info file requires; pkg must already be the dotted name beginning at "com.".
	 */
	private String getContent(String pkg, String version) {
		return "@XmlSchema(\n" + "\telementFormDefault=XmlNsForm.QUALIFIED,\n" + "\tnamespace=\"http://www.vendor.example/api/" + version
				+ "\",\n " + "\txmlns={@XmlNs(prefix=\"" + version + "\", \n" + "\t\t\tnamespaceURI=\"http://www.vendor.example/api/" + version
				+ "\")}" + ")\n" + "@XmlJavaTypeAdapters({\n"
				+ "@XmlJavaTypeAdapter(type=org.joda.time.DateTime.class, value=com.pelvemex.api.rest.util.DateTimeAdapter.class)\n" + "})" + "\n"
				+ "package " + pkg + ";\n" + "\n"
				+ "import javax.xml.bind.annotation.XmlNs;\nimport javax.xml.bind.annotation.XmlNsForm;\nimport javax.xml.bind.annotation.XmlSchema;\nimport javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;\nimport javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;\n"
				+ "";
	}

	private void createPackageInfo(File pkg) {
		String path = pkg.getAbsolutePath();
		PrintWriter out = null;
		String version = null;
		// Needs a forward-slash path containing "com/pelvemex/api/rest"; otherwise indexOf is -1 and
		// substring throws.
		String packag = path.substring(path.indexOf("com/pelvemex/api/rest"));

		// The greedy leading ".*" captures the last "v" plus three digits, e.g.
		// "com.pelvemex.api.rest.v310.dto.domain" gives "v310"; folders without such a segment get
		// no file.
		Matcher matcher = pattern.matcher(packag.replace("/", "."));
		if (matcher.matches()) {
			version = matcher.group(1);
		}
		if (version != null) {
			String content = getContent(packag.replace("/", "."), version);
			File restApiRootFolder = new File(pkg.getAbsolutePath() + "/package-info.java");
			try {
				System.out.println("Creating: " + pkg.getAbsolutePath() + "/package-info.java");
				// FileWriter without append truncates any existing package-info.java, so a run
				// replaces earlier output.
				out = new PrintWriter(new BufferedWriter(new FileWriter(restApiRootFolder)));
				out.println(content);
				return;
			} catch (IOException e) {
				// A write failure is only printed, and generate goes on with the next folder.
				System.out.println(e.getMessage());
			} finally {
				if (out != null) {
					out.flush();
					out.close();
				}
			}
		}
	}

	public void generate() {
		List<File> dtoFolders = findDtoFolders();
		for (File pkg : dtoFolders) {
			createPackageInfo(pkg);
		}
	}

	public static void main(String[] args) {
		PackageInfoClassGenerator pkgInfo = new PackageInfoClassGenerator(args[0]);
		System.out.println("Input: " + args[0] + pkgInfo.getSrcSource());
		pkgInfo.generate();
	}

	public String getSrcSource() {
		return srcSource;
	}

	/**
	 * Finds all folders that need a package-info
	 */
	public List<File> findDtoFolders() {
		// For each version the nested subfolders are added first and the version folder itself
		// last; a missing folder adds nothing, because bfs gets null from listFiles and returns an
		// empty list.
		List<File> folders = new ArrayList<>();
		RestApi api = new RestApi();
		for (RestApi.Version ver : api.getSupportedVersions()) {
			String folderPath = getSrcSource() + "/" + ver.getDtoPkgName().replace(".", "/");
			System.out.println("Folder path: " + folderPath);
			folders.addAll(bfs(folderPath));
			if (new File(folderPath).exists()) {
				folders.add(new File(folderPath));
			}
		}
		return folders;
	}

	/**
	 * Recursively goes through all subdirectories in the given path
	 */
	private List<File> bfs(String path) {
		// Collects all direct subdirectories first and then the descendants of each in turn, so a
		// root holding a/ and b/, with a/x inside a, yields [a, b, a/x].
		File file = new File(path);
		File[] list = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		List<File> subdirs = new ArrayList<>();
		if (list == null)
			return subdirs;

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
		// addAll below would throw.
		subdirs = new ArrayList<>(Arrays.asList(list));
		List<File> deepSubdirs = new ArrayList<>();
		for (File subdir : subdirs)
			deepSubdirs.addAll(bfs(subdir.getAbsolutePath()));

		subdirs.addAll(deepSubdirs);
		return subdirs;
	}

}
