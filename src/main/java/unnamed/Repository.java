package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/** Repository holds the branches, commits and staging area of a gitlet repo in .gitlet/. */
public class Repository implements Serializable {
    /** Folder under which each commit keeps the files it stores, one sub-folder a hash. */
    private static final String objectPath = ".gitlet/";

    /** Sentence shown for every remote command. */
    private static final String stretchMessage = "Stretch goal commands are not publicly available.";

    /** Maps each branch name to its head commit. */
    private HashMap<String, Commit> branches = new HashMap<>();
    /** Name of the current branch. */
    private String currentBranch = "master";
    /** Every commit ever made, oldest first. */
    private ArrayList<Commit> commits = new ArrayList<>();
    /** Staging area: a commit on the head whose added files are the staged ones. */
    private Commit stage;
    /** Paths marked for removal. */
    private HashSet<String> removed;

    /** Creates the .gitlet folder with the initial commit on branch master. */
    public Repository() throws GitletException {
        // Checked before anything is built, because save() below would overwrite an existing
        // repository's state file.
        if (new File(objectPath).exists()) {
            throw new GitletException("A gitlet version-control system already exists in the current directory.");
        }
        // The initial commit has no parent and tracks no files; every branch's history ends here.
        Commit initial = new Commit(0, objectPath, "initial commit", null, new HashSet<>());
        commits.add(initial);
        // The branch must point at the initial commit before newStage(), which reads head().
        branches.put(currentBranch, initial);
        newStage();
        save();
    }

    /** Get the head commit of the current branch. */
    private Commit head() {
        return branches.get(currentBranch);
    }

    /** Empties the staging area and the removal marks, on the current head. */
    private void newStage() {
        // The commit count keeps a new stage on an old head from reusing a folder a commit still reads.
        stage = new Commit(0, objectPath, "stage " + commits.size(), head(), new HashSet<>(head().getAllBlobs().keySet()));
        // Removal marks belong to one stage and are dropped with it.
        removed = new HashSet<>();
    }

    /** Writes this repository to .gitlet/GitletVCSObject.ser. */
    private void save() {
        // The whole object graph is written, so every field, including each Commit, must be
        // Serializable or writeObject fails.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(objectPath + "GitletVCSObject.ser"))) {
            oos.writeObject(this);
        } catch (IOException e) {
            // Unchecked, so an I/O failure is not reported through a GitletException message.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the version of path stored in the folder of commit hash to target. */
    private void writeFile(String path, String hash, String target) {
        // Made absolute so getParentFile() is not null for a bare name such as "a.txt".
        File targetFile = new File(target).getAbsoluteFile();
        // Creates folders a nested path needs, e.g. "d/" for "d/b.txt".
        targetFile.getParentFile().mkdirs();
        try {
            // Stored copies live at .gitlet/<hash>/<path>; an existing working file is overwritten
            // without asking.
            Files.copy(Paths.get(objectPath + hash + "/" + path), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every file of commit into the working folder. */
    private void writeFiles(Commit commit) {
        Map<String, String> blobs = commit.getAllBlobs();
        // Only files the commit holds are written; other files in the working folder are left in
        // place.
        for (String path : blobs.keySet()) {
            writeFile(path, blobs.get(path), path);
        }
    }

    /** Returns commit and its ancestors, newest first. */
    private List<Commit> history(Commit commit) {
        List<Commit> result = new ArrayList<>();
        // Ends at the initial commit, whose parent is null.
        while (commit != null) {
            result.add(commit);
            commit = commit.getParent();
        }
        return result;
    }

    /** Returns the latest commit that both the head and other descend from. */
    private Commit splitPoint(Commit other) {
        List<Commit> mine = history(head());
        // Both lists run newest first, so the first commit of other's history that the head also
        // has is the latest common one.
        for (Commit commit : history(other)) {
            if (mine.contains(commit)) {
                return commit;
            }
        }
        return null;
    }

    /** Returns the commit with the given id. */
    private Commit findCommit(String id) throws GitletException {
        // Only an exact, full id matches; prefixes are not accepted.
        for (Commit commit : commits) {
            if (commit.getHash().equals(id)) {
                return commit;
            }
        }
        throw new GitletException("No commit with that id exists.");
    }

    /** Returns the head of the branch that a merge or rebase takes in. */
    private Commit otherBranch(String branch, String itselfMessage) throws GitletException {
        if (!branches.containsKey(branch)) {
            throw new GitletException("A branch with that name does not exist.");
        }
        if (branch.equals(currentBranch)) {
            throw new GitletException(itselfMessage);
        }
        return branches.get(branch);
    }

    /** Stages the current content of file and unmarks it for removal. */
    public void add(String file) throws GitletException {
        if (!new File(file).isFile()) {
            throw new GitletException("File does not exist.");
        }
        // Adding the same file again replaces what was staged before, so the newest content is
        // committed.
        stage.stageFile(file, objectPath + stage.getHash() + "/");
        // Adding a file cancels an earlier rm of it.
        removed.remove(file);
        save();
    }

    /** Commits the staged files and removals on the current branch. */
    public void commit(String message) throws GitletException {
        // A commit needs at least one staged file or one removal.
        if (stage.getAddedFiles().isEmpty() && removed.isEmpty()) {
            throw new GitletException("No changes added to the commit.");
        }
        // Built on the stage, the commit tracks its blobs and staged files, less the removed ones.
        HashSet<String> tracked = new HashSet<>(stage.getAllBlobs().keySet());
        tracked.removeAll(removed);
        // The stage is handed in to build the commit, then the head replaces it as parent, so
        // history() never passes through a stage.
        Commit commit = new Commit(0, objectPath, message, stage, tracked);
        commit.setParent(head());
        commits.add(commit);
        branches.put(currentBranch, commit);
        // A new stage only after the branch moves, so it is built on the new head.
        newStage();
        save();
    }

    /** Unstages file, and marks it for removal when the head holds it. */
    public void rm(String file) throws GitletException {
        // Unstaging happens whether or not the file is tracked; when neither applies, nothing
        // changed before the throw.
        boolean staged = stage.getAddedFiles().remove(file);
        boolean tracked = head().isTracked(file);
        if (!staged && !tracked) {
            throw new GitletException("No reason to remove the file.");
        }
        // Only the mark is set; the working file is not deleted.
        if (tracked) {
            removed.add(file);
        }
        save();
    }

    /** Prints the commits from the head back to the initial commit. */
    public void log() {
        for (Commit commit : history(head())) {
            System.out.println(commit);
            System.out.println();
        }
    }

    /** Prints every commit ever made. */
    public void globalLog() {
        for (Commit commit : commits) {
            System.out.println(commit);
            System.out.println();
        }
    }

    /** Prints the id of each commit with the given message. */
    public void find(String message) throws GitletException {
        boolean found = false;
        // All commits are scanned, including those left behind by reset and the originals that
        // rebase copied.
        for (Commit commit : commits) {
            if (commit.getMessage().equals(message)) {
                System.out.println(commit.getHash());
                found = true;
            }
        }
        if (!found) {
            throw new GitletException("Found no commit with that message.");
        }
    }

    /** Prints the branches, the staged files and the files marked for removal. */
    public void status() {
        System.out.println("=== Branches ===");
        // Sorted, so branches and files print in name order.
        for (String branch : new TreeSet<>(branches.keySet())) {
            System.out.println((branch.equals(currentBranch) ? "*" : "") + branch);
        }
        System.out.println();
        System.out.println("=== Staged Files ===");
        for (String file : new TreeSet<>(stage.getAddedFiles())) {
            System.out.println(file);
        }
        System.out.println();
        System.out.println("=== Removed Files ===");
        for (String file : new TreeSet<>(removed)) {
            System.out.println(file);
        }
    }

    /** Creates a branch at the head. */
    public void branch(String branch) throws GitletException {
        if (branches.containsKey(branch)) {
            throw new GitletException("A branch with that name already exists.");
        }
        // The new branch shares the head commit; the current branch does not change.
        branches.put(branch, head());
        save();
    }

    /** Deletes a branch, keeping its commits. */
    public void rmBranch(String branch) throws GitletException {
        if (!branches.containsKey(branch)) {
            throw new GitletException("A branch with that name does not exist.");
        }
        if (branch.equals(currentBranch)) {
            throw new GitletException("Cannot remove the current branch.");
        }
        // The branch's commits stay in commits, so find and global-log still list them.
        branches.remove(branch);
        save();
    }

    /** Check whether a branch with the given name exists. */
    public boolean hasBranch(String branch) {
        return branches.containsKey(branch);
    }

    /** Writes file as the head commit holds it. */
    public void checkoutFile(String file) throws GitletException {
        // Reads the head, not the stage, so staged content is not what gets written.
        String hash = head().getAllBlobs().get(file);
        if (hash == null) {
            throw new GitletException("File does not exist in the most recent commit, or no such branch exists.");
        }
        writeFile(file, hash, file);
    }

    /** Writes file as commit id holds it. */
    public void checkout(String id, String file) throws GitletException {
        String hash = findCommit(id).getAllBlobs().get(file);
        if (hash == null) {
            throw new GitletException("File does not exist in that commit.");
        }
        writeFile(file, hash, file);
    }

    /** Writes every file of the branch's head and makes the branch current. */
    public void checkoutBranch(String branch) throws GitletException {
        if (branch.equals(currentBranch)) {
            throw new GitletException("No need to checkout the current branch.");
        }
        // An unknown name leaves head() null here; hasBranch can check the name beforehand.
        currentBranch = branch;
        // Switched first so head() names the target branch; the new stage then drops anything
        // staged on the old one.
        writeFiles(head());
        newStage();
        save();
    }

    /** Writes every file of commit id and points the current branch at it. */
    public void reset(String id) throws GitletException {
        Commit commit = findCommit(id);
        // Files only the old head held stay in the working folder.
        writeFiles(commit);
        branches.put(currentBranch, commit);
        newStage();
        save();
    }

    /** Stages the files the branch changed alone, and writes conflicting ones beside as .conflicted. */
    public void merge(String branch) throws GitletException {
        Commit other = otherBranch(branch, "Cannot merge a branch with itself.");
        Map<String, String> splitBlobs = splitPoint(other).getAllBlobs();
        Map<String, String> headBlobs = head().getAllBlobs();
        Map<String, String> otherBlobs = other.getAllBlobs();
        // Only files the other head holds are visited, so deletions on that branch are not carried
        // over.
        for (String file : otherBlobs.keySet()) {
            // Skips files the other branch left as they were at the split, including both being
            // absent.
            if (Objects.equals(otherBlobs.get(file), splitBlobs.get(file))) {
                continue;
            }
            // Only the other branch changed it since the split, so its version is taken and
            // staged; add() also saves.
            if (Objects.equals(headBlobs.get(file), splitBlobs.get(file))) {
                writeFile(file, otherBlobs.get(file), file);
                add(file);
            } else {
                // Both sides changed it: the working file stays as the head has it, and the other
                // version goes beside it.
                writeFile(file, otherBlobs.get(file), file + ".conflicted");
            }
        }
    }

    /** Replays the current branch's commits since the split point on top of the branch. */
    public void rebase(String branch) throws GitletException {
        replay(branch, false);
    }

    /** Rebases as rebase does, asking before each commit to continue, skip it or change its message. */
    public void interactiveRebase(String branch) throws GitletException {
        replay(branch, true);
    }

    /** Replays the current branch onto branch, asking about each commit when interactive. */
    private void replay(String branch, boolean interactive) throws GitletException {
        Commit other = otherBranch(branch, "Cannot rebase a branch onto itself.");
        // The other head is already in this history, so there is nothing to replay.
        if (history(head()).contains(other)) {
            System.out.println("Already up-to-date.");
            return;
        }
        Commit last = other;
        // When the other head descends from this one, nothing is copied and the branch just moves
        // to it.
        if (!history(other).contains(head())) {
            Commit split = splitPoint(other);
            Map<String, String> splitBlobs = split.getAllBlobs();
            Map<String, String> otherBlobs = other.getAllBlobs();
            List<Commit> replayed = history(head());
            // Keeps the commits newer than the split, newest first; e.g. [b2, b1, base, ...] with
            // split at index 2 gives [b2, b1], reversed to [b1, b2] so each copy's parent exists.
            replayed = replayed.subList(0, replayed.indexOf(split));
            Collections.reverse(replayed);
            for (Commit commit : replayed) {
                String message = commit.getMessage();
                if (interactive) {
                    System.out.println(commit);
                    System.out.println("Would you like to (c)ontinue, (s)kip this commit, or change this commit's (m)essage?");
                    // next() reads one token; any answer but "s" or "m" continues.
                    String answer = CommandLine.input.next();
                    if (answer.equals("s")) {
                        continue;
                    } else if (answer.equals("m")) {
                        System.out.println("Please enter a new message for this commit.");
                        // Drops the rest of the answer's line so the message is read from the next
                        // line.
                        CommandLine.input.nextLine();
                        message = CommandLine.input.nextLine();
                    }
                }
                Commit copy = new Commit(commit, 0, message, objectPath);
                copy.setParent(last);
                Map<String, String> commitBlobs = commit.getAllBlobs();
                Map<String, String> taken = new HashMap<>();
                // A file comes from the other head when that branch changed it since the split and
                // this commit still holds the split version; e.g. g0 at the split, g2 on the other
                // head and g0 here gives g2.
                for (String file : otherBlobs.keySet()) {
                    if (!Objects.equals(otherBlobs.get(file), splitBlobs.get(file))
                            && Objects.equals(commitBlobs.get(file), splitBlobs.get(file))) {
                        taken.put(file, otherBlobs.get(file));
                    }
                }
                copy.addBlobs(taken);
                // Originals stay in commits, so find returns both each original and its copy.
                commits.add(copy);
                last = copy;
            }
        }
        // The branch moves once, after all copies; skipping every commit leaves it on the other
        // head.
        branches.put(currentBranch, last);
        writeFiles(last);
        newStage();
        save();
    }

    /** Remote commands are not available. */
    public void addRemote(String name, String user, String server, String path) throws GitletException {
        // Every remote command throws before changing anything.
        throw new GitletException(stretchMessage);
    }

    /** Remote commands are not available. */
    public void rmRemote(String name) throws GitletException {
        throw new GitletException(stretchMessage);
    }

    /** Remote commands are not available. */
    public void printRemotes() throws GitletException {
        throw new GitletException(stretchMessage);
    }

    /** Remote commands are not available. */
    public void push(String remote, String branch) throws GitletException {
        throw new GitletException(stretchMessage);
    }

    /** Remote commands are not available. */
    public void cloneRemote(String remote) throws GitletException {
        throw new GitletException(stretchMessage);
    }
}
