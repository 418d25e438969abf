/*
 * Generates ActionScript value classes and a factory from Java REST beans. It finds the beans by
 * walking Java source directories and loading each named class from the classpath. main deletes
 * the output directory, runs four passes over source trees, then calls completeDTOGeneneration to
 * write the factory, the base object and a text catalog. In each pass a sorted class list is
 * built, and writeAndBuildConstructors turns each class into an .as file while appending a factory
 * entry and a test instance to shared builders. nameToClassMap, fieldNameMap, enumNameMap and
 * dtoConstructorsSet persist across passes, so earlier passes decide parent classes and which of
 * several same-named classes gets written.
 */
package com.pelvemex.api.rest.client;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.TypedEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FileUtils;

/**
 * This is not a general purpose Java bean to ActionScript code generator.
 * This generator currently lacks the ability to handle objects, instances and methods that have not been explicitly considered.
 * Values are hardcoded throughout the code, thus this tool is simple and fast but not intended for wide use.  Only hack if necessary.
 */
public class ActionScriptGenerator
{
    /**
     * Directory that receives every generated .as file and objectCatalog.txt; resetStage deletes
     * and recreates it.
     */
    private String outDirectory;
    /**
     * Package name written into each generated package block and into the factory.
     */
    private String outPackage;
    /**
     * Sum of the list sizes of all passes. A class skipped by the version or package checks, or
     * already written earlier, still counts, while types written recursively for fields and
     * getters do not.
     */
    private int processedCount;
    /**
     * Text catalog built as files are written: each class's simple name followed by its variable
     * declaration lines, or by its constant lines for an enum.
     */
    private StringBuilder objectCatalog;
    /**
     * TYPE_ID, ENUM_VALUE, ENUM_FROM_STRING and ENUM_TO_JSON name members that the emitted classes
     * and the emitted factory must agree on, so changing one value changes both sides of the
     * generated code together.
     */
    private String FILE_EXTENSION = ".as";
    private String BASE_OBJECT = "DTOBaseObject";
    private String BASE_GENERIC_OBJECT = "Object";
    private String DTO_FACTORY_NAME = "DTOFactory";
    private String ENUM_VALUE = "enumValue";
    private String TYPE_ID = "typeId";
    private String ENUM_FROM_STRING = "fromString";
    private String ENUM_TO_JSON = "toJSON";
    /**
     * Indent units: TAB for class level, TABS for members, TABSS for statements inside emitted
     * functions.
     */
    private String TAB = "    ";
    private String TABS = TAB+TAB;
    private String TABSS = TAB+TAB+TAB;
    /**
     * Body of the emitted factory constructor: one constructors['Name'] = Name; line per distinct
     * simple name, deduplicated through dtoConstructorsSet.
     */
    private StringBuilder dtoConstructors;
    /**
     * Body of the emitted testConstructors function, opened in the constructor and closed only by
     * completeDTOGeneneration. Entries are not deduplicated, so a class reached twice gets two
     * instance lines.
     */
    private StringBuilder dtoNewInstances;
    /**
     * Suffix for test variable names, ignore1, ignore2 and so on, which keeps repeated entries for
     * one class from clashing.
     */
    private int instanceCounter = 1;
    /**
     * Simple name to class for every registered bean and interface; getPelvemexInterface only
     * recognises parents present here.
     */
    private Map<String, Class<?>> nameToClassMap = new HashMap<String, Class<?>>();
    /**
     * Maps a simple class name to the lower-cased variable names already emitted for it. The entry
     * is created at the start of processFields, so its presence marks a class as written or in
     * progress and stops recursion through field types from looping.
     */
    private Map<String, Set<String>> fieldNameMap = new HashMap<String, Set<String>>();
    /**
     * Simple names that already have a constructors entry in the factory text.
     */
    private Set<String> dtoConstructorsSet = new HashSet<String>();
    /**
     * Simple names of enums already handled; filled in writeEnum's finally block, so an enum whose
     * write failed is not retried.
     */
    private Set<String> enumNameMap = new HashSet<String>();
    /**
     * Class list of the pass in progress; hasClassInClassList consults it so types due later in
     * the same pass are left to the pass loop.
     */
    private List<Class<?>> classes = null;
    /**
     * Package names whose classes writeAndBuildConstructors drops, compared case-insensitively
     * with the package of the outermost enclosing class. Static, and filled by main.
     */
    private static List<String> ignoredPackages = new ArrayList<String>();
    /**
     * Version markers matched as substrings of fully qualified class names by unexpectedVersion.
     */
    private static String API_VERSION = "v310";
    private static String API_VERSION_COMMON = "vcommon";
    private static String API_VERSION_BASE = "rest.v.dto";
    

    /**
     * Orders classes by simple name only. Collections.sort is stable, so classes sharing a simple
     * name keep the order processFiles found them in, and only the first gets a file because
     * writeClass and writeEnum deduplicate by simple name.
     */
    class ClassComparator implements Comparator<Class<?>> 
    {       
        public int compare(Class<?> class1, Class<?> class2) 
        {
        	String c1 = class1.getSimpleName();
        	String c2 = class2.getSimpleName();

            return c1.compareTo(c2);
        }
    }

    /**
     * Sorting declared fields by name makes the output order independent of the order reflection
     * returns them in.
     */
    class FieldComparator implements Comparator<Field> 
    {       
        public int compare(Field field1, Field field2) 
        {
        	String f1 = field1.getName();
        	String f2 = field2.getName();

            return f1.compareTo(f2);
        }
    }

    /**
     * Sorting by name only; overloads sharing a name compare equal and keep their relative order.
     */
    class MethodComparator implements Comparator<Method> 
    {       
        public int compare(Method method1, Method method2) 
        {
        	String m1 = method1.getName();
        	String m2 = method2.getName();

            return m1.compareTo(m2);
        }
    }
    
    /**
     * Paths are relative to the working directory; setting runInIDE resolves every path one level
     * up.
     */
    public static void main(String[] cmdArgs) throws Exception
    {
    	/**
    	 * If runInIDE set to match how it was set when executing, it eliminates the need to update the relativePath.
    	 */
    	boolean runInIDE = false;
    	String relativePath = (runInIDE) ? "../" : "";
    	
    	String outDirectory = relativePath + "flex/src/generated/dto/";

        String outPackage = "generated.dto";
        
        // These names are matched against source file base names and nested class simple names,
        // and only in the last pass; the earlier passes receive null and skip nothing by name.
        List<String> ignoredClasses = new ArrayList<String>(); 
        ignoredClasses.add("DefaultManagedEntityFactory");
        ignoredClasses.add("ManagedEntityFactory");
        ignoredClasses.add("TypedEntity");
        ignoredClasses.add("PagableEntity");
        ignoredClasses.add("PelvemexException");
        ignoredClasses.add("PelvemexRuntimeException");
        ignoredClasses.add("LicenseException");
        ignoredClasses.add("UuidException");
        ignoredClasses.add("ErrorCode"); 
        ignoredClasses.add("PaginationException");
        ignoredClasses.add("PaginationOrder");
        ignoredClasses.add("PassThroughCall");

    	// Classes in this package are still loaded and registered by processFiles, but
    	// writeAndBuildConstructors returns before writing them or adding a factory entry.
    	ignoredPackages.add("com.pelvemex.api.rest." + API_VERSION + ".dto.domain.beans.recovery");

    	ActionScriptGenerator generator = new ActionScriptGenerator(outDirectory, outPackage);
        // Must run before any pass, because it deletes the whole output directory.
        generator.resetStage();
        // The shared trees run first, so their classes are registered in nameToClassMap and
        // written before the versioned trees; later passes find those names already in
        // nameToClassMap and fieldNameMap.
        generator.generateAllClasses(relativePath + "java/soap-server/src/com/pelvemex/api/rest/v/dto");
        generator.generateAllClasses(relativePath + "java/soap-server/src/com/pelvemex/api/rest/vcommon/dto");
        // The current-version classes are written and also returned, so that their simple names
        // can be added to the ignore list.
        List<Class<?>> classes = generator.returnAllGeneratedClasses(relativePath + "java/soap-server/src/com/pelvemex/api/rest/" + API_VERSION + "/dto");
        generator.addToIgnoreClasses(classes, ignoredClasses);
        // Older-tree files sharing a simple name with a current-version class are skipped by name.
        // The rest must still pass isValidClassVersion, which accepts a name lacking every version
        // marker only when it contains model.
        generator.generateAllClasses(relativePath + "java/soap-server/src/com/pelvemex/api/rest/v110/dto", ignoredClasses);
        // Closes the test function and writes the factory, the base object and the catalog; it
        // runs once, after the last pass.
        generator.completeDTOGeneneration();
    }

    /**
     * Simple names are added, so a class with the same simple name in any other package is skipped
     * as well.
     */
    public void addToIgnoreClasses(List<Class<?>> classes, List<String> ignoredClasses) 
    {
        for (Class<?> cl : classes) 
        {
			ignoredClasses.add(cl.getSimpleName());
		}
	}

	/**
     * Constructor
     */
    public ActionScriptGenerator(String outDirectory, String outPackage)
    {
        this.outDirectory = outDirectory;
        this.outPackage = outPackage;

        if (this.dtoConstructors == null){
        	this.dtoConstructors = new StringBuilder();
        	this.dtoConstructors.append("            constructors = {};\n");
        }

        // Both builders accumulate across every pass and are written out only by
        // completeDTOGeneneration.
        this.dtoNewInstances = new StringBuilder();
        this.dtoNewInstances.append(getTestInstanceBegin());

        this.objectCatalog = new StringBuilder();
        this.objectCatalog.append("Report of all REST objects and their variable names\n\n");
    }

    /**
     * Generate all classes in the specified bean path
     * @param beansPath
     */
    public void generateAllClasses(String beansPath)
    {
        // Passing null means no class is skipped by name.
        generateAllClasses(beansPath, null);
    }
    
    /**
     * Generate all classes in the specified bean path
     * @param beansPath
     * @param ignoredClasses
     */
    public void generateAllClasses(String beansPath, List<String> ignoredClasses){
        // Replaces the classes field, so hasClassInClassList sees only this pass's list.
        classes = constructClassList(beansPath, ignoredClasses);
        Collections.sort(classes, new ClassComparator());

        for (Class<?> c : classes)
        {
            // Classes reached through field or getter types can be written before their turn in
            // this loop. When their turn comes, writeFile returns early, but another test instance
            // line is still appended.
            writeAndBuildConstructors(c);
        }
        // Counts list entries, including ones rejected by version or package checks or written
        // earlier.
        this.processedCount += classes.size();
    }
    
    /**
     * Generate all classes in the specified bean path and return them
     * @param beansPath
     * @return the generated classes
     */
    public List<Class<?>> returnAllGeneratedClasses(String beansPath){
        // Same work as generateAllClasses without an ignore list, except that the sorted list is
        // handed back to the caller.
        classes = constructClassList(beansPath, null);
        Collections.sort(classes, new ClassComparator());

        for (Class<?> c : classes)
        {
            writeAndBuildConstructors(c);
        }
        this.processedCount += classes.size();
        return classes;
    }

    /**
     * Write the file, based on Class type
     * @param c
     */
    public void writeFile(Class<?> c)
    {
        // Enums become string wrappers with constants; every other type, interfaces included,
        // becomes a class with variables.
        if (c.isEnum())
        {
            writeEnum(c);
        }
        else
        {
            writeClass(c);
        }
    }

    /**
     * Write a class definition
     * @param c
     */
    public void writeClass(Class<?> c) 
    {
        // The output file is named by simple name, so classes sharing a simple name in different
        // packages would target one file; the fieldNameMap check keeps only the first.
        String className = c.getSimpleName();
        Set<String> existingFields = this.fieldNameMap.get(className);

        //If the class has been already written, then don't write it
        if (existingFields != null){
            return; 
        }
        
        FileWriter fileWriter = null;
        try 
        {
            StringBuilder assignVariables = new StringBuilder();
            StringBuilder declareVariables = new StringBuilder();
            // Must run before the text is assembled: it registers the class in fieldNameMap and
            // may recursively write other classes for field and getter types.
            processFields(c, assignVariables, declareVariables);

            StringBuilder sb = new StringBuilder();
            sb.append(getCopyright());
            sb.append(getHeader(c));
            sb.append(getHeaderComments());
            sb.append(getPackageBegin());
            sb.append(getClassBegin(c));
            // Java interfaces still become ActionScript classes and serve as parents for the
            // classes implementing them, but they get no constructor and so no typeId assignment.
            if (!c.isInterface()){
            	sb.append(getConstructor(c, c.getName()));
            }
            // With a parent the emitted function is an override that calls super first, so the
            // parent's variables are copied too; its body is the assignment lines built by
            // processFields.
            sb.append(getCopyFromFunctionBegin(c));
            sb.append(assignVariables);
            sb.append(getCopyFromFunctionEnd());
            sb.append(declareVariables);
            
            //Do not append typeId if already declared or in the case of an interface.
            if (assignVariables.indexOf(TYPE_ID) == -1 && declareVariables.indexOf(TYPE_ID) == -1 &&!c.isInterface()){
            	// These three checks only echo the declaration to the console; the declaration is
            	// appended below whatever they find.
            	if (c.getSimpleName().endsWith("VirtualMachineCloneSpec")){
        			System.out.println(TABS+"public var "+TYPE_ID+" : String;\n\n");
            	}
            	if (c.getSimpleName().equalsIgnoreCase("VMwareCloneInfo")){
            		System.out.println(TABS+"public var "+TYPE_ID+" : String;\n\n");
            	}
            	if (c.getSimpleName().equalsIgnoreCase("HyperVCloneInfo")){
            		System.out.println(TABS+"public var "+TYPE_ID+" : String;\n\n");
            	}
            	sb.append(TABS+"public var "+TYPE_ID+" : String;\n\n");
            }

            sb.append(getPackageEnd());

            // FileWriter uses the platform default charset and replaces any existing file of that
            // name.
            fileWriter = new FileWriter(new File(this.outDirectory, className + FILE_EXTENSION));
            fileWriter.write(sb.toString());
            System.out.println("Converted " + c.getName());
            // The catalog gets an entry only after the write succeeded.
            this.objectCatalog.append(c.getSimpleName() + "\n");
            this.objectCatalog.append(declareVariables);
        } 
        catch (IOException e) 
        {
            // The class stays in fieldNameMap after a failure, so it is not retried later in the
            // run.
            System.out.println("ERROR: Did not generate " + FILE_EXTENSION + " file for " + className + ": " + e.toString());
        }
        finally
        {
            try 
            {
                if (fileWriter != null){
                    fileWriter.close();
                }
                fileWriter = null;
            } 
            catch (IOException ignore) 
            {
            }
        }
    }

    /**
     * Write an enum definition
     * @param c
     */
    public void writeEnum(Class<?> c) 
    {
        String className = c.getSimpleName();
        // Already-handled enums return at once; that includes enums whose earlier write failed.
        if (this.enumNameMap.contains(className)){
            return; // If the enum has been already written, then don't write it
        }
        
        FileWriter fileWriter = null;
        try 
        {
            StringBuilder inspectables = new StringBuilder();
            StringBuilder declareConstants = new StringBuilder();
            // Builds the constant declarations and the Inspectable metadata line before the text
            // is assembled.
            processEnums(c, inspectables, declareConstants);

            StringBuilder sb = new StringBuilder();
            sb.append(getCopyright());
            sb.append(getHeader(c));
            sb.append(getHeaderComments());
            sb.append(getPackageBegin());
            sb.append(getClassBegin(c));
            // Enum classes get an empty constructor and no typeId; the chosen value lives in
            // enumValue as a string.
            sb.append(getConstructorForEnum(className));
            sb.append(declareConstants);
            sb.append(inspectables);
            sb.append(getCopyFromFunctionBegin(c));
            // The wrapped string is copied straight across, with no check against the declared
            // constants.
            sb.append(TABSS + "this." + ENUM_VALUE + " = fromObject." + ENUM_VALUE + ";\n");
            sb.append(getCopyFromFunctionEnd());
            sb.append(getEnumHelpers(className));
            sb.append(getPackageEnd());

            fileWriter = new FileWriter(new File(this.outDirectory, className + FILE_EXTENSION));
            fileWriter.write(sb.toString());
            System.out.println("Converted Enum " + c.getName());
            this.objectCatalog.append(c.getSimpleName() + "\n");
            this.objectCatalog.append(declareConstants);
        } 
        catch (IOException e) 
        {
            System.out.println("ERROR: Did not generate " + FILE_EXTENSION + " file for " + className + ": " + e.toString());
        }
        finally
        {
            try 
            {
                if (fileWriter != null){
                    fileWriter.close();
                }
                fileWriter = null;
                // Recorded in finally, so a failed write is not retried.
                this.enumNameMap.add(className);
            } 
            catch (IOException ignore) 
            {
            }
        }
    }

    /**
     * Write a summary file
     */
    public void writeObjectCatalog() 
    {
        FileWriter fileWriter = null;
        try 
        {
            // Written into the same output directory as the generated classes.
            fileWriter = new FileWriter(new File(this.outDirectory, "objectCatalog.txt"));
            fileWriter.write(this.objectCatalog.toString());
        } 
        catch (IOException e) 
        {
            System.out.println("ERROR: Did not generate \"objectCatalog.txt\":" + e.toString());
        }
        finally
        {
            try 
            {
                if (fileWriter != null){
                    fileWriter.close();
                }
                fileWriter = null;
            } 
            catch (IOException ignore) 
            {
            }
        }
    }

    /**
     * Check whether or not the specified class belongs to a ".pelvemex." package
     * @param clazz
     * @return
     */
    private boolean isPelvemexObjectModelType(Class<?> clazz) 
    {
        // Lower-casing first means a segment such as .Pelvemex. also matches; java.lang.String
        // gives false.
        return clazz.getCanonicalName().toLowerCase().indexOf(".pelvemex.") != -1;
    }
    
    /**
     * Compares canonical names without regard to case, against the current pass's list only; false
     * before any pass has built a list.
     */
    private boolean hasClassInClassList(Class<?> clazz){
        
        if (classes == null || classes.size() == 0) return false;
        
        for (Class<?> existingClass : classes){
            if (existingClass.getCanonicalName().equalsIgnoreCase(clazz.getCanonicalName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Check if this method is overriding a method annotated with XmlAttribute or XmlElement
     * @param c
     * @param m
     * @return
     */
    private boolean isMethodOverridingXmlAttributeMethod(Class<?> c, Method m) 
    {        
       // Only zero-argument, non-void getters can qualify.
       if (isGetter(m))
       {
           Class<?> declaringClass = m.getDeclaringClass();

           // Simple names are compared, so the search also ends when the declaring class has the
           // same simple name as c but lives in another package.
           if (declaringClass != null && !declaringClass.getSimpleName().equals(c.getSimpleName()))
           {
               try 
               {
                   // getMethod finds a public no-argument method by name; NoSuchMethodException
                   // lands in the catch and gives false.
                   Method dm = declaringClass.getMethod(m.getName());
                   if (dm != null && (dm.isAnnotationPresent(XmlAttribute.class) || dm.isAnnotationPresent(XmlElement.class))){
                       return true;
                   }
                   // The recursion continues only while getMethod returns a method declared in yet
                   // another class, walking up until an annotation is found or the declaring class
                   // matches by simple name.
                   return isMethodOverridingXmlAttributeMethod(declaringClass, dm);
               } 
               catch (Exception e) 
               {
                   e.printStackTrace();
                   return false;
               }
           }
       }

       return false;
    }

    /**
     * Find and return the ActionScript type representation for the specified type.
     * @param type
     * @return null if there is no known ActionScript equivalent, otherwise returns the ActionScript type string representation.
     */
    private String convertType(Class<?> type) 
    {
        // Matches by simple name, some entries ignoring case: long covers long and Long, and
        // boolean covers Boolean. Integer maps to Number, while int and short map to int. Every
        // other type gives null, which constructFlexObjectVariable treats as a generated class or
        // enum.
        String name =  type.getSimpleName();

        if (name.equalsIgnoreCase("tintriobject")){
            return BASE_GENERIC_OBJECT;
        }
        else if (name.equalsIgnoreCase("HttpStatus")){
            return BASE_GENERIC_OBJECT;
        }
        else if (name.equalsIgnoreCase("HttpMethod")){
            return BASE_GENERIC_OBJECT;
        }
        else if (name.equalsIgnoreCase("boolean")){
            return "Boolean";
        }
        else if (name.equals("String")){
            return "String";
        }
        else if (name.equalsIgnoreCase("Timezone")){
            return "String";
        }
        else if (name.equalsIgnoreCase("TimeUnit")){
            return "String";
        }
        else if (name.equals("Integer")){
            return "Number";
        }
        else if (name.equals("int")){
            return "int";
        }
        else if (name.equals("short")){
            return "int";
        }
        else if (name.equals("Number")){
            return "Number";
        }
        else if (name.equalsIgnoreCase("long")){
            return "Number";
        }
        else if (name.equalsIgnoreCase("float")){
            return "Number";
        }
        else if (name.equalsIgnoreCase("double")){
            return "Number";
        }
        else if (name.equalsIgnoreCase("BigInteger")){
            return "Number";
        }
        else if (name.equals("List")){
            return "Array";
        }
        else if (name.equals("Map")){
            return "Array";
        }
        else if (name.equals("Set")){
            return "Array";
        }
        else if (name.equals("SortedSet")){
            return "Array";
        }
        else if (name.equals("ArrayList")){
            return "Array";
        }
        else if (name.equals("Collection")){
            return "Array";
        }
        else if (name.equals("Date")){
            return "Date";
        }
        else if (name.equals("DateTime")){
            return "String";
        }
        else if (name.equals("DiskState")){
            return "String";
        }
        else if(name.equals("DiskType")){
        	return "String";
        }
        else if (name.equalsIgnoreCase("Throwable")){
            return BASE_GENERIC_OBJECT;
        }
        else if (name.equals("ManagedEntityFactory")) {
            return BASE_GENERIC_OBJECT;
        }
        return null;
    }

    /**
     * Get all of the fields from the Class object being passed in
     * @param c
     * @param assignVariables
     * @param declareVariables
     */
    private void processFields(Class<?> c, StringBuilder assignVariables, StringBuilder declareVariables)
    {
        // Declared fields cover this class only; inherited state reaches the output through public
        // getters, read below via getMethods.
        Field[] fields = c.getDeclaredFields();
        String simpleClassName = c.getSimpleName();
        Set<String> existingFields = this.fieldNameMap.get(simpleClassName);
        // A second call for the same simple name does nothing, which also breaks recursion cycles
        // between classes that reference each other.
        if (existingFields !=  null) return;

        existingFields = new HashSet<String>();
        // Registered before any field is processed, so a recursive writeClass for a type pointing
        // back to this class returns at once.
        this.fieldNameMap.put(simpleClassName, existingFields);
        
        List<Field> fieldList = new ArrayList<Field>(Arrays.asList(fields));
        Collections.sort(fieldList, new FieldComparator());

        for (Field f : fieldList)
        {
            String name = f.getName();

            existingFields = this.fieldNameMap.get(simpleClassName);
            // Names are compared lower-cased, so a field vmName and a getter getVMName, which also
            // gives vmName, count as one variable.
            if (existingFields.contains(name.toLowerCase())){
                continue;
            }

            int modifiers = f.getModifiers();
            // Static fields, fields marked XmlTransient and names starting with $ are skipped.
            if (Modifier.isStatic(modifiers) || f.isAnnotationPresent(XmlTransient.class) || name.indexOf("$") == 0){
                continue;
            }
            
            // entityTC is excluded in any letter case, here for fields and below for getters.
            if (name.equalsIgnoreCase("entitytc")) {
            	System.out.println("Found entityTC in class: " + simpleClassName);
            	continue;
            }
            
            // If the inherited class has this getter, then don't include it
            if (hasBaseClassAndHasGetterName(c, name)){
                existingFields.add(name.toLowerCase());
                continue;
            }

            boolean isEnum = f.isEnumConstant();

            constructFlexObjectVariable(assignVariables, declareVariables, name, f.getType(), isEnum, f.getGenericType(), simpleClassName);

            existingFields.add(name.toLowerCase());
            this.fieldNameMap.put(simpleClassName, existingFields);

            // A type whose package contains .pelvemex. but is not in this pass's list is written
            // immediately, so a type from another tree, or an interface, still gets a file and a
            // factory entry.
            if (isPelvemexObjectModelType(f.getType()) && !hasClassInClassList(f.getType())) {
                // If the variable is an interface, still need to make a Constructor for it.  
                writeAndBuildConstructors(f.getType());
            }
        }
        
        //For interface classes, we still want to process public methods.
        Method[] methods;
        // An interface contributes only the methods it declares itself; for a class, getMethods
        // returns every public method, inherited ones included.
        if (c.isInterface()){
        	methods = c.getDeclaredMethods();
        }
        else{
        	methods = c.getMethods();
        }
        
        List<Method> methodList = new ArrayList<Method>(Arrays.asList(methods));
        Collections.sort(methodList, new MethodComparator());

        for (Method m : methodList)
        {            
        	boolean isGetter = isGetter(m);
            boolean isCalculatedGetterVal = isCalculatedGetter(m);
        	boolean isMethodOverridingXmlAttribute = isMethodOverridingXmlAttributeMethod(c, m);
        	boolean restAnnotationPresent = m.isAnnotationPresent(XmlAttribute.class) || m.isAnnotationPresent(XmlElement.class); 
            boolean isPelvemexObjectInterface = isPelvemexObjectModelType(c) && c.isInterface(); //For Pelvemex interfaces, all getters should be added, regardless of their annotations.
            // A getter is kept when it carries XmlAttribute or XmlElement, when c is an interface
            // in a .pelvemex. package, when it overrides an annotated getter, or when it returns a
            // numeric type; every other method is skipped here.
            if (!isGetter || !(restAnnotationPresent || isPelvemexObjectInterface || isMethodOverridingXmlAttribute || isCalculatedGetterVal)){
                continue;
            }

            // Example: getVMName gives vmName, and isEnabled gives enabled.
            String getterName = getGetterFieldName(m.getName());

            // getClass passes isGetter and is removed here by its derived name, class; getters
            // marked XmlTransient go too.
            if (Modifier.isStatic(m.getModifiers()) || getterName.equals("class") || !isRESTfulGetter(m))
            {
            	continue;
            }
            
            // If the getter name is entityTC, then don't include it
            if (getterName.equalsIgnoreCase("entitytc")) {
            	System.out.println("Found entityTC in class: " + simpleClassName);
            	continue;
            }

            // If the variable already exists, don't write it out.
            existingFields = this.fieldNameMap.get(simpleClassName);
            if (existingFields.contains(getterName.toLowerCase())){
                continue;
            }

            // If the inherited class has this getter, then don't include it
            if (hasBaseClassAndHasGetterName(c, getterName)){
                existingFields.add(getterName.toLowerCase());
                continue;
            }

            // isEnum is passed as false; enum return types are still detected by isEnumType inside
            // constructFlexObjectVariable.
            constructFlexObjectVariable(assignVariables, declareVariables, getterName, m.getReturnType(), false, m.getGenericReturnType(), simpleClassName);

            existingFields.add(getterName.toLowerCase());
            this.fieldNameMap.put(simpleClassName, existingFields);

            // Same recursion as for fields: a referenced type outside this pass's list is written
            // now.
            if (isPelvemexObjectModelType(m.getReturnType()) && !hasClassInClassList(m.getReturnType())){
                //If the returnType is an interface, still need to make a Constructor for it.   
                writeAndBuildConstructors(m.getReturnType());
            }
        }
    }

    /**
     * Checks every public getter of the parent, inherited ones included, not only annotated ones;
     * the match on the derived name is exact and case-sensitive. A true result keeps the subclass
     * from declaring a variable that its generated parent already declares.
     */
    private boolean hasBaseClassAndHasGetterName(Class<?> c, String getterName){
        String interfaceClassName = getPelvemexInterface(c);
        if (interfaceClassName != null) {
            // getPelvemexInterface only returns names present in nameToClassMap, so baseClass is not
            // null here. Any getter the parent exposes under this exact name is left to the
            // parent's generated class.
            Class<?> baseClass = nameToClassMap.get(interfaceClassName);

            Method[] baseClassMethods = baseClass.getMethods();
            if (baseClassMethods != null && baseClassMethods.length > 0)
            {
                for (Method m : baseClassMethods) 
                {
                    if (isGetter(m)){
                        String gName = getGetterFieldName(m.getName());
                        if (gName!= null && gName.equals(getterName)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends one copy statement to assignVariables and one declaration to declareVariables. For a
     * type convertType does not know, the ActionScript type is the Java simple name: enums are
     * rebuilt with fromString, and anything else goes through the factory's create and is cast
     * with as.
     */
    private void constructFlexObjectVariable(StringBuilder assignVariables,
            StringBuilder declareVariables, String name,
            Class<?> classType, boolean isEnum, Type genericType, 
            String simpleClassName) {
        
        String type = convertType(classType);
        if (type == null)
        {
            type = classType.getSimpleName();
            if (isEnum || isEnumType(classType))
            {
                // Example: a field color of enum Color gives this.color = Color.fromString(
                // fromObject.color );
                assignVariables.append(TABSS + "this." + name + " = " + type + "." +ENUM_FROM_STRING+"( fromObject." + name + " );\n");
            }
            else 
            {
                // Example: a field disk of type Disk gives this.disk =
                // DTOFactory.getInstance().create( fromObject.disk ) as Disk;
                assignVariables.append(TABSS + "this." + name + " = " + this.DTO_FACTORY_NAME + ".getInstance().create( fromObject." + name + " ) as " + type +";\n");
            }
        }
        else
        {
            if (type.equals("Array"))//Arrays
            {
                assignVariables.append("\n");
                // The emitted create converts each element in turn, so a list of beans arrives as
                // an Array of generated objects.
                assignVariables.append(TABSS + "this." + name + " = "+ this.DTO_FACTORY_NAME + ".getInstance().create( fromObject." + name + " ) as " + type + ";\n\n");
            }
            else if (type.equals("Date"))//Date
            {
                // The emitted code compares the incoming value with 0, yields null in that case,
                // and otherwise passes the value to the Date constructor.
                assignVariables.append(TABSS + "this." + name + " = ( fromObject." + name + " == 0 ) ? null : new Date( fromObject." + name + " );\n"); // when the date is 0 (Jan 1, 1970 00:00gmt), set it to null.
            }
            else
            {
                // Primitives, strings and types mapped to Object are copied by plain assignment.
                assignVariables.append(TABSS + "this." + name + " = fromObject." + name + ";\n");
            }
        }

        if (type.equals("Array")) {
            if (genericType instanceof ParameterizedType) {
                ParameterizedType paramType = ((ParameterizedType) genericType);
                Type[] argTypes = paramType.getActualTypeArguments();
                if (argTypes.length > 0)
                {
                    // Only the first type argument is used, which for a Map is the key type.
                    Type argType = argTypes[0];
                    // Example: List<a.b.Disk> has the toString text class a.b.Disk. That text is
                    // cut to Disk for ArrayElementType, while the trailing comment keeps the full
                    // class a.b.Disk text.
                    String argTypeStr = argType.toString();
                    if (argTypeStr.indexOf(".") != -1)
                    {
                        // Use only simple class name for the flex variable.
                        argTypeStr = argTypeStr.substring(argTypeStr.lastIndexOf(".") + 1);
                    }
                    
                    declareVariables.append(TABS + "[ArrayElementType(\"" + argTypeStr + "\")]\n");
                    declareVariables.append(TABS + "public var " + name + " : " + type + "; /* of type " + argTypes[0] + " */\n");
                }
            }
            else
            {
                // A raw collection gets a plain Array declaration with no element metadata.
                declareVariables.append(TABS + "public var " + name + " : " + type + ";\n");
            }
        }
        else if (type.equals("Number"))
        {
            declareVariables.append(TABS + "public var " + name + " : " + type + "; /* of type " + classType.getName() + " */\n");
        }
        else
        {
            declareVariables.append(TABS + "public var " + name + " : " + type + ";\n");
        }
    }

    private String getPackageFromCanonicalName(Class<?> c) {
        
        // For a nested class the outermost enclosing class is used, e.g. "a.b.Outer.Inner"
        // gives "a.b". A name without a dot makes substring throw.
        Class<?> top = c;
        while (top.getEnclosingClass() != null) {
            top = top.getEnclosingClass();
        }
        String canonicalName = top.getCanonicalName();
        return canonicalName.substring(0, canonicalName.lastIndexOf("."));
    }

    /**
     * A rejected class is reported on the console and gets neither a file nor a factory entry.
     */
    private boolean isValidClassVersion(Class<?> c) 
    {    
        String fullname = c.getName();
        
        if (unexpectedVersion(c))
        {
            String unexpectedVersionError = fullname + "' should have a '"+API_VERSION+"' equivalent. Could some "+API_VERSION+" class be accidentally importing some older version of '" + c.getSimpleName() +"'. Or, you haven't yet made a "+API_VERSION+" copy of '" + c.getSimpleName() + "'? ";
            System.out.println("***** WARNING: Class '" + unexpectedVersionError);
            return false;
        }
        
        return true;
    }

    /**
     * True when the binary name contains none of the three version markers and does not contain
     * model.
     */
    private boolean unexpectedVersion(Class<?> c)
    {
        String fullname = c.getName();
        
        // Any fully qualified name containing model passes whatever its version.
        boolean modelClass = fullname.contains("model");
        if (modelClass)
        {
            return false;
        }
        
        boolean expectedVersion = fullname.contains(API_VERSION);
        boolean vcommon = fullname.contains(API_VERSION_COMMON);
        boolean vdto = fullname.contains(API_VERSION_BASE);
                
        // Example: a.rest.v310.dto.Foo and a.rest.vcommon.dto.Bar pass, while a.rest.v110.dto.Baz
        // is unexpected.
        return !expectedVersion && !vcommon && !vdto;
    }

    /**
     * Write a file for the class type and keep a record for inserting it into the DTO constructor 
     * @param c
     */
    private void writeAndBuildConstructors(Class<?> c) 
    {
        // The order is version check, then package check, then write, then factory entries; a
        // rejection at either check skips everything after it.
        if (!isValidClassVersion(c))
        {
            return;
        }
        
        // A nested class is matched by the package of its outermost class.
        String packageName = getPackageFromCanonicalName(c);
        for (String ignoredPackage : ignoredPackages)
        {
            if (ignoredPackage.equalsIgnoreCase(packageName))
            {
                System.out.println("***** Ignoring package: " + packageName);
                return;
            }
        }

        writeFile(c);
        
        // Factory entries are keyed by simple name, which is the last segment createVO cuts from
        // typeId.
        appendConstructor(dtoConstructors, c.getSimpleName());
        // A test instance is added on every call, even when writeFile returned early for an
        // already-written class.
        appendTestInstance(dtoNewInstances, c.getSimpleName(), instanceCounter++);
    }

    /**
     * Check the enum or not for the specified class type
     * @param c
     * @return
     */
    private boolean isEnumType(Class<?> c) 
    {
        return c.isEnum();
    }

    /**
     * Checks whether or not the method is a 'getter' or not.
     * @param method
     * @return
     */
    private boolean isGetter(Method method) 
    {
        // Accepts names starting with get, is, use or has.
        if (!method.getName().startsWith("get") && 
        	!method.getName().startsWith("is") &&
        	!method.getName().startsWith("use") &&
        	!method.getName().startsWith("has")) 
        {
            return false;
        }

        if (method.getParameterTypes().length != 0) 
        {
            return false;
        }

        if (void.class.equals(method.getReturnType())) 
        {
            return false;
        }

        // hashCode starts with has, so this suffix test, in any case, is what rejects it.
        if (method.getName().toLowerCase().endsWith("hcode")) 
        {
            return false;
        }
        return true;
    }

    /**
     * Checks whether or not the method is a calculated getter.
     * @param method
     * @return
     */
    private boolean isCalculatedGetter(Method method) 
    {
        // True for any getter returning a type isReturnTypeNumeric accepts, annotated or not;
        // processFields can still exclude such a getter as static, XmlTransient, duplicate or
        // inherited.
        boolean isGetterMethod = false;
        if (isGetter(method)) 
        {
            if ((method.getParameterTypes().length == 0) && isReturnTypeNumeric(method.getReturnType()))
            {
                isGetterMethod = true;
                return isGetterMethod;
            }
        }

        return isGetterMethod;
    }

    /**
     * Helper method to isCalculatedGetter that determines if the return type is numeric.
     * @param returnType
     * @return
     */
    private boolean isReturnTypeNumeric(Class<?> returnType)
    {
        boolean isNumericReturnType = false;
        // The same simple names that convertType maps to Number or int.
        String name = returnType.getSimpleName();
        if (name.equals("Integer") || name.equals("int") || name.equals("short") || name.equals("Number") || name.equalsIgnoreCase("long") || name.equalsIgnoreCase("float") || name.equalsIgnoreCase("double") || name.equalsIgnoreCase("BigInteger"))
        {
            isNumericReturnType =  true;
        }

        return isNumericReturnType;
    }

    private String getGetterFieldName(String getterName) 
    {
        String fieldName;
        
        // The prefixes get, use and has are three letters and is is two; any other name reaching
        // here is cut as if it began with is.
        if (getterName.startsWith("get") || getterName.startsWith("use") || getterName.startsWith("has")) 
        {
            fieldName = getterName.substring(3, getterName.length());
        } 
        else
        { //isX
            fieldName = getterName.substring(2, getterName.length());
        }

        fieldName = convertToCamelCase(fieldName);        
        return fieldName;
    }
    
    private String convertToCamelCase(String original){
    	// The general rule below would turn ChangeMBPerDay into changembPerDay, so this exact name
    	// is mapped by hand to changeMBPerDay; the loop is a character-by-character equality test.
    	String ChangeMBPerDay = "ChangeMBPerDay";

    	if(original.length() == ChangeMBPerDay.length()){
    		int i = 0;
    		while( i < original.length() &&
    				original.charAt(i) == ChangeMBPerDay.charAt(i) ) {
    			++i;
    		}
    		if( i == original.length() )
    			return "changeMBPerDay";
    	}        
    	if (original == null || original.length() <= 0 ) {
            return original;
        }

        // Lower-cases the first letter and then the run of capitals starting at the first capital
        // found, then restores the capital on the last letter of that run when a lowercase letter
        // follows it. Example: VMName becomes vMName, then vmname, and the N before a is restored,
        // giving vmName. URL becomes url.
        String firstLetterLowerCased = Character.toLowerCase(original.charAt(0)) + original.substring(1);
        StringBuffer newFileName = new StringBuffer();
        int lastUppperIndex = -2;
        int found = 0;
        for( int i = 0 ; i < firstLetterLowerCased.length() ; ++i ){
            char c = firstLetterLowerCased.charAt(i) ;
            // found is 0 before the first capital, 1 inside the capital run, and 2 once a
            // lowercase letter ends it; characters after that keep their case.
            if( found == 0 ){
                if( Character.isUpperCase(c) ){
                    found = 1 ;
                    // will convert to lower latter
                    c = Character.toLowerCase(c) ;
                }
            } else if ( found == 1 ){
                if( Character.isLowerCase(c) ){
                    found = 2 ;
                    lastUppperIndex =  i - 1;
                }
                // still in upper case
                c = Character.toLowerCase(c) ;
            }
            newFileName.append(c) ;
        }
        // lastUppperIndex stays -2 when there is no capital run or the run reaches the end of the
        // name.
        if( lastUppperIndex != -2 ){
            newFileName.replace(lastUppperIndex,
                                lastUppperIndex+1,
                                newFileName.substring(lastUppperIndex,lastUppperIndex+1).toUpperCase());
        }
        return newFileName.toString() ;
    }

    /**
     * Process enums from the specified class
     * @param c
     * @param inspectables
     * @param declareConstants
     */
    private void processEnums(Class<?> c, StringBuilder inspectables, StringBuilder declareConstants)
    {
        // Example: constants RED and GREEN give two public static const lines and
        // enumeration="RED,GREEN" in the metadata.
        Field[] fields = c.getDeclaredFields();
        
        String names = "";
        inspectables.append(TABS + "[Inspectable(category=\"Generated values\", enumeration=\"");
        for (int i = 0; i < fields.length - 1; i++)
        {
            Field f = fields[i];
            if (f.isEnumConstant())
            {
                String name = f.getName();
                // Each name is prefixed with a comma and substring(1) drops the first one. With no
                // constant found, names is empty, and substring(1) throws
                // StringIndexOutOfBoundsException, which writeEnum does not catch.
                names += "," + name;
                declareConstants.append(TABS + "public static const " + name + " : String = \"" + name + "\";\n");
            }
        }

        declareConstants.append("\n\n");
        
        inspectables.append(names.substring(1));
        inspectables.append("\", type=\"String\")]\n");
        // At runtime enumValue holds the chosen constant as a string.
        inspectables.append(TABS + "public var " + ENUM_VALUE + ":String;\n\n");
    }

    /**
     * Generate the Copyright for the Class
     * @return formatted string with the current year
     */
    private String getCopyright()
    {
    	// The year comes from the clock at generation time, so output text differs between runs in
    	// different years.
    	Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Opens a doc comment that getHeaderComments closes; every writer appends the two in that
        // order, with getHeader between them for bean files.
        return "/**\n * Copyright " + year + " Example Corp. All rights reserved.\n\n";
    }
    
    /**
     * Get the header for the class
     * @param c
     * @return
     */
    private String getHeader(Class<?> c)
    {
        return " * " + c.getSimpleName() + FILE_EXTENSION + "\n\n * Original bean " + c.getName() + "\n\n";
    }

    /**
     * Header marking the file as generated code.
     * @return
     */
    private String getHeaderComments()
    {
        return " * This file was auto-generated using ./antbuild dto \n * Any change made to this file will be overwritten when the code is re-generated.\n */\n\n";
    }

    private String getPackageBegin()
    {
        // The brace opened here is closed by getPackageEnd, which also closes the class brace from
        // getClassBegin.
        return "package " + this.outPackage + " {\n\n";
    }

    private String getClassBegin(Class<?> c)
    {
        String className = c.getSimpleName();
        String extendsStr = "";
        
        // getClassBegin, getConstructor and getCopyFromFunctionBegin must reach the same answer
        // from getPelvemexInterface: the extends clause, the super() call and the override keyword
        // only compile together.
        String interfaceClassName = getPelvemexInterface(c);
        if (interfaceClassName != null)
        {
        	extendsStr = " extends " + interfaceClassName;
        }

        // Every generated type, including those made from Java interfaces, is emitted as a
        // Bindable public class.
        return TAB + "[Bindable]\n" + TAB + "public class " + className + "" + extendsStr + " {\n\n";
    }

    private String getPackageEnd()
    {
        // Closes the class brace and then the package brace.
        return TAB + "}\n}";
    }

    private String getEnumHelpers(String className)
    {        
        // toString returns null while enumValue is unset, and toJSON wraps the string in quotes,
        // so RED becomes "RED". fromString builds a new instance around any string without
        // checking it against the constants.
        return TABS + "public function toString():String {\n" + 
               TABSS + "if (" + ENUM_VALUE + ") {\n" +
               TABSS + "    return " + ENUM_VALUE + ".toString();\n" +
               TABSS + "} else {\n" +
               TABSS + "    return null;\n" +
               TABSS + "}\n" +
               TABS + "}\n\n" +
               TABS + "public function " + ENUM_TO_JSON + "():String {\n" +
               TABSS + "return \"\\\"\" + this.toString() + \"\\\"\";\n" +
               TABS + "}\n\n" +
               TABS + "public static function " + ENUM_FROM_STRING + "( s : String ) : " + className + " {\n" +
               TABSS + "var retval : " + className + " = new " + className + "();\n" +
               TABSS + "retval." + ENUM_VALUE + " = s;\n" + 
               TABSS + "return retval;\n" +
               TABS + "}\n\n";
    }

    private String getConstructorForEnum(String className) 
    {
        return TABS + "public function " + className + "() {}\n\n";
    }

    /**
     * fullClassName comes from getName, so a nested class gives Outer$Inner; createVO later splits
     * typeId on . and $ to reach Inner. With a parent, super() runs before typeId is assigned.
     */
    private String getConstructor(Class<?> c, String fullClassName)
    {
        String className = c.getSimpleName();
        String interfaceClassName = getPelvemexInterface(c);        
        if (interfaceClassName != null) {
            return TABS + "public function " + className + "() {\n" + 
                   TABSS + "super();\n" +
                   TABSS + "this."+TYPE_ID+" = " + "\"" + fullClassName + "\";\n" +
                   TABS + "}\n\n";
        }

        return TABS + "public function " + className + "() {\n" +
               TABSS + "this."+TYPE_ID+" = " + "\"" + fullClassName + "\";\n" +
               TABS + "}\n\n";
    }

    /**
     * Returns the copyFromObject function call for the Class<?>
     * @param c
     * @return
     */
    private String getCopyFromFunctionBegin(Class<?> c)
    {
        // The function body opened here stays open until getCopyFromFunctionEnd closes it after
        // the assignment lines.
        String copyFromObjectStr = "";
        String pelvemexInterface = getPelvemexInterface(c);
        
        if (pelvemexInterface != null) {
        	copyFromObjectStr = TABS + "override public function copyFromObject( fromObject : " + BASE_GENERIC_OBJECT + " ) : void {\n";
        	copyFromObjectStr += TABSS + "super.copyFromObject( fromObject );\n";
        }
        else {
        	copyFromObjectStr = TABS +"public function copyFromObject( fromObject : " + BASE_GENERIC_OBJECT + " ) : void {\n";
        }
        
        return copyFromObjectStr;
    }

    private String getCopyFromFunctionEnd()
    {
        return TABS + "}\n\n";
    }
    
    /**
     * Returns the simple name of the generated parent class, or null. A parent is used only when
     * the class itself is registered, it implements exactly one interface, and that interface is
     * in a package matching the isPelvemexObjectModelType test. The interface must also be
     * registered, and its name must not contain "comparator" in any case. A class with two
     * interfaces gets no parent.
     */
    private String getPelvemexInterface(Class<?> c) {
    	
        // A class reached only through a field or getter type, never registered by processFiles,
        // gets no parent.
        if (!nameToClassMap.containsKey(c.getSimpleName())) {
            return null;
        }

        String interfaceClassName = null;
        // With zero interfaces, or more than one, there is no parent.
        if (c.getInterfaces() != null && c.getInterfaces().length == 1) {
        	interfaceClassName = c.getInterfaces()[0].getSimpleName();
        }

        //If it is a Comparator class, then return null because is not needed.
        if (interfaceClassName != null && c.getInterfaces()[0].getCanonicalName().toLowerCase().indexOf(".pelvemex.") != -1)
        {
        	// Example: class VirtualDisk implementing a registered interface Disk from a
        	// .pelvemex. package gives Disk, while an interface named DiskComparator gives null.
        	if (nameToClassMap.containsKey(interfaceClassName)){
        		if (interfaceClassName.toLowerCase().indexOf("comparator") != -1) {
        			return null;
        		}
        		else {
        			return interfaceClassName;
        		}
        	}
        	else {
        		return null;
        	}
        }
        else {
        	return null;
        }
    }

    /**
     * Reflectively construct a list of Classes from the source beans.
     */
    private List<Class<?>> constructClassList(String beansPath, List<String> ignoredClasses) 
    {   
        List<Class<?>> classes = new ArrayList<Class<?>>();
        processFiles(beansPath, classes, ignoredClasses);

        return classes;
    }

    /**
     * Recursively load the REST bean classes found in the Java sources under the specified path.
     * @param beansPath
     * @param classesOutput
     * @param ignoredClasses
     */
    private void processFiles(String beansPath, List<Class<?>> classesOutput, List<String> ignoredClasses)
    {
        
        // listFiles returns null for a missing path or for a file, so a wrong path yields an empty
        // list rather than an error.
        File[] dirFiles = new File(beansPath).listFiles();
        if (dirFiles == null)
        {
            return;
        }

        for (File file : dirFiles)
        {
            if (file.isDirectory())
            {
                processFiles(file.getAbsolutePath(), classesOutput, ignoredClasses);
            }
            else
            {
                // The file's base name is used as the class name, and the package comes from its
                // package line.
                if (file.getName().matches(".*\\.java$"))
                {
                    //Process only the Java files
                    String className = file.getName().substring(0, file.getName().indexOf(".java"));

                    System.out.println("Generating class: " + className);
                    // Ignored names are skipped before the file is read.
                    if (ignoredClasses != null && ignoredClasses.contains(className)){
                    	continue;                   	
                    }
                    
                    // getPackageFromFile gives null when no package line matches; Class.forName
                    // then throws ClassNotFoundException, and the file is reported and skipped.
                    String packageName = getPackageFromFile(file);
                    for (String ignoredPackage : ignoredPackages)
                    {
                        if (ignoredPackage.equalsIgnoreCase(packageName))
                        {
                            System.out.println("***** Ignoring package: " + packageName);
                        }
                    }

                    try 
                    {
                        // Classes are loaded from the runtime classpath, so the sources only
                        // supply names, and compiled classes must be present.
                        Class<?> c = Class.forName( packageName + "." + className);
                        // Only TypedEntity subtypes carrying an XmlRootElement, XmlType or XmlEnum
                        // annotation are kept.
                        if (!TypedEntity.class.isAssignableFrom(c)){
                        	continue;
                        }
                        
                        Annotation[] annotations  = c.getAnnotations();
                        boolean isRESTfulBean = false;
                        if (annotations != null){
                        	for (Annotation classAnnotation : annotations) {
                        		if (classAnnotation instanceof XmlRootElement || classAnnotation instanceof XmlType || classAnnotation instanceof XmlEnum){
                        			 isRESTfulBean = true;
                        			 break;
                        		}
                        	}
                        }

                        if (!isRESTfulBean || (!TypedEntity.class.isAssignableFrom(c) && !ManagedEntity.class.isAssignableFrom(c))){
                            continue;
                        }
                        
                        // Registered by simple name: a later class with the same simple name
                        // replaces the map entry, but both stay in the output list.
                        nameToClassMap.put(className, c);
                        classesOutput.add(c);                        
                        
                        //Handle inner classes
                        Class<?>[] innerClasses = c.getDeclaredClasses();
                        // Nested classes need no annotation; they are kept when they are
                        // TypedEntity subtypes or enums and are not ignored by name.
                        for (Class<?> innerClass : innerClasses) {
                        	String innerClassName = innerClass.getSimpleName();
                        	                        	
                        	if (ignoredClasses == null || !ignoredClasses.contains(innerClassName)) {
	                        	if (innerClassName.length() == 0){
	                        		continue; // if the class name is "", that means it is an anonymous class
	                        	}                        	                        	
	                        	if (!TypedEntity.class.isAssignableFrom(innerClass) && !innerClass.isEnum()){
	                        		continue;
	                        	}                        	
	                        	nameToClassMap.put(innerClassName, innerClass);
	                        	classesOutput.add(innerClass);
                        	}
						}
                        
                        // Register the Pelvemex interfaces returned by this class's methods.
                        Method methods[] = c.getMethods();
                        // These return types are only registered as possible parents for
                        // getPelvemexInterface and are not added to the output list. Names beginning
                        // with "comparator" are skipped.
                        if (methods != null  && methods.length > 0)
                        {
                            for (Method m : methods) 
                            {
                               Class<?> declaringClass = m.getReturnType();
                               if (declaringClass != null && declaringClass.getCanonicalName().indexOf(".pelvemex.") != -1){
                                    // Skip comparator types.
                                    if (declaringClass.getSimpleName().toLowerCase().indexOf("comparator") == 0){
                                        continue;
                                    }
                                    
                                    // Existing entries are not overwritten, so a name registered
                                    // earlier keeps its first class.
                                    if (declaringClass.isInterface()) {
                                        if (!nameToClassMap.containsKey(declaringClass.getSimpleName())) {
                                            nameToClassMap.put(declaringClass.getSimpleName(), declaringClass);
                                        }
                                    }
                                }
                            }
                        }
                    } 
                    catch (ClassNotFoundException e) 
                    {
                        System.out.println("ERROR: Cannot find class for " + file.getName() + " : " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the package name of current file.
     * @param file
     * @return package name if its found  otherwise returns null.
     */
    private String getPackageFromFile(File file){

        BufferedReader br = null;

        try {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(file));

            while ((sCurrentLine = br.readLine()) != null) {
                // Example: package com.pelvemex.a.b; splits into two parts and gives
                // com.pelvemex.a.b. A line with extra spaces splits into more parts and is passed
                // over, and the search goes on.
                if (sCurrentLine.matches("^package\\s+com.pelvemex.*")){
                    String[] arr = sCurrentLine.split(" "); 
                    if (arr.length == 2){
                        String packageName = arr[1].trim();
                        packageName = (packageName.indexOf(";") != -1) ? packageName.substring(0, packageName.indexOf(";")) : packageName;
                        System.out.println("Using package name: '" + packageName + "'");
                        return packageName;
                    }
                }
            }
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try 
            {
                if (br != null) br.close();
            } 
            catch (IOException ex) 
            {
                ex.printStackTrace();
            }
        }

        System.out.println("Unable to find a package line for file: " + file.getName());
        return null;
    }
    
    /**
     * Delete and recreate the output directory.
     */
    public void resetStage()
    {
        this.processedCount = 0;
        File destDir = new File(this.outDirectory);
        
        // deleteDirectory removes the directory together with all its contents.
        if (destDir.exists())
        {
            try 
            {
                FileUtils.deleteDirectory(destDir);
            } 
            catch (IOException e) 
            {
                System.out.println ("ERROR: Cannot delete " + destDir.getAbsolutePath() + ": " + e.toString());
            }
        }

        // mkdir creates only the last directory, so the parent path must already exist; a failure
        // is only printed, and each later file write then fails on its own.
        if (!destDir.mkdir())
        {
            System.out.println ("ERROR: Cannot create " + destDir.getAbsolutePath());
        }
    }

    /**
     * @param dtoConstructors
     * @param dtoNewInstances
     */
    public void writeDTOFactory(StringBuilder dtoConstructors, StringBuilder dtoNewInstances)
    {
        FileWriter fileWriter = null;
        try 
        {
            // Order matters here. getDTOFactoryBegin leaves the constructor open, the constructor
            // lines form its body, and getDTOFactoryCore begins by closing it. The test function
            // must already have been closed with getTestInstanceEnd.
            StringBuilder sb = new StringBuilder();
            sb.append(getCopyright());
            sb.append(getHeaderComments());
            sb.append(getDTOFactoryBegin());
            sb.append(dtoConstructors);
            sb.append(getDTOFactoryCore());
            sb.append(getEntityTypeBuilderFunction());
            sb.append(dtoNewInstances);
            sb.append(getDTOFactoryEnd());

            fileWriter = new FileWriter(new File(this.outDirectory, DTO_FACTORY_NAME + FILE_EXTENSION));
            fileWriter.write(sb.toString());
            System.out.println("Generated " + DTO_FACTORY_NAME);
        } 
        catch (IOException e) 
        {
            System.out.println("ERROR: Did not generate " + FILE_EXTENSION + " file for " + DTO_FACTORY_NAME + ": " + e.toString());
        }
        finally
        {
            try 
            {
                if (fileWriter != null){
                    fileWriter.close();
                }
                fileWriter = null;
            } 
            catch (IOException ignore) 
            {
            }
        }
    }

    private String getDTOFactoryBegin() 
    {
        // The emitted getInstance creates the single factory on first use; only code in this file
        // can build a SingletonEnforcer to pass to the constructor.
        return  "package " + this.outPackage + " {\n\n" + 
                "    import com.adobe.serialization.json.JSON;\n\n" +
                "    import flash.utils.getTimer;\n\n" +
                "    import mx.collections.ArrayCollection;\n\n" +
                "    public class " + this.DTO_FACTORY_NAME + " {\n\n" +
                "        private var constructors:Object;\n\n" + 
                "        private static var singleton : " + this.DTO_FACTORY_NAME + ";\n\n" +
                "        public static var TO_JSON_FUNCTION : String = \"" + this.ENUM_TO_JSON + "\";\n\n" +
                "        public static function getInstance() : " + this.DTO_FACTORY_NAME + " {\n" + 
                "            if (singleton == null) {\n" +
                "                singleton = new " + this.DTO_FACTORY_NAME + "( new SingletonEnforcer() );\n"+
                "            }\n\n" + 
                "            return singleton;\n" +
                "        }\n" + 
                "        /**\n" + 
                "         * Constructor\n"  + 
                "         * Creates a list of constructors by type\n" +
                "         **/\n" +
                "        public function " + DTO_FACTORY_NAME  + "( enforcer : SingletonEnforcer ) {\n";
    }

    /**
     * createVO cuts typeId to its last segment after . and then after $, so com.x.Outer$Inner
     * looks up constructors['Inner'], the simple name appendConstructor registered.
     */
    private String getDTOFactoryCore()
    {
        // In the emitted create, any array element that yields null makes the whole result null,
        // and createVO returns null for an empty typeId. Data without typeId passes through,
        // and an unknown typeId returns the data untouched.
        return "        }\n\n" +
               "        /**\n" +
               "         * Handles building the client side VO's\n" +
               "         **/\n" +
               "        public function create( data : " + BASE_GENERIC_OBJECT + " ) : " + BASE_GENERIC_OBJECT + " {\n" +
               "            if (data == null) {\n" +
               "                return null;\n" +
               "            }\n\n" +     
               "            if (data is Array || data is ArrayCollection) {\n" +
               "                var result:Array = [];\n" +
               "                for each (var item:" + BASE_GENERIC_OBJECT + " in data) {\n" +
               "                    var vo:Object = createVO(item);\n" +
               "                    if (vo == null) {\n" +
               "                        return null;\n" +
               "                    }\n" +
               "                    result.push(vo);\n" +
               "                }\n" +
               "                return result;\n" +
               "            } else {\n" +
               "                return createVO(data);\n" +
               "            }\n" +
               "        }\n\n" +
               "        /**\n" +
               "         * Constructs the client side VO from the in-coming JSON object\n" +
               "         **/\n" +
               "        private function createVO( data : " + BASE_GENERIC_OBJECT + ") : " + BASE_GENERIC_OBJECT + " {\n" +
               "            if ( data == null ) return null;\n" +
               "            \n" +    
               "            // check if this is just a string\n" +
               "            if (!data.hasOwnProperty('" + this.TYPE_ID + "') && data is String) {\n" +
               "                return data;\n" +
               "            }\n\n" +
               "            if (!data.hasOwnProperty('" + this.TYPE_ID + "')) {\n" +
               "                return data;\n" +
               "            }\n\n" + 
               "            // make sure it has the \"" + this.TYPE_ID +"\" attribute used to find the associated constructor\n" +
               "            var " + this.TYPE_ID + ":String = data." + this.TYPE_ID + " as String;\n" +
               "            if (!" + this.TYPE_ID + ") {\n" +    
               "                return null;\n" +
               "            }\n\n" +         
               "            // since " + this.TYPE_ID + " is not null, we will get an array of something whether we\n" +
               "            // find a delimiter to split on or not\n" +     
               "            var " + this.TYPE_ID + "Parts:Array = " + this.TYPE_ID + ".split(\".\");\n\n" +
               "            // get the last part as our type\n" + 
               "            " + this.TYPE_ID + " = " + this.TYPE_ID + "Parts[" + this.TYPE_ID + "Parts.length - 1];\n\n" +  
               "            // check to see if this is an inner class to get the final typeId from\n" +
               "            if (" + this.TYPE_ID + ".indexOf(\"$\") != -1) {\n" + 
               "                " + this.TYPE_ID + "Parts = " + this.TYPE_ID + ".split(\"$\");\n" + 
               "                " + this.TYPE_ID + " = " + this.TYPE_ID + "Parts[" + this.TYPE_ID + "Parts.length - 1];\n" + 
               "            }\n\n" +
               "            if (!constructors.hasOwnProperty(" + this.TYPE_ID + ")) {\n" + 
               "                trace( " + this.TYPE_ID + " + \": basic type such as Strings and Integers assumed; returning data as is\");\n" + 
               "                return data;\n" + 
               "            }\n\n" +
               "            var clientObject:Object = this.build" + this.TYPE_ID + "(" + this.TYPE_ID + ");\n\n" +
               "            clientObject.copyFromObject(data);\n\n" + 
               "            return clientObject;\n" + 
               "        }\n\n";
    } 

    private String getDTOFactoryEnd()
    {
        // SingletonEnforcer is placed outside the package block, which in ActionScript makes it
        // visible only inside this file.
        return "\n    }\n}\n\n" +
               "class SingletonEnforcer {}"; 
    }

    private void appendConstructor(StringBuilder sb, String className) 
    {
        // A simple name met again, from another pass or through recursion, adds no second entry.
        if (dtoConstructorsSet.contains(className)) {
            return;
        }

        sb.append("            constructors['" + className + "'] = " + className + ";\n");

        dtoConstructorsSet.add(className);
    }

    /**
     * Emitted as buildtypeId, the name createVO calls; it instantiates the class stored under the
     * given key.
     */
    private String getEntityTypeBuilderFunction() 
    {
        StringBuilder sb = new StringBuilder();

        sb.append("        // Construct a new object instance based on an entity type \n");
        sb.append("        public function build" + this.TYPE_ID + "(" + this.TYPE_ID + ":String):Object {\n");
        sb.append("            var constructor:Object = constructors[" + this.TYPE_ID + "];\n");
        sb.append("            var clientObject:Object = new constructor();\n");
        sb.append("            return clientObject;\n");
        sb.append("        }\n\n");

        return sb.toString();
    }

    private String getTestInstanceBegin() 
    {
        // Left open: appendTestInstance adds lines, and getTestInstanceEnd closes the function
        // with return this.
        return "        // Declare new instances of the generated code to trigger Flex compilation \n" + 
               "        public function testConstructors() : " + this.DTO_FACTORY_NAME + " {\n";
    }

    private String getTestInstanceEnd() 
    {
        return "\n            return this;\n" +
               "        }\n\n";
    }

    private void appendTestInstance(StringBuilder sb, String className, int counter) 
    {
        // Example: counter 3 and class Disk give var ignore3 : Disk = new Disk();
        sb.append("            var ignore" + counter + " : " + className + " = new " + className + "();\n");
    }

    /**
     * Write out the DTOBaseObject.
     */
    public void writeDTOBaseObject() 
    {
        FileWriter fileWriter = null;
        try 
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getCopyright());
            sb.append(getHeaderComments());
            sb.append(getDTOBaseObject());

            fileWriter = new FileWriter(new File(this.outDirectory, BASE_OBJECT + FILE_EXTENSION));
            fileWriter.write(sb.toString());
            System.out.println("Generated " + BASE_OBJECT);
        } 
        catch (IOException e) 
        {
        	System.out.println("ERROR: Did not generate " + FILE_EXTENSION + " file for " + BASE_OBJECT + ": " + e.toString());
        }
        finally
        {
            try 
            {
                if (fileWriter != null){
                	fileWriter.close();
                }
                fileWriter = null;
            } 
            catch (IOException ignore) 
            {
            }
        }
    }

    /**
     * Emitted as a standalone class with an empty constructor and an empty copyFromObject.
     */
    public String getDTOBaseObject()
    {
        return "\npackage " + this.outPackage +" {\n" +
                "    \n" + 
                TAB + "public class " + BASE_OBJECT + "\n" + 
                TAB + "{\n" +
                TABS + "/**\n" +
                TABS + " * Constructor, initializes the type class\n" +
                TABS + " */\n" +
                TABS + "public function " + BASE_OBJECT + "() {}\n            \n" +
                TABS + "public function copyFromObject( fromObject : " + BASE_GENERIC_OBJECT + " ) : void {}\n" +
                TAB + "}\n" +
                "}";
    }

    /**
     * Call once, after every pass: each call appends getTestInstanceEnd again and rewrites all
     * three files.
     */
    public void completeDTOGeneneration()
    {
        this.dtoNewInstances.append(getTestInstanceEnd());
        writeDTOFactory(this.dtoConstructors, this.dtoNewInstances);
        writeDTOBaseObject();
        System.out.println("Processed "+this.processedCount+" beans.");
        this.objectCatalog.append("Processed "+this.processedCount+" beans.");
        writeObjectCatalog();        
    }

    /**
     * Only XmlTransient disqualifies a getter; one with no annotations passes.
     */
    private boolean isRESTfulGetter(Method m) {

        Annotation[] annotations  =  m.getAnnotations();
        
        if (annotations != null && annotations.length > 0){
        	for (Annotation annotation : annotations) {
        		if (annotation instanceof XmlTransient){
        			return false;
        		}
			}
        }
        return true;

    }
}
