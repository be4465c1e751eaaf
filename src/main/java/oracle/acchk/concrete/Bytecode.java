/*
 * Hands the raw bytes of each class file under a path to a caller's handler, whether the class
 * sits loose on disk or inside a .jar, .ear, .war or .rar archive. Directories recurse through
 * consume, and read drains the current stream into a byte array. Any exception increments the
 * shared Counter.warn and prints a warning instead of propagating.
 */
package oracle.acchk.concrete;

import com.sun.istack.internal.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

class Bytecode {
    static void consume(@NotNull File file, @NotNull Consumer<byte[]> handler) {
        try {
            if( file.isDirectory() ) {
                for(File f : file.listFiles()) consume(f, handler);
            } else if( file.getName().endsWith(".jar") || file.getName().endsWith(".ear") || file.getName().endsWith(".war") ||
                file.getName().endsWith(".rar") ) {
                FileInputStream in = new FileInputStream(file);
                JarInputStream stream = null;
                try {
                    stream = new JarInputStream(in);
                    for( JarEntry entry; null != (entry = stream.getNextJarEntry()); ) {
                        if( entry.getName().endsWith(".class") ) {
                            System.out.println("Searching for [" + entry.getName() + "] in [" + file.getName() + "]");
                            // JarInputStream signals end-of-stream at each entry boundary, so read
                            // returns only this entry's bytes and the loop can then move to the
                            // next entry.
                            handler.accept(read(stream));
                        }
                    }
                } catch (Exception e) {
                    // A failure partway through an archive skips its remaining entries, while
                    // classes already passed to the handler stay processed.
                    Counter.warn++;
                    System.out.println("[WARNING] => Skip this file because unreadable");
		    System.out.println();
                } finally {
                    if (null != stream) stream.close();
                    // in is closed as well, covering the case where the JarInputStream constructor
                    // threw before stream was assigned.
                    in.close();
                }
            } else if( file.getName().endsWith(".class") ) {
                System.out.println("Searching for [" + file.getName() + "]" );
                try (FileInputStream in = new FileInputStream(file)) {
                    handler.accept(read(in));
                }
            }
        } catch (Exception e) {
            Counter.warn++;
            System.out.println("[WARNING] => Skip this file because unreadable");
	    System.out.println();
        }
    }

    private static byte[] read(@NotNull InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop ends when read returns -1 at end of stream.
        for(int len; 0 < (len = stream.read(buf, 0, buf.length)); ) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
