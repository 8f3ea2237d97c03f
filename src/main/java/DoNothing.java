/*
 * Run by WelvoNia.setupLauncher to probe the native launcher: it must exit 0 at once.
 */
public class DoNothing {
    public static void main(String[] args) { }
}
