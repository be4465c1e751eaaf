package oracle.acchk.concrete;

import java.util.List;

/**
 * Prints the result of one class: its name, then each message behind the result level.
 */
class Outputter {
    private String classname;
    private String level;
    private List<String> messages;

    void setClassname(String classname) {
        this.classname = classname;
    }

    void setLevel(String level) {
        this.level = level;
    }

    void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /*
    * Print the class name, then each message on a line of its own, for example
    * [FAILED] => [Field] name=...
    * */
    void printALL() {
        System.out.println(classname);
        for (String message : messages) {
            System.out.println("[" + level + "] => " + message);
        }
    }
}
