package oracle.acchk.concrete;

import com.sun.istack.internal.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Scans class bytecode for references to the oracle/sql concrete types, prints a result per class,
 * then a summary of passed, warning and failed counts.
 */
public class FindConcreteClass {

    private static void println(String message) {
        System.out.println(message);
    }

    private static void print(String message) {
        System.out.print(message);
    }

    private static void println() {
        System.out.println();
    }

    /*
    * Check if the file is passed as argument.
    * Exit if no directory or file is passed as argument.
    *
    * Run the searching process to check if the file contains JDBC Concrete class.
    *
    * */
    public static void main(String[] args) throws IOException {
        if(args.length<1)
        {
            println("Please specify at least one directory, a class or a java archive file");
            return;
        }

        // Run the searching process to check if the file contains JDBC Concrete class.
        for(String name : args)
        {
            // Runs once per class file, with a fresh outputter and message list so that results
            // from different classes never mix.
            Bytecode.consume(new File(name), b->{
                Outputter outputter = new Outputter();
                List<String> messages = new ArrayList<>();
                ClassNode classNode = new ClassNode();
                // Flags of 0 keep the debug attributes, which the line-number lookups need;
                // without them every finding reports lineno unknown.
                new ClassReader(b).accept(classNode, 0);
                outputter.setClassname(classNode.name);

                // The order of these calls sets the order of the printed messages: superclass,
                // then fields, then per method its signature, casts and calls.
                messages = searchSuperClass(classNode,messages);

                if (null != classNode.fields) {
                    for (FieldNode fieldNode : classNode.fields) {
                        messages = searchField(classNode, fieldNode, messages);
                    }
                }

                if (null != classNode.methods) {
                    for (MethodNode methodNode : classNode.methods) {
                        messages = searchMethod(classNode, methodNode, messages);
                        messages = searchCast(classNode, methodNode, messages);
                        messages = searchMethodCall(classNode, methodNode, messages);
                    }
                }

                // A class passes only when no check added a message; the info line is added after
                // this test, so it does not affect the count.
                if(messages.isEmpty())
                {
                    Counter.passed++;
                    outputter.setLevel("INFO");
                    messages.add("No concrete classes found");
                }else{
                    Counter.failed++;
                outputter.setLevel("FAILED");
                }

                outputter.setMessages(messages);
                outputter.printALL();
		println();
            });
        }
        println("- Summary - ");
        println("==========================================================");
        // Warnings count unreadable files or archives rather than classes, so an archive that
        // fails partway adds class results and one warning to the total.
        print("Total : "+(Counter.passed+Counter.failed+Counter.warn));
        print("  Passed : "+Counter.passed);
        print("  Warning : "+Counter.warn);
        println("  Failed : "+Counter.failed);
        println("==========================================================");

    }

    /**
     * Given a field and a class node, return the line numbers
     * where the assignment to the field is found in the source file.
     *
     * @return integer the line numbers where the assignment to the field is found in
     * the source file.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull FieldNode fieldNode)
    {
        String containerMethodName = null;
        int assignmentOpcode = -1;
        int lineNumber = 0;
        int temp_linenumber = 0 ;
        List<MethodNode> methods = classNode.methods;

        // Static fields are assigned by PUTSTATIC in the static initializer, and instance
        // fields by PUTFIELD in a constructor.
        if (0 != (fieldNode.access & Opcodes.ACC_STATIC)) { //static field
            containerMethodName = "<clinit>";
            assignmentOpcode = Opcodes.PUTSTATIC;
        } else { //non static field
            containerMethodName = "<init>";
            assignmentOpcode = Opcodes.PUTFIELD;
        }

        for(MethodNode method : methods)
        {
            if (containerMethodName.equals(method.name))
            {
                for (AbstractInsnNode insnNode : method.instructions.toArray())
                {

                    if ( AbstractInsnNode.LINE == insnNode.getType() )
                    {
                        // Holds the most recent line entry, so each instruction maps to the source
                        // line that precedes it.
                        temp_linenumber = ((LineNumberNode) insnNode).line;
                    }

                    if ( (AbstractInsnNode.FIELD_INSN == insnNode.getType()) && (assignmentOpcode == insnNode.getOpcode() ) )
                    {
                        FieldInsnNode fIn = (FieldInsnNode) insnNode;
                        // Matching is by field name only.
                        if(fieldNode.name.equals(fIn.name))
                        {
                            lineNumber = temp_linenumber;
                            // The break leaves only this method's loop; with several constructors,
                            // a match in a later one overwrites the line, so the last matching
                            // constructor wins.
                            break;
                        }
                    }
                }

            }

        }
        // 0 means no assignment was found or no line information exists; callers print it as
        // unknown.
        return lineNumber;
    }

    /**
     * Given a method and a class node, return the line numbers
     * where the method is found in the source file.
     *
     * @return integer the line numbers where the method is found in
     * the source file.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull MethodNode methodNode)
    {
        int lineNumber = 0;

        // The first line entry is the method's first statement; a method with no instructions,
        // such as an abstract one, yields 0.
        for (AbstractInsnNode insnNode : methodNode.instructions.toArray())
        {
            if (AbstractInsnNode.LINE == insnNode.getType())
            {
                LineNumberNode lineNumberNode = (LineNumberNode) insnNode;
                lineNumber = lineNumberNode.line;
                break;
            }
        }

        return lineNumber;
    }

    /**
     * Given a local variable, method and a class node, return the line numbers
     * where the local variable is found in the source file.
     *
     * @return integer the line numbers where the local variable is found in
     * the source file.
     */
    private static int lineNumbers(@NotNull ClassNode classNode, @NotNull MethodNode methodNode, @NotNull LocalVariableNode localVariableNode)
    {
        int lineNumber = 0;
        int temp_linenumber = 0;

        for (AbstractInsnNode insnNode : methodNode.instructions.toArray())
        {
            if (AbstractInsnNode.LINE == insnNode.getType())
            {
                temp_linenumber = ((LineNumberNode) insnNode).line;
            }

            if ( AbstractInsnNode.LABEL == insnNode.getType() )
            {
                // Reports the last line entry seen before the label where the variable's scope
                // starts.
                if(localVariableNode.start.getLabel().equals( ((LabelNode) insnNode).getLabel() )){
                    lineNumber= temp_linenumber;
                    break;
                }
            }

        }
        return lineNumber;
    }

    private static Printer printer = new Textifier();
    private static TraceMethodVisitor traceVisitor = new TraceMethodVisitor(printer);

    /**
     * Checks if the parameter is a JDBC concrete class
     * @return true if string parameter is a JDBC concrete class
     * otherwise returns false
     */
    private static boolean isConcreteClass(String input){
        // Because find() is used and the pattern has no terminator, it matches anywhere in a
        // descriptor, for example "(Loracle/sql/BLOB;)V" or "[Loracle/sql/ARRAY;", and also names
        // that only begin with one of these types.
        String regex= "oracle/sql/(ARRAY|BFILE|BLOB|CLOB|JAVA_STRUCT|NCLOB|OPAQUE|REF|STRUCT)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    /*
    * Search SuperClass by using Class descriptor.
    * If class descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
    * Return List
    * */
    private static List<String> searchSuperClass(ClassNode classNode, List<String> messages) {
        // superName is an internal name without the L...; wrapper, which the substring match still
        // catches; it is null only for a class with no superclass.
        if ((null != classNode.superName) && isConcreteClass(classNode.superName))
            {
                messages.add("[SuperClass]"+classNode.superName);
            }
            return messages;
    }

    /*
    * Search Field by using Field descriptor and lineNumbers method.
    * If field descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
    * Return List
    * */
    private static List<String> searchField(ClassNode classNode, FieldNode fieldNode, List<String> messages){
        if ((null != fieldNode.desc) && isConcreteClass(fieldNode.desc))
        {
                int lineNumbers = lineNumbers(classNode, fieldNode);
                if(lineNumbers == 0)
                {
                    messages.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=" + "unknown");
                }
                else
                {
                    messages.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=" + lineNumbers);

                }
        }
        return messages;
    }

    /*
     * Search method by using Methods descriptor and lineNumbers method.
     * If method descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
     * Return List
     * */
    private static List<String> searchMethod(ClassNode classNode,MethodNode methodNode,List<String> messages){

        // A method descriptor covers both parameter and return types, so either one triggers a
        // finding.
        if ((null != methodNode.desc) && isConcreteClass(methodNode.desc)) {
                int lineNumbers = lineNumbers(classNode, methodNode);
                if(lineNumbers == 0)
                {
                    messages.add("[Method] name=" + methodNode.name  + ", desc=" + methodNode.desc  + ", lineno=" + "unknown");
                }
                else
                {
                    messages.add("[Method] name=" + methodNode.name  + ", desc=" + methodNode.desc  + ", lineno=" + lineNumbers);

                }
            }
        return messages;
    }

    /*
    * Search Cast by using Method Cast descriptor .
    * If method Cast descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
    * Return List
    * */
    private static List<String> searchCast(ClassNode classNode,MethodNode methodNode,List<String> messages){

        // The line carries across the whole method; a cast before the first line entry reports
        // unknown.
        int linenumber = 0;
        for (AbstractInsnNode iNode : methodNode.instructions.toArray())
        {

            if ((AbstractInsnNode.LINE==iNode.getType())) {
                LineNumberNode lineNumberNode = (LineNumberNode) iNode;
                linenumber = lineNumberNode.line;
            }

            if (Opcodes.CHECKCAST == iNode.getOpcode())
            {
                // CHECKCAST is always a type instruction, so this cast holds; its desc is an
                // internal name or an array descriptor.
                TypeInsnNode typeInsnNode = (TypeInsnNode) iNode;
                if (isConcreteClass(typeInsnNode.desc)) {
                        if(linenumber == 0){
                            messages.add("[CAST] desc= "+ typeInsnNode.desc + "  method name=" + methodNode.name + ", lineno=" + "unknown");
                        }else{
                            messages.add("[CAST] desc= "+ typeInsnNode.desc + "  method name=" + methodNode.name + ", lineno=" + linenumber);
                        }
                }
            }
        }
        return messages;
    }

    /*
    * Search Method Call by using MethodInsn owner and descriptor.
    * If MethodInsn owner or descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
    * Return List
    * */
    private static List<String> searchMethodCall(ClassNode classNode,MethodNode methodNode,List<String> messages){
        int linenumber = 0;
        for (AbstractInsnNode iNode : methodNode.instructions.toArray())
        {

            if ((AbstractInsnNode.LINE==iNode.getType())) {
                LineNumberNode lineNumberNode = (LineNumberNode) iNode;
                linenumber = lineNumberNode.line;
            }

            // Every invoke instruction but INVOKEDYNAMIC; the owner catches a call made on a concrete type
            if (AbstractInsnNode.METHOD_INSN == iNode.getType())
            {
                MethodInsnNode methodInsnNode = (MethodInsnNode) iNode;
                if (isConcreteClass(methodInsnNode.owner) || isConcreteClass(methodInsnNode.desc)) {
                        if(linenumber == 0){
                            messages.add("[MethodCall] desc= "+ methodInsnNode.desc + "  method name=" + methodInsnNode.name + ", lineno=" + "unknown");
                        }else{
                            messages.add("[MethodCall] desc= "+ methodInsnNode.desc + "  method name=" + methodInsnNode.name + ", lineno=" + linenumber);
                        }
                }
            }
        }
        return messages;
    }

    /*
    * Search LocalVariable by using localVariableNode descriptor and lineNumbers method.
    * If localVariableNode descriptor matches JDBC concrete class, JDBC concrete class found message added to List.
    * Return List
    * */
    private static List<String> searchLocalVariable(ClassNode classNode,MethodNode methodNode,LocalVariableNode localVariableNode,List<String> messages){

        if ((null != localVariableNode.desc) && isConcreteClass(localVariableNode.desc)) {
                // The line is that of the variable's scope start, not of its first assignment.
                int lineNumbers = lineNumbers(classNode,methodNode,localVariableNode);
                if(lineNumbers == 0){
                    messages.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc + "  method name=" + methodNode.name + ", lineno=" + "unknown");
                }else{
                    messages.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc + "  method name=" + methodNode.name + ", lineno=" + lineNumbers);
                }
        }
        return messages;
    }
}
