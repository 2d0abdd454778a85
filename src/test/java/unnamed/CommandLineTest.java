/*
 * Runs the real program as a user would and checks what it prints and what it leaves in the
 * folder. Each test gets a fresh temporary folder, and setUp runs init there first. The run helper
 * starts a separate Java process in that folder, feeds it input on standard input, and returns
 * standard output and standard error together as one string. The helpers write, read, path,
 * commitFile and id are built on that folder and on run, so each test is a sequence of commands
 * followed by assertions on output or file contents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does, in a fresh folder, and reads what it prints and writes. */
public class CommandLineTest {
    /** The folder the program runs in. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts each test with a repository. */
    @Before
    public void setUp() throws Exception {
        // Init prints nothing when it succeeds. Because every test already has a .gitlet folder,
        // running init again inside a test gets the "already exists" message.
        assertEquals("", run("", "init"));
    }

    /** Runs the program with args, input on standard input, and returns what it prints. */
    private String run(String input, String... args) throws Exception {
        // Four fixed slots come before the user's arguments: the java binary of the running JVM,
        // -cp, the current class path so the child loads the same classes, and the main class. For
        // example, args {"add","a.txt"} make a six-element array with the arguments at slots 4 and
        // 5.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "unnamed.CommandLine";
        System.arraycopy(args, 0, command, 4, args.length);
        // Setting the directory makes the child's relative .gitlet/ paths resolve inside the
        // temporary folder. Merging standard error into the output means error messages also show
        // up in the returned string.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input lets a child that reads from it see end of stream instead of
        // waiting forever.
        process.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // The warning prompt is cut out so that assertions compare only the command's own output.
        // Tests pass "yes\n" to commands that show this prompt, and "no\n" gets the abort message.
        return output.replace("Warning: The command you entered may alter the files in your working directory. Uncommitted changes may be lost. Are you sure you want to continue? (yes/no)\n", "");
    }

    /** Writes content to a file in the folder. */
    private void write(String file, String content) throws IOException {
        // Parent folders are created so nested paths such as d/b.txt can be written. For a
        // top-level file the parent is the folder root, which already exists.
        Files.createDirectories(path(file).getParent());
        Files.writeString(path(file), content);
    }

    /** Reads a file in the folder. */
    private String read(String file) throws IOException {
        return Files.readString(path(file));
    }

    /** Returns the path of a file in the folder. */
    private Path path(String file) {
        return new File(folder.getRoot(), file).toPath();
    }

    /** Writes, adds and commits one file. */
    private void commitFile(String file, String content, String message) throws Exception {
        write(file, content);
        assertEquals("", run("", "add", file));
        assertEquals("", run("", "commit", message));
    }

    /** Returns the id of the only commit with the message. */
    private String id(String message) throws Exception {
        // find prints one id per line, and trim drops the final newline. The result is therefore a
        // single id only when exactly one commit has the message.
        return run("", "find", message).trim();
    }

    @Test
    public void argumentMessages() throws Exception {
        assertEquals("Please enter a command.\n", run(""));
        assertEquals("Unrecognized command.\n", run("", "foo"));
        assertEquals("Did not enter enough arguments.\n", run("", "add"));
        assertEquals("Did not enter enough arguments.\n", run("yes\n", "checkout"));
        assertEquals("Please enter a commit message.\n", run("", "commit"));
    }

    @Test
    public void remoteCommandsAreRefused() throws Exception {
        // The remote commands print the same refusal, even "remote" given with no further
        // arguments.
        assertEquals("Stretch goal commands are not publicly available.\n", run("", "push", "origin", "master"));
        assertEquals("Stretch goal commands are not publicly available.\n", run("", "remote"));
    }

    @Test
    public void initMakesInitialCommitOnMaster() throws Exception {
        assertTrue(Files.exists(path(".gitlet/GitletVCSObject.ser")));
        // The log ends with the initial commit's message and then the blank line printed after
        // every entry.
        assertTrue(run("", "log").endsWith("initial commit\n\n"));
        assertTrue(run("", "status").startsWith("=== Branches ===\n*master\n\n"));
        assertEquals("A gitlet version-control system already exists in the current directory.\n", run("", "init"));
    }

    @Test
    public void addStagesNewestContentAndUnmarksRemoval() throws Exception {
        commitFile("a.txt", "one", "first");
        write("a.txt", "two");
        // a.txt is added twice before the commit. The later content wins, which is why the
        // checkout below restores "three".
        run("", "add", "a.txt");
        write("a.txt", "three");
        run("", "add", "a.txt");
        run("", "commit", "second");
        write("a.txt", "changed");
        run("yes\n", "checkout", "a.txt");
        assertEquals("three", read("a.txt"));
        run("", "rm", "a.txt");
        // a.txt is tracked, so rm marks it for removal. add then unmarks it and stages it again,
        // leaving Removed Files empty.
        run("", "add", "a.txt");
        assertTrue(run("", "status").endsWith("=== Staged Files ===\na.txt\n\n=== Removed Files ===\n"));
        assertEquals("File does not exist.\n", run("", "add", "missing.txt"));
    }

    @Test
    public void commitTakesStagedAndLeavesOutRemoved() throws Exception {
        commitFile("a.txt", "a", "first");
        run("", "rm", "a.txt");
        write("d/b.txt", "b");
        run("", "add", "d/b.txt");
        assertEquals("", run("", "commit", "second"));
        assertTrue(run("", "status").endsWith("=== Staged Files ===\n\n=== Removed Files ===\n"));
        assertEquals("File does not exist in the most recent commit, or no such branch exists.\n",
                run("yes\n", "checkout", "a.txt"));
        // Only the file is deleted and the d folder stays. Checkout must recreate d/b.txt from the
        // head, which now tracks it, while a.txt was left out of the commit.
        Files.delete(path("d/b.txt"));
        run("yes\n", "checkout", "d/b.txt");
        assertEquals("b", read("d/b.txt"));
        // The commit above reset the stage, so there is nothing to commit.
        assertEquals("No changes added to the commit.\n", run("", "commit", "empty"));
    }

    @Test
    public void rmUnstagesOrMarksForRemoval() throws Exception {
        commitFile("a.txt", "a", "first");
        write("b.txt", "b");
        run("", "add", "b.txt");
        // b.txt was only staged, so rm unstages it without marking it. a.txt is tracked by the
        // head, so it is marked for removal but stays in the folder.
        run("", "rm", "b.txt");
        run("", "rm", "a.txt");
        assertTrue(run("", "status").endsWith("=== Staged Files ===\n\n=== Removed Files ===\na.txt\n"));
        assertTrue(Files.exists(path("a.txt")));
        // Once unstaged, b.txt is neither staged nor tracked, so rm refuses it.
        assertEquals("No reason to remove the file.\n", run("", "rm", "b.txt"));
    }

    @Test
    public void logShowsNewestFirst() throws Exception {
        commitFile("a.txt", "a", "first");
        commitFile("a.txt", "b", "second");
        String log = run("", "log");
        assertTrue(log.indexOf("second") < log.indexOf("first"));
        assertTrue(log.indexOf("first") < log.indexOf("initial commit"));
        // Each log entry starts with "Commit ", the id, a period and a trailing space.
        assertTrue(log.startsWith("Commit " + id("second") + ". \n"));
    }

    @Test
    public void globalLogKeepsCommitsLeftBehindByReset() throws Exception {
        commitFile("a.txt", "a", "first");
        commitFile("a.txt", "b", "second");
        // reset moves master back to first. The second commit stays in the list of all commits, so
        // global-log still prints it.
        run("yes\n", "reset", id("first"));
        assertFalse(run("", "log").contains("second"));
        assertTrue(run("", "global-log").contains("second"));
    }

    @Test
    public void findPrintsEachMatchingId() throws Exception {
        commitFile("a.txt", "a", "same");
        String first = id("same");
        commitFile("a.txt", "b", "same");
        String found = run("", "find", "same");
        // Two commits share the message, so find prints two lines.
        assertEquals(2, found.split("\n").length);
        assertTrue(found.contains(first));
        assertEquals("Found no commit with that message.\n", run("", "find", "none"));
    }

    @Test
    public void statusListsSorted() throws Exception {
        commitFile("c.txt", "c", "first");
        run("", "branch", "zeta");
        run("", "branch", "alpha");
        write("b.txt", "b");
        write("a.txt", "a");
        run("", "add", "b.txt");
        run("", "add", "a.txt");
        run("", "rm", "c.txt");
        // Status sorts every section. The staged files come out as a.txt then b.txt even though
        // b.txt was added first, and only master has the star.
        assertEquals("=== Branches ===\nalpha\n*master\nzeta\n\n=== Staged Files ===\na.txt\nb.txt\n\n"
                + "=== Removed Files ===\nc.txt\n", run("", "status"));
    }

    @Test
    public void branchKeepsCurrentBranch() throws Exception {
        assertEquals("", run("", "branch", "dev"));
        // Creating a branch does not switch to it, so the star stays on master.
        assertTrue(run("", "status").startsWith("=== Branches ===\ndev\n*master\n"));
        assertEquals("A branch with that name already exists.\n", run("", "branch", "dev"));
    }

    @Test
    public void rmBranchKeepsCommits() throws Exception {
        run("", "branch", "dev");
        run("yes\n", "checkout", "dev");
        commitFile("a.txt", "a", "on dev");
        assertEquals("Cannot remove the current branch.\n", run("", "rm-branch", "dev"));
        run("yes\n", "checkout", "master");
        assertEquals("", run("", "rm-branch", "dev"));
        assertTrue(run("", "status").startsWith("=== Branches ===\n*master\n\n"));
        // The commit made on dev can still be found by its message after dev is deleted, and its
        // id is 64 characters long.
        assertEquals(64, id("on dev").length());
        assertEquals("A branch with that name does not exist.\n", run("", "rm-branch", "dev"));
    }

    @Test
    public void checkoutFileFromHeadOrCommitOnlyAfterYes() throws Exception {
        commitFile("a.txt", "one", "first");
        commitFile("a.txt", "two", "second");
        write("a.txt", "edited");
        // Answering "no" aborts the command and leaves the edited content in place.
        assertEquals("Did not type 'yes', so aborting.\n", run("no\n", "checkout", "a.txt"));
        assertEquals("edited", read("a.txt"));
        run("yes\n", "checkout", "a.txt");
        assertEquals("two", read("a.txt"));
        run("yes\n", "checkout", id("first"), "a.txt");
        assertEquals("one", read("a.txt"));
        assertEquals("File does not exist in that commit.\n", run("yes\n", "checkout", id("first"), "b.txt"));
        assertEquals("No commit with that id exists.\n", run("yes\n", "checkout", "bad", "a.txt"));
    }

    @Test
    public void checkoutBranchWritesItsFilesAndMakesItCurrent() throws Exception {
        commitFile("a.txt", "master", "first");
        run("", "branch", "dev");
        run("yes\n", "checkout", "dev");
        commitFile("a.txt", "dev", "on dev");
        run("yes\n", "checkout", "master");
        // Switching back writes master's head version of a.txt over dev's.
        assertEquals("master", read("a.txt"));
        assertTrue(run("", "status").startsWith("=== Branches ===\ndev\n*master\n"));
        assertEquals("No need to checkout the current branch.\n", run("yes\n", "checkout", "master"));
    }

    @Test
    public void resetMovesHeadAndClearsStage() throws Exception {
        commitFile("a.txt", "one", "first");
        commitFile("a.txt", "two", "second");
        write("b.txt", "b");
        run("", "add", "b.txt");
        run("yes\n", "reset", id("first"));
        assertEquals("one", read("a.txt"));
        assertTrue(run("", "log").startsWith("Commit " + id("first")));
        // reset starts a new stage, so the staged b.txt is dropped.
        assertTrue(run("", "status").endsWith("=== Staged Files ===\n\n=== Removed Files ===\n"));
        assertEquals("No commit with that id exists.\n", run("yes\n", "reset", "bad"));
    }

    @Test
    public void mergeTakesBranchChangesAndWritesConflicts() throws Exception {
        write("a.txt", "a");
        run("", "add", "a.txt");
        // a.txt and b.txt are both committed in "base", which becomes the split point. In the
        // merge, a.txt changed on both branches, so a conflict is written beside it. b.txt changed
        // only on other, so it is taken and staged. c.txt is absent from both base and master, so
        // it counts as unchanged on master and is taken too.
        commitFile("b.txt", "b", "base");
        run("", "branch", "other");
        commitFile("a.txt", "a master", "master change");
        run("yes\n", "checkout", "other");
        write("a.txt", "a other");
        write("b.txt", "b other");
        run("", "add", "a.txt");
        run("", "add", "b.txt");
        commitFile("c.txt", "c other", "other change");
        run("yes\n", "checkout", "master");
        run("yes\n", "merge", "other");
        assertEquals("a master", read("a.txt"));
        assertEquals("a other", read("a.txt.conflicted"));
        assertEquals("b other", read("b.txt"));
        assertEquals("c other", read("c.txt"));
        // Only the files taken from other are staged. The conflicted file is not staged.
        assertTrue(run("", "status").endsWith("=== Staged Files ===\nb.txt\nc.txt\n\n=== Removed Files ===\n"));
        assertEquals("", run("", "commit", "merged"));
        assertEquals("A branch with that name does not exist.\n", run("yes\n", "merge", "none"));
        assertEquals("Cannot merge a branch with itself.\n", run("yes\n", "merge", "master"));
    }

    /** Makes master change g.txt and branch br change f.txt twice each since their split, on br. */
    private void divergedBranches() throws Exception {
        // Base holds f0 and g0. Master then changes g.txt twice (m1, m2) and br changes f.txt
        // twice (b1, b2), and the helper ends with br checked out.
        write("f.txt", "f0");
        run("", "add", "f.txt");
        commitFile("g.txt", "g0", "base");
        run("", "branch", "br");
        commitFile("g.txt", "g1", "m1");
        commitFile("g.txt", "g2", "m2");
        run("yes\n", "checkout", "br");
        commitFile("f.txt", "f1", "b1");
        commitFile("f.txt", "f2", "b2");
    }

    @Test
    public void rebaseReplaysBranchOnTop() throws Exception {
        divergedBranches();
        // A third commit reuses the message b2, so both b2 commits get replayed.
        commitFile("f.txt", "f3", "b2");
        run("yes\n", "rebase", "master");
        // The log is newest first, so the three replayed commits appear above master's m2 and m1.
        assertTrue(run("", "log").matches("(?s).*b2.*b2.*b1.*m2.*m1.*base.*"));
        assertEquals("f3", read("f.txt"));
        assertEquals("g2", read("g.txt"));
        run("yes\n", "checkout", run("", "find", "b1").split("\n")[1], "g.txt");
        assertEquals("g2", read("g.txt"));
        String[] copies = run("", "find", "b2").split("\n");
        // The two original b2 commits plus their two copies give four ids. The two copies keep
        // distinct ids.
        assertEquals(4, copies.length);
        assertFalse(copies[2].equals(copies[3]));
        // Master's head is now in br's history, so a second rebase only prints the up-to-date
        // message.
        assertEquals("Already up-to-date.\n", run("yes\n", "rebase", "master"));
        assertEquals("A branch with that name does not exist.\n", run("yes\n", "rebase", "none"));
        assertEquals("Cannot rebase a branch onto itself.\n", run("yes\n", "rebase", "br"));
    }

    @Test
    public void rebaseOntoDescendantMovesBranch() throws Exception {
        run("", "branch", "ahead");
        run("yes\n", "checkout", "ahead");
        commitFile("h.txt", "h", "ahead work");
        run("yes\n", "checkout", "master");
        // Master's head is an ancestor of ahead, so no commit is replayed. Master simply moves to
        // ahead's head and nothing is printed.
        assertEquals("", run("yes\n", "rebase", "ahead"));
        assertTrue(run("", "log").startsWith("Commit " + id("ahead work")));
    }

    @Test
    public void interactiveRebaseSkipsAndRenamesFromPipedAnswers() throws Exception {
        divergedBranches();
        // "yes" answers the warning, "s" skips b1, and "m" asks to rename b2. The rest of the "m"
        // line is consumed, and the next line, "new words", becomes the new message.
        run("yes\ns\nm\nnew words\n", "i-rebase", "master");
        String log = run("", "log");
        // The renamed copy sits directly above m2, with each message on the third line of its
        // entry, because b1 was skipped.
        assertTrue(log.matches("(?s)[^\n]*\n[^\n]*\nnew words\n\n[^\n]*\n[^\n]*\nm2\n.*"));
        assertFalse(log.contains("\nb1\n"));
        assertEquals("f2", read("f.txt"));
    }
}
