package welvonia.instrumenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.bcel.util.ClassPath;

/**
 * helper class extending ClassPath to support searching
 * for class files in the classpath given as parameter.
 */
public class SearchClassPath extends ClassPath {
		
		private List paths = new ArrayList();
		
		public SearchClassPath(String classpath) {
			super(classpath);
			StringTokenizer tok = new StringTokenizer(classpath, 
					System.getProperty("path.separator"));
			while(tok.hasMoreTokens()) {
				String dir = tok.nextToken();
				if(!dir.equals("")) {
					paths.add(dir);
				}
			}
		}
		
		/**
		 * Searches for classes in the current path which have a given 
		 * package name. Look at the directories and jar files contained in 
		 * the classpath for classes with the given package prefix.
		 * 
		 * pack: name of the package to search for, e.g. "java.lang" 
		 *       or "org.apache.bcel.generic", or "" for the empty package.
		 *       
		 * The class names will be returned with dots "." between 
		 * the words.
		 */
		public List<String> search(String pack) {
			List<String> result = new LinkedList<String>();
			pack = pack.replace('.', File.separatorChar);
			Iterator<String> it = paths.iterator();
			while(it.hasNext()) {
				String dir = it.next();
				File file = new File(dir);
				try {
					if(!file.exists()) {
						throw new IOException(file + " does not exist.");
					}
					if(file.isDirectory()) {
						result.addAll(searchDirectory(file, pack));
					} else {
						JarFile jar = new JarFile(file);
						result.addAll(searchJarFile(jar, pack));
						jar.close();
					}
				} catch(IOException e) {
					System.err.println(e);
					System.err.println("Ignoring invalid classpath element: " + dir);
				}
			}
			return result;
		}
		
		private static String classNameFromFileName(String name) {
			// strip off the trailing ".class"
			String n = name.substring(0, name.length() - 6);
			return n.replace(File.separatorChar, '.');
		}
		
		private static String classNameFromJarName(String name) {
			// strip off the trailing ".class"
			String n = name.substring(0, name.length() - 6);
			return n.replace('/', '.');
		}
		
		private static String addNameToPackage(String name, String pack) {
			pack = pack.replace(File.separatorChar, '.');
			if (pack.equals("") || pack.equals(".")) {
				return name;
			} else {
				return pack + "." + name;
			}
		}
		
		/**
		 * Search for the class files in a certain directory
		 * @param dir the directory to be searched, e.g., C:\java
		 * @param pack e.g. "java/util/"
		 * @return the class names found in dot notation, e.g., "java.lang.Math"
		 * @throws IOException if cannot access any files
		 */
		public List<String> searchDirectory(File dir, String pack) throws
				IOException {
			// skip the debuggee package so it is not instrumented
			if (pack.replace(File.separatorChar, '.').startsWith("fi.hut.cs.mvt.connection.debuggee")) return new LinkedList<String>(); 
			pack = pack.replace('.', File.separatorChar);
			List result = new LinkedList<String>();
			File dirFile = new File(dir.getPath() + File.separatorChar  + pack);
			if(dirFile == null || !dirFile.exists()){
			    return result;
			}
			if(!dirFile.isDirectory()){
			    return result;
			}
			File[] contents = dirFile.listFiles();
			for(int i = 0; i < contents.length; i++) {
				File file = contents[i];
				String name = file.getName();
				if(file.isDirectory()) {
					result.addAll(searchDirectory(dir, addNameToPackage(name, pack)));
				} else if(name.endsWith(".class")){
					result.add(addNameToPackage(classNameFromFileName(name), pack));
				}
			}
			return result;
		}
		
		public List<String> searchJarFile(JarFile dir, String pack) throws
				IOException {
			// skip these packages so they are not instrumented
			if (pack.replace(File.separatorChar, '.').startsWith("fi.hut.cs.mvt")) return new LinkedList<String>(); 
			pack = pack.replace(File.separatorChar, '.');
			String pack2 = pack.equals("") ? "" : pack + "."; 
			// Each of the JAR file entries starts with "javax/swing/", for instance,
			// which is our package prefix as a relative path
			pack2 = pack2.replace('.', '/');
			List result = new LinkedList<String>();
			    Enumeration contents = dir.entries();
			    while(contents.hasMoreElements()) {
				    String name = ((JarEntry)contents.nextElement()).getName();
				    if(name.length() > 6
					    && name.substring(0, name.length() - 6).startsWith(pack2)) {
					    if(name.endsWith(".class")) {
						    result.add(classNameFromJarName(name));
					    }
				    }
			    }
			return result;
		}
		
		/**
		 * get the location of a class file 
		 * @param className a class in dot notation, e.g. java.lang.Object
		 * @return the classpath element where className can be found from, 
		 * 			e.g. /cygdrive/c/jdk1.3/jre/lib/rt.jar
		 */
	    public String getDirectoryContaining(String className) {
	    	className = className.replace('.', 
					'/') + ".class";
			 
			Iterator<String> it = paths.iterator();
			while(it.hasNext()) {
				String dir = it.next();
				File file = new File(dir);
				try {
					if(!file.exists()) {
						throw new IOException(file + " does not exist.");
					}
					if(file.isDirectory()) {
						if(inDirectory(file, className)){
						  return dir;
						}
					} else {
						JarFile jar = new JarFile(file);
						boolean found = inJarFile(jar, className);
						jar.close();
						if(found){
						  return dir;
						}
					}
				} catch(IOException e) {
					System.err.println(e);
					System.err.println("Ignoring invalid classpath element: " + dir);
				}
			}
			
	        return null;	
	    }
	    
	    public boolean inDirectory(File dir, String fileName) {
	    	File f =  new File(dir, fileName);
	    	return f.exists();
	    }

		public boolean inJarFile(JarFile dir,
				String fileName) {
			return dir.getEntry(fileName) != null;
		}
	}
