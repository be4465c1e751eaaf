/*
 * Runs FindConcreteClass.main on a temporary folder and checks the report it prints. The folder
 * holds a class built with ASM that uses oracle/sql types as superclass, field type, parameter,
 * cast target and call types, plus a class with none of them, a file that is not a class, and a
 * jar holding the clean class again. run swaps System.out for a buffer so the printed text can be
 * matched. The summary line counts four inputs: the two clean copies pass, the unreadable file
 * warns and the bad class fails. A second test checks the usage text printed when no argument is
 * given.
 */
package oracle.acchk.concrete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oracle.OpenFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

class FindConcreteClassTest {

    @Test
    void scansClassesArchivesAndUnreadableFiles(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve("Bad.class"), badClass());
        Files.write(dir.resolve("Clean.class"), cleanClass());
        Files.write(dir.resolve("Broken.class"), "garbage".getBytes());
        try (OutputStream file = Files.newOutputStream(dir.resolve("app.jar"));
             JarOutputStream jar = new JarOutputStream(file)) {
            jar.putNextEntry(new JarEntry("x/Clean.class"));
            jar.write(cleanClass());
        }

        String out = run(dir.toString());

        assertTrue(out.contains("x/Bad\n[FAILED] => [SuperClass]oracle/sql/STRUCT\n"), out);
        assertTrue(out.contains("[FAILED] => [Field] name=lob, desc=Loracle/sql/CLOB;, lineno=7\n"), out);
        assertTrue(out.contains("[FAILED] => [Method] name=read, desc=(Loracle/sql/BLOB;)V, lineno=12\n"), out);
        assertTrue(out.contains("[FAILED] => [CAST] desc= oracle/sql/ARRAY  method name=read, lineno=12\n"), out);
        assertTrue(out.contains("[FAILED] => [MethodCall] desc= (I)Loracle/sql/REF;  method name=getRef, lineno=13\n"), out);
        assertTrue(out.contains("[FAILED] => [MethodCall] desc= ()J  method name=length, lineno=14\n"), out);
        assertTrue(out.contains("x/Clean\n[INFO] => No concrete classes found\n"), out);
        // A jar entry is announced with its entry name and the jar's file name before the class
        // result is printed.
        assertTrue(out.contains("Searching for [x/Clean.class] in [app.jar]\nx/Clean\n[INFO]"), out);
        assertTrue(out.contains("[WARNING] => Skip this file because unreadable"), out);
        assertTrue(out.contains("Total : 4  Passed : 2  Warning : 1  Failed : 1\n"), out);
        // No file in the temporary folder, app.jar included, may still be held open after main
        // returns.
        assertEquals(0, OpenFiles.count(dir.toString()));
    }

    @Test
    void printsUsageWithoutArguments() throws IOException {
        assertTrue(run().startsWith("Please specify at least one directory, a class or a java archive file"));
    }

    /**
     * The console stream is restored in finally, so a failing main does not leave later output
     * captured; autoflush makes every println reach the buffer.
     */
    private static String run(String... args) throws IOException {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            FindConcreteClass.main(args);
        } finally {
            System.setOut(console);
        }
        return buffer.toString();
    }

    private static byte[] cleanClass() {
        // Flags 0 make ASM compute neither frames nor stack sizes, which is why badClass passes
        // visitMaxs by hand.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(V1_8, ACC_PUBLIC, "x/Clean", null, "java/lang/Object", null);
        return writer.toByteArray();
    }

    // A class that extends oracle/sql/STRUCT, holds a CLOB field set on line 7, and has a method
    // taking a BLOB that casts to ARRAY on line 12, calls an interface returning REF on line 13 and
    // calls BLOB.length on line 14.
    private static byte[] badClass() {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(V1_8, ACC_PUBLIC, "x/Bad", null, "oracle/sql/STRUCT", null);
        writer.visitField(ACC_PRIVATE, "lob", "Loracle/sql/CLOB;", null, null).visitEnd();

        MethodVisitor init = writer.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        line(init, 7);
        init.visitVarInsn(ALOAD, 0);
        init.visitInsn(ACONST_NULL);
        init.visitFieldInsn(PUTFIELD, "x/Bad", "lob", "Loracle/sql/CLOB;");
        init.visitInsn(RETURN);
        init.visitMaxs(2, 1);
        init.visitEnd();

        MethodVisitor read = writer.visitMethod(ACC_PUBLIC, "read", "(Loracle/sql/BLOB;)V", null, null);
        read.visitCode();
        line(read, 12);
        read.visitVarInsn(ALOAD, 1);
        read.visitTypeInsn(CHECKCAST, "oracle/sql/ARRAY");
        line(read, 13);
        read.visitInsn(ICONST_1);
        read.visitMethodInsn(INVOKEINTERFACE, "java/sql/ResultSet", "getRef", "(I)Loracle/sql/REF;", true);
        line(read, 14);
        read.visitVarInsn(ALOAD, 1);
        read.visitMethodInsn(INVOKEVIRTUAL, "oracle/sql/BLOB", "length", "()J", false);
        read.visitInsn(RETURN);
        read.visitMaxs(2, 2);
        read.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Binds a new label at the current position to the given source line, so the instructions that
     * follow report that line number.
     */
    private static void line(MethodVisitor method, int line) {
        Label label = new Label();
        method.visitLabel(label);
        method.visitLineNumber(line, label);
    }
}
