/*
 * Stand-in for a porting layer's resource helper, which no registry serves. It keeps only the
 * member the game calls.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper {

    /**
     * Returns the program's resource named as Class.getResourceAsStream names it (a leading '/'
     * from the root, any other name relative to the package of c), or null when there is none. It
     * is read from the program's own classpath, so a system class such as String finds it too.
     */
    public static InputStream d(Class c, String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        } else {
            String cls = c.getName();
            int dot = cls.lastIndexOf('.');
            if (dot >= 0) {
                name = cls.substring(0, dot).replace('.', '/') + '/' + name;
            }
        }
        return MIDPHelper.class.getClassLoader().getResourceAsStream(name);
    }
}
