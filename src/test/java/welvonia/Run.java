package welvonia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

/**
 * Test helper: a fresh scratch directory, sources written and compiled
 * there, and the packaged jars started in it as a user starts them.
 */
public class Run {

  public static final String JAR_DIR = System.getProperty("jarDir", "target") ;

  public final File dir ;
  public int status ;
  public String output ;

  /** An empty directory under the working directory. */
  public Run(String name) throws IOException {
    dir = new File(name).getAbsoluteFile() ;
    delete(dir) ;
    dir.mkdirs() ;
  }

  static void delete(File f) {
    File[] files = f.listFiles() ;
    if (files != null) { for (File g : files) { delete(g) ; } }
    f.delete() ;
  }

  public File write(String path, String text) throws IOException {
    File f = new File(dir, path) ;
    f.getParentFile().mkdirs() ;
    FileWriter w = new FileWriter(f) ;
    w.write(text) ;
    w.close() ;
    return(f) ;
  }

  public String read(String path) throws IOException {
    return(new String(Files.readAllBytes(new File(dir, path).toPath()))) ;
  }

  /** Compiles the sources for Java 8, with the jar on the class path, into outputDir. */
  public void compile(String outputDir, String... sources) {
    String[] args = new String[sources.length + 6] ;
    args[0] = "--release" ; args[1] = "8" ;
    args[2] = "-cp" ; args[3] = dir + File.pathSeparator + jar("welvonia.jar") ;
    args[4] = "-d" ; args[5] = new File(dir, outputDir).getPath() ;
    for (int i = 0 ; i < sources.length ; i++) { args[i + 6] = new File(dir, sources[i]).getPath() ; }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
      throw new IllegalStateException("Compile failed.") ;
    }
  }

  public static String jar(String name) { return(new File(JAR_DIR, name).getAbsolutePath()) ; }

  /** Runs java with the arguments in the directory; status and output (stdout and stderr) are kept. */
  public Run java(String... args) throws Exception {
    String[] command = new String[args.length + 1] ;
    command[0] = "java" ;
    System.arraycopy(args, 0, command, 1, args.length) ;
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start() ;
    p.getOutputStream().close() ;
    output = readAll(p.getInputStream()) ;
    status = p.waitFor() ;
    return(this) ;
  }

  static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream() ;
    byte[] buffer = new byte[4096] ;
    int length ;
    while ((length = in.read(buffer)) >= 0) { out.write(buffer, 0, length) ; }
    return(out.toString()) ;
  }
}
