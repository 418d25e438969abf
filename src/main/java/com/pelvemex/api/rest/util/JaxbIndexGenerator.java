/*
 * Builds a jaxb.index file for every API version folder in the source tree, listing the classes of
 * that version's dto package, and copies it into the web-app classes folder and the test folder.
 * main hands the command-line folders to the private constructor, which resolves them against a
 * working directory. generateJaxbIndexFiles then finds the version folders and calls
 * generateAndCopyJaxbIndexFile for each one. That method merges four classpath scans into one
 * sorted set of names, writes the file and copies it, with deleteAndCreate clearing or preparing
 * each target path first.
 */
package com.pelvemex.api.rest.util;

import com.google.common.io.Files;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeElementsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class JaxbIndexGenerator {
	/**
	 * Absolute folder paths, set once by the constructor: the source root scanned for version
	 * folders, the output root whose WEB-INF/classes receives each index, and the test output
	 * root.
	 */
	private String userDir;
    private String srcSource;
    private String srcDestination;
    private String testDestination;

    /**
     * Accepts any entry whose name starts with "v", files as well as folders, so every such entry
     * directly under the API root is treated as a version.
     */
    static public class ApiVersionFolderFilter implements FilenameFilter { 
    	/**
		 * Method defined for impl of  FilenameFilter
		 */
    	@Override
        public boolean accept(File dir, String name) { 
            if (name.startsWith("v")) return true; 
            return false; 
        } 
    } 
    
	/**
	 * Needs at least three arguments; fewer, or a null array, raises IllegalArgumentException
	 * before any field is set. Each path keeps only the text after the first "./", so
	 * "./src/main/java" becomes userDirectory + "/src/main/java". Arguments past the third are
	 * printed but not used.
	 */
	private JaxbIndexGenerator(String userDirectory, String[] args){
		if (args != null) {
			int noOfArgs = args.length;
			if (noOfArgs > 2) {
				for (int i = 0; i < noOfArgs; i++) {
					System.out.println("Argument[" + i + "]" + " for JaxbIndexGenerator: " + args[i]);
				}

				userDir = userDirectory;
				srcSource = userDir + "/" + StringUtils.substringAfter(args[0], "./");
                System.out.println("srcSource: " + srcSource);
				srcDestination = userDir + "/" + StringUtils.substringAfter(args[1], "./");
				testDestination = userDir + "/" + StringUtils.substringAfter(args[2], "./");
			} else {
				throw new IllegalArgumentException("Insufficient number of arguments passed." );
			}
		} else {
			throw new IllegalArgumentException("Argument array is null");
		}
	}

	/**
	 * This method scans in a package and returns all objects inside. 
	 * 
	 * @param packageName
	 */
	private Set<Class<? extends Object>> getJaxbObjects(String packageName) {
		// Passing false to SubTypesScanner keeps direct subtypes of Object, so plain classes that
		// declare no superclass are found too.
		Reflections reflections = new Reflections(packageName,
				new SubTypesScanner(false));
		return reflections.getSubTypesOf(Object.class);

	}

	/**
	 * This method scans in a package and returns all enums inside.
	 * @param packageName
	 */
	private Set<Class<? extends Enum>> getJaxbEnums(String packageName) {
		Reflections reflections = new Reflections(packageName,
				new SubTypesScanner(false));
		return reflections.getSubTypesOf(Enum.class);

	}

	/**
	 * This method scans in a package and returns all Tintriobjects inside.
	 * @param packageName
	 */
	private Set<Class<? extends PelvemexObject>> getJaxbPelvemexObjects(String packageName) {
        return scanAllDtoClasses(packageName);

	}

	/**
	 * This method scans in a package and returns all Managed Entities inside.
	 * @param packageName
	 */
	private Set<Class<? extends ManagedEntity>> getJaxbManagedEntities(String packageName) {
        return scanAllMEDtoClasses(packageName);

	}

    /**
     * Loads each scanned name with Class.forName, which also initializes the class, and keeps the
     * ManagedEntity subtypes. A ClassNotFoundException is printed and that name skipped, while
     * other loading errors propagate to the caller.
     */
    private static Set<Class<? extends ManagedEntity>> scanAllMEDtoClasses(String packageName) {
        Set<Class<? extends ManagedEntity>> classes = new HashSet<Class<? extends ManagedEntity>>();
        Set<String> typeSet = getClassesFromReflection(packageName);

        Iterator<String> itr = typeSet.iterator();
        while (itr.hasNext()) {
            String classname = itr.next();

            try {
                Class dtoClass = Class.forName(classname);
                if (ManagedEntity.class.isAssignableFrom(dtoClass)) {
                    classes.add(dtoClass);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("ClassNotFoundException" + " =>" + classname);
            }
        }

        return classes;
    }

    /**
     * Same filter for PelvemexObject subtypes, but here any Throwable during loading, linkage
     * errors included, is printed as a ClassNotFoundException and the name skipped.
     */
    private static Set<Class<? extends PelvemexObject>> scanAllDtoClasses(String packageName) {
        Set<Class<? extends PelvemexObject>> classes = new HashSet<Class<? extends PelvemexObject>>();
        Set<String> typeSet = getClassesFromReflection(packageName);

        Iterator<String> itr = typeSet.iterator();
        while (itr.hasNext()) {
            String classname = itr.next();

            try {
                Class dtoClass = Class.forName(classname);
                if (PelvemexObject.class.isAssignableFrom(dtoClass)) {
                    classes.add(dtoClass);
                }
            } catch (Throwable e) {
                System.out.println("ClassNotFoundException" + " =>" + classname);
            }
        }

        return classes;
    }

    // Names of all types found under the package prefix by the TypeElementsScanner
    private static Set<String> getClassesFromReflection(String packageName) {
        // Limits scanning to the classpath entries for the package and to inputs under its prefix,
        // then reads the keys that the TypeElementsScanner stored, which are type names as
        // strings.
        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .setScanners(new SubTypesScanner(false), new ResourcesScanner(), new TypeElementsScanner())
                .setUrls(ClasspathHelper.forPackage(packageName))
                .filterInputsBy(new FilterBuilder().include(FilterBuilder.prefix(packageName))));
        return reflections.getStore().getStoreMap().get("TypeElementsScanner").keySet();
    }

    /**
	 * This method generates the jaxb.index and copies it to correct destinations
	 * @param dtoPkg
	 * @param version
	 * @throws IOException
	 */
	private void generateAndCopyJaxbIndexFile(String dtoPkg, String restApiRootFolderName, String version) throws IOException {
        // The index is first written inside the source tree at <source
        // root>/com/pelvemex/api/rest/<version>/dto/jaxb.index, and that file is the source of
        // both copies below.
        String folderName = restApiRootFolderName + "/" + version;

        System.out.println("folderName: " + folderName);
        String fileName = folderName + "/dto/jaxb.index";
        System.out.println("fileName: " + fileName);

        deleteAndCreate(fileName);

		// A TreeSet sorts the names and drops duplicates, so a class returned by several of the
		// four scans is listed once.
		TreeSet<String> sortedClassNames= new TreeSet<String>();
		Set<Class<? extends Object>> classes = getJaxbObjects(dtoPkg);
		for (Class<? extends Object> c : classes) {
			// Interfaces and anonymous classes are left out of the results of all four scans.
			if(c.isInterface() || c.isAnonymousClass()){
				continue;
			}
			// Names are written relative to the dto package. For example,
			// com.pelvemex.api.rest.v310.dto.domain.License is written as domain.License.
			sortedClassNames.add(StringUtils.substringAfter(c.getName(), dtoPkg + "."));
		}

		Set<Class<? extends Enum>> enumDefs = getJaxbEnums(dtoPkg);
		for (Class<? extends Enum> ed : enumDefs) {
			if (ed.isInterface() || ed.isAnonymousClass()) {
				continue;
			}
			sortedClassNames.add(StringUtils.substringAfter(ed.getName(), dtoPkg + "."));
		}

		Set<Class<? extends PelvemexObject>> toDefs = getJaxbPelvemexObjects(dtoPkg);
		for (Class<? extends PelvemexObject> ed : toDefs) {
			if(ed.isInterface() || ed.isAnonymousClass()){
				continue;
			}
			sortedClassNames.add(StringUtils.substringAfter(ed.getName(), dtoPkg + "."));
		}

		Set<Class<? extends ManagedEntity>> meDefs = getJaxbManagedEntities(dtoPkg);
		for (Class<? extends ManagedEntity> ed : meDefs) {
			if(ed.isInterface() || ed.isAnonymousClass()){
				continue;
			}
			sortedClassNames.add(StringUtils.substringAfter(ed.getName(), dtoPkg + "."));
		}

		// Writes one relative name per line in sorted order into the empty file left by
		// deleteAndCreate.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		for (String s : sortedClassNames) {
			out.println(s);
		}
		out.flush();
		out.close();
		
		File sourceFile = new File(fileName);
		// The web-app copy lands under WEB-INF/classes at the same package path as the version's
		// dto package.
		String webInfFileName = srcDestination + "/WEB-INF/classes/com/pelvemex/api/rest/"
				+ version + "/dto/jaxb.index";
        // deleteAndCreate makes any missing parent folders, and Files.copy then overwrites the
        // empty file it leaves.
        File wf = deleteAndCreate(webInfFileName);
		Files.copy(sourceFile, wf);
		//Create a jaxb index file in the test folder.
		String testFileName = testDestination + "/com/pelvemex/api/rest/" + version 
				+ "/dto/jaxb.index";
        deleteAndCreate(testFileName);
		Files.copy(sourceFile, new File(testFileName));
	}

    /**
     * Deletes an existing file, or, when none exists, creates the parent folders named by the text
     * before the last "/". It then creates an empty file. A failure at any step is only printed
     * and the File is returned either way, so a missing folder shows up only when a later write or
     * copy throws.
     */
    private File deleteAndCreate(String fileName) throws IOException {
        File f = new File(fileName);
        if (f.exists()) {
            if (f.delete()) {
                System.out.println("Deleted existing file: " + fileName);
            } else {
                System.out.println("Failed to delete existing file: " + fileName);
            }
        } else {
            System.out.println("Did not find any existing file: " + fileName);

            int lastSlash = fileName.lastIndexOf("/");
            if (lastSlash > -1) {
                String dirs = fileName.substring(0, lastSlash);
                if (!StringUtils.isEmpty(dirs)) {
                    File dirObj = new File(dirs);
                    if (dirObj.mkdirs()) {
                        System.out.println("Created dirctories: " + dirs);
                    } else {
                        System.out.println("Failed to create directories: " + dirs);
                    }
                }
            }
        }

        if (f.createNewFile()) {
            System.out.println("Created new file: " + fileName);
        } else {
            System.out.println("Failed to create new file: " + fileName);
        }
        return f;
    }

	private void generateJaxbIndexFiles() throws IOException {
        // Version folders are the entries directly under <source root>/com/pelvemex/api/rest.
        // packageNames shares indexes with list, so packageNames[i] belongs to the folder list[i].
        String restApiRootFolderName = srcSource + "/com/pelvemex/api/rest";
        File restApiRootFolder = new File(restApiRootFolderName);

        String list[] = restApiRootFolder.list(new ApiVersionFolderFilter());
		String packageNames[] = new String[list.length];
		int i = 0;
		for (String l : list) {
			// A folder named v310 gives the package com.pelvemex.api.rest.v310, and its index is
			// built from com.pelvemex.api.rest.v310.dto.
			packageNames[i] = "com.pelvemex.api.rest." + l;			
			i++;
		}
		// Versions are processed in turn, and an IOException from one stops the rest and reaches
		// main.
		for (i = 0; i < list.length; i++) {
			generateAndCopyJaxbIndexFile(packageNames[i]+".dto", restApiRootFolderName, list[i]);
		}
	}

	/**
	 * Entry point. The arguments give the source folder, the destination folder
	 * and the test destination folder, relative to the user directory.
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("Here in JaxbIndexGenerator2");
        String classPath = System.getProperty("java.class.path");
        System.out.println("Classpath is: " + classPath);

        String userDir = System.getProperty("user.dir");
        System.out.println("User directory: " + userDir);

        String userHome = System.getProperty("user.home");
        System.out.println("User home directory: " + userHome);

        try {
            // "/java/soap-server" is appended to user.dir, so all three argument paths resolve
            // beneath that folder.
            JaxbIndexGenerator jiGenerator = new JaxbIndexGenerator(userDir + "/java/soap-server", args);
			jiGenerator.generateJaxbIndexFiles();
		} catch (Throwable t) {
            t.printStackTrace();
			System.out.println("Error: " + t.getMessage());
			System.exit(1);
		}
	}
}
