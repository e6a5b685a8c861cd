/*
 * Splits a command line into a name and the rest of the line, looks the name up and prints any
 * non-null result. Output goes through an auto-flushing PrintWriter over a LineWriter, so each
 * println reaches the consumer as one string without its line ending. The constructor adds a help
 * command that lists every command in name order.
 */
package zenratia.shell;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs command lines: the first word names the command and the rest is
 *  its arguments.  Output goes, a line at a time, to the given consumer.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    /**
     * TreeMap keeps the names sorted for help. Adding a name again replaces the earlier command.
     */
    private Map<String, AbstractShellCommand> commands = new TreeMap<>();
    private PrintWriter out;

    public CommandShell( Consumer<String> output ) {
        this.out = new PrintWriter(new LineWriter(output), true);
        addCommand("help", new HelpCommand());
    }

    public void addCommand( String name, AbstractShellCommand command ) {
        commands.put(name, command);
    }

    public PrintWriter getWriter() {
        return out;
    }

    public void execute( String line ) {
        log.info("execute(" + line + ")");
        // Splits at most once on whitespace, so the arguments keep their inner spacing: "echo one
        // two" gives "echo" and "one  two".
        String[] parts = line.trim().split("\\s+", 2);
        // A blank line trims to empty and split gives one empty string, so nothing runs and
        // nothing is printed.
        if( parts[0].isEmpty() ) {
            return;
        }
        AbstractShellCommand command = commands.get(parts[0]);
        if( command == null ) {
            out.println("Unknown command:" + parts[0] + "  (try 'help')");
            return;
        }
        Object result = command.execute(this, parts.length > 1 ? parts[1] : "");
        if( result != null ) {
            out.println(result);
        }
    }

    private class HelpCommand extends AbstractShellCommand {

        public HelpCommand() {
            super("Lists the commands.");
        }

        @Override
        public Object execute( CommandShell shell, String args ) {
            for( Map.Entry<String, AbstractShellCommand> e : commands.entrySet() ) {
                // Writes through the outer shell's writer, not through the shell argument.
                out.println(e.getKey() + " - " + e.getValue().getShortHelp());
            }
            return null;
        }
    }

    /**
     *  Hands on each finished line; flush() hands on an unfinished one too.
     */
    private static class LineWriter extends Writer {
        private Consumer<String> output;
        private StringBuilder line = new StringBuilder();

        public LineWriter( Consumer<String> output ) {
            this.output = output;
        }

        @Override
        public void write( char[] buffer, int offset, int length ) {
            for( int i = offset; i < offset + length; i++ ) {
                if( buffer[i] == '\n' ) {
                    emit();
                } else if( buffer[i] != '\r' ) {
                    line.append(buffer[i]);
                }
            }
        }

        @Override
        public void flush() {
            // Skips an empty buffer, so the flush after println's newline sends no extra empty
            // line.
            if( line.length() > 0 ) {
                emit();
            }
        }

        @Override
        public void close() {
            flush();
        }

        private void emit() {
            output.accept(line.toString());
            line.setLength(0);
        }
    }
}
