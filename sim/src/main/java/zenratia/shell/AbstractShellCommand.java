package zenratia.shell;

/**
 *  A command that a CommandShell runs by name.
 */
public abstract class AbstractShellCommand {

    private String shortHelp;

    public AbstractShellCommand( String shortHelp ) {
        this.shortHelp = shortHelp;
    }

    public String getShortHelp() {
        return shortHelp;
    }

    /**
     *  Runs the command with the rest of the line as args.  A non-null
     *  result is printed to the shell.
     */
    public abstract Object execute( CommandShell shell, String args );
}
