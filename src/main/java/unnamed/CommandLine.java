/*
 * Parses the command-line arguments of a Gitlet-style version control tool and sends each command
 * to a Repository deserialized from a file under .gitlet. Stretch commands are refused. Commands
 * that rewrite the working directory go through confirmAndRun, which asks for a typed yes. Basic
 * commands run directly after their argument counts are checked. init creates a repository before
 * any load is tried, and every other command first calls loadDefaultRepo, which turns an
 * unreadable repository file into a GitletException. GitletException messages are printed for the
 * user, and any other exception prints a stack trace.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** CommandLine object represents an interface into a gitlet repo. */
public class CommandLine {

    /** A collection of all basic commands accepted by this vcs. */
    private static final List<String> basicCommands = Arrays.asList("init", "status", "log", "global-log", "add", "commit", "rm", "branch", "rm-branch", "find");

    /**
     * Commands that may overwrite working files; main routes them through confirmAndRun, so they
     * run only after the user answers yes.
     */
    private static final List<String> workingDirCommands = Arrays.asList("checkout", "merge", "rebase", "i-rebase", "reset");

    /**
     * main checks this list first, so these commands are refused with a message before any
     * repository is loaded.
     */
    private static final List<String> stretchCommands = Arrays.asList("add-remote", "rm-remote", "push", "pull", "clone", "remote");

    /** The one reader of standard input, shared with Repository so piped answers reach both. */
    static final Scanner input = new Scanner(System.in);

    /** Entry point for creating a repo. */
    public static Repository initRepo() throws GitletException {
        return new Repository();
    }

    /** Entry point for reading an existing repo from a path. Returns null on failure of reading an
     * object to path.
     */
    public static Repository loadRepo(String pathname) {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pathname))) {
            // A file holding some other object type makes this cast throw ClassCastException,
            // which is not caught here and reaches the generic handler in main.
            return (Repository) ois.readObject();
        } catch (IOException e) {
            // A missing file (FileNotFoundException is an IOException) and a corrupt one both end
            // here, so callers cannot tell them apart.
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Calls loadRepo() to load the gitlet repo in the default path. */
    public static Repository loadDefaultRepo() throws IOException, ClassNotFoundException, GitletException {
        // The path is relative to the process's working directory, so commands find the repository
        // only when run from the folder that holds .gitlet.
        Repository repo = loadRepo(".gitlet/GitletVCSObject.ser");
        if (repo == null) {
            throw new GitletException("Not in an initialized Gitlet directory.");
        }
        return repo;
    }

    /** The main interface of the gitlet version control system. */
    public static void main (String[] args) {
        if (args.length < 1) {
            System.out.println("Please enter a command.");
            return;
        }

        String command = args[0];
        try {
            if (stretchCommands.contains(command)) {
                System.out.println(
                        "Stretch goal commands are not publicly available.");
                return;
            } else if (workingDirCommands.contains(command)) {
                // A failed load throws a GitletException before the confirmation is asked.
                confirmAndRun(args, loadDefaultRepo());
                return;
            } else if (!basicCommands.contains(command) && !stretchCommands.contains(command)) {
                System.out.println("Unrecognized command.");
                return;
            }

            // Initialize repo.
            if (command.equals("init")) {
                // init is handled before the load below because no repository file exists yet; the
                // returned Repository is not used here.
                initRepo();
                return;
            }

            // Load .gitlet folder as an object.
            Repository currentRepo = loadDefaultRepo();

            // Call respective function.
            if (command.equals("status")) {
                currentRepo.status();
            } else if (command.equals("log")) {
                currentRepo.log();
            } else if (command.equals("global-log")) {
                currentRepo.globalLog();
            } else if (command.equals("remote")) {
                currentRepo.printRemotes();
            } else if (command.equals("commit")) {
                // Only args[1] becomes the message, so a multi-word message must arrive as one
                // quoted argument; extra arguments are ignored.
                if (args.length < 2) {
                    System.out.println("Please enter a commit message.");
                    return;
                } else {
                    currentRepo.commit(args[1]);
                }
            } else {

                // All other commands require at least one argument.
                if (args.length < 2) {
                    System.out.println("Did not enter enough arguments.");
                    return;
                } else {
                    // The shared single operand of the commands below; push and add-remote read
                    // further elements only after their own length checks.
                    String argument = args[1];

                    // Nested if statements to call the appropriate function.
                    if (command.equals("add")) {
                        currentRepo.add(argument);
                    } else if (command.equals("rm")) {
                        currentRepo.rm(argument);
                    } else if (command.equals("branch")) {
                        currentRepo.branch(argument);
                    } else if (command.equals("rm-branch")) {
                        currentRepo.rmBranch(argument);
                    } else if (command.equals("find")) {
                        currentRepo.find(argument);
                    } else if (command.equals("clone")) {
                        currentRepo.cloneRemote(argument);
                    } else if (command.equals("rm-remote")) {
                        currentRepo.rmRemote(argument);
                    } else if (command.equals("push")) {
                        if (args.length < 3) {
                            System.out.println("Did not enter enough arguments.");
                        } else {
                            currentRepo.push(argument, args[2]);
                        }
                    } else if (command.equals("add-remote")) {
                        // add-remote reads args[1] through args[4], so it needs five elements
                        // counting the command name.
                        if (args.length < 5) {
                            System.out.println("Did not enter enough arguments.");
                        } else {
                            currentRepo.addRemote(argument, args[2], args[3], args[4]);
                        }
                    }
                }
            }
        } catch (GitletException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void confirmAndRun(String[] args, Repository currentRepo) throws GitletException {
        String command = args[0];
        // The operand count is checked before the warning, so a missing operand ends the command
        // without prompting.
        if (args.length < 2) {
            System.out.println("Did not enter enough arguments.");
            return;
        } else {
            String argument = args[1];

            System.out.println("Warning: The command you entered may alter the files in your working directory. Uncommitted changes may be lost. Are you sure you want to continue? (yes/no)");
            // Scanner.next reads one whitespace-delimited token, and only the exact lower-case
            // "yes" proceeds, so "Yes" or "y" aborts. If standard input is exhausted, next throws
            // NoSuchElementException, which the generic catch in main reports as a stack trace.
            if (input.next().equals("yes")) {
                if (command.equals("checkout")) {
                    runCheckout(currentRepo, args);
                } else if (command.equals("merge")) {
                    currentRepo.merge(argument);
                } else if (command.equals("rebase")) {
                    currentRepo.rebase(argument);
                } else if (command.equals("i-rebase")) {
                    currentRepo.interactiveRebase(argument);
                } else if (command.equals("reset")) {
                    currentRepo.reset(argument);
                }
            } else {
                System.out.println("Did not type 'yes', so aborting.");
            }
        }
    }

    private static void runCheckout(Repository currentRepo, String[] args) throws GitletException {
        // Call checkout -- will be either branch or file function.
        if (args.length == 3) {
            currentRepo.checkout(args[1], args[2]);
        } else if (args.length < 2) {
            System.out.println("Did not enter enough arguments.");
            return;
        } else {
            // A branch name wins over a file path: with a branch called notes and a file named
            // notes, "checkout notes" switches branches rather than restoring the file.
            if (currentRepo.hasBranch(args[1])) {
                currentRepo.checkoutBranch(args[1]);
            } else {
                currentRepo.checkoutFile(args[1]);
            }
        }
    }
}
