package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Commit represents a commit (snapshot) in the Gitlet version control system.
 */
public class Commit implements Serializable {
    /** Date format. */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    /** Parent commit. */
    private Commit parent;
    /** SHA-256 hash. */
    private String hash;
    /** Source key: the hash a commit is created with, taken over by the commits copied from it. */
    private String sourceKey;
    /** Message. */
    private String message;
    /** Paths of the files staged in this commit. */
    private HashSet<String> addedFiles;
    /** Paths of all files currently tracked in this commit. */
    private HashSet<String> trackedFiles;
    /** Maps the path of the file being tracked to the hash of the commit that
     * contains this version. */
    private HashMap<String, String> blobs;
    /** Timestamp. */
    private String timestamp;

    public Commit() {

    }

    /**
     * Copy a commit.
     */
    public Commit(Commit original, int sourceKey, String message,
                  String objectPath) {
        this.message = message;
        this.sourceKey = original.getSourceKey();
        timestamp = dateFormat.format(new Date());
        // The hash is computed here from message and timestamp only, since parent is still null;
        // setParent computes it again with the parent.
        String folder = objectPath + getHash() + "/";
        (new File(folder)).mkdirs();

        // Add all tracked files from the original commit.
        trackedFiles = new HashSet<>();
        for (String filepath: original.trackedFiles) {
            trackedFiles.add(filepath);
        }

        // The copy starts with no staged files.
        addedFiles = new HashSet<>();

        // Track all staged files and all blobs of the original commit.
        blobs = new HashMap<>();
        // Staged files of the original are stored under the original's hash, where their copies
        // live; its own blobs are copied after, so a path in both keeps the older entry.
        for (String filepath: original.getAddedFiles()) {
            blobs.put(filepath, original.getHash());
        }
        for (String trackedPath : original.getBlobs().keySet()) {
            blobs.put(trackedPath, original.getBlobs().get(trackedPath));
        }
    }

    /**
     * Creates a commit with the given parent and tracked files.
     */
    public Commit(int key, String objectPath, String message,
                  Commit parent, HashSet<String> trackedFiles) {
        timestamp = dateFormat.format(new Date());
        this.message = message;
        this.parent = parent;

        // Each commit gets its own sub-folder for the blobs it holds.
        String folder = objectPath + getHash() + "/";
        (new File(folder)).mkdirs();
        sourceKey = getHash();

        this.trackedFiles = new HashSet<>();
        for (String trackedPath : trackedFiles) {
            this.trackedFiles.add(trackedPath);
        }

        this.addedFiles = new HashSet<>();
        this.blobs = new HashMap<>();

        if (this.parent != null) {
            // Carry over the parent's blobs for paths in trackedFiles.
            for (String trackedPath : this.parent.getBlobs().keySet()) {
                if (trackedFiles.contains(trackedPath)) {
                    blobs.put(trackedPath, this.parent.getBlobs().get(trackedPath));
                }
            }

            // The parent's staged files in trackedFiles point to the parent commit.
            for (String trackedPath : this.parent.addedFiles) {
                if (trackedFiles.contains(trackedPath)) {
                    blobs.put(trackedPath, this.parent.getHash());
                }
            }
        }
    }

    public Commit getParent() {
        return parent;
    }

    /** Get SHA-256 hash of this commit. */
    public String getHash() {
        // The hash is computed once and cached until setParent changes the parent; changing
        // message or timestamp afterwards does not change it, and equals and hashCode rely on that.
        if (hash == null) {
            hash = computeHash();
        }
        return hash;
    }

    /** Get the source key of this commit. */
    public String getSourceKey() {
        return sourceKey;
    }

    /**
     * Computes the SHA-256 hash of this commit from its message, timestamp and the hash of
     * its parent, if any.
     */
    private String computeHash() {
        try {
            // Build the input string to be fed to the hash function.
            String hashInputString = buildHashInput();

            // Pass input string into the hash function.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(hashInputString.getBytes("UTF-8"));

            // Convert the byte[] to a string and return it.
            Formatter formatter = new Formatter();
            for (byte b : hash) {
                formatter.format("%02x", b);
            }
            String out = formatter.toString();
            formatter.close();
            return out;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure this fixed text becomes the hash, so every such commit would share one hash
        // and compare equal.
        return "Calculating hash failed.";
    }

    /**
     * Build the input string, based on no. of parents, to feed into the hash function when
     * computing a commit's hash.
     */
    private String buildHashInput() {

        // Create the input String.
        String hashInputString = getMessage() + timestamp;
        if (getParent() != null) {
            // Chains the parent's hash in, so the hash covers the whole ancestry; this recurses
            // once per ancestor.
            hashInputString += getParent().getHash();
        }
        return hashInputString;
    }

    /** Get added files. */
    public Set<String> getAddedFiles() {
        return addedFiles;
    }

    /**
     * This returns a collection of all the blobs of files tracked by this commit, including those
     * that have just been added.
     */
    public Map<String, String> getAllBlobs() {
        Map<String, String> allBlobs = new HashMap<>();

        // Add blobs that are being tracked explicitly by this commit.
        allBlobs.putAll(blobs);

        // Add staged blobs.
        for (String stagedPath : addedFiles) {
            // Staged paths override entries from blobs and point at this commit's own hash folder.
            allBlobs.put(stagedPath, getHash());
        }

        return allBlobs;
    }

    /** Get tracked files. */
    public Set<String> getTrackedFiles() {
        return trackedFiles;
    }

    /** Get blobs. */
    public Map<String, String> getBlobs() {
        return blobs;
    }

    /** Get message. */
    public String getMessage() {
        return message;
    }

    /** Check whether a file is tracked by this commit. */
    public boolean isTracked(String filePath) {
        // A path counts as tracked if it has a blob or is staged; trackedFiles is not consulted.
        return blobs.containsKey(filePath) || addedFiles.contains(filePath);
    }

    /** Set the commit's parent. */
    public void setParent(Commit parent) {
        this.parent = parent;
        hash = null;
    }

    /**
     * Adds all entries of the given map to this commit's blobs.
     * @param otherBlobs: A map of the input blobs.
     */
    public void addBlobs(Map<String, String> otherBlobs) {
        // We can access otherBlobs' keys by iterating all keys of otherBlobs.
        for (String key : otherBlobs.keySet()) {
            blobs.put(key, otherBlobs.get(key));
        }
    }

    /** Add a file to added files; this acts as a "staging area." */
    public void stageFile(String sourcePathString, String stageFolderLocation) throws GitletException {
        Path sourceLocation = new File(sourcePathString).toPath();
        Path destLocation = new File(stageFolderLocation + sourcePathString).toPath();
        destLocation.getParent().toFile().mkdirs();
        try {
            // Staging the same path again replaces the copy staged before.
            Files.copy(sourceLocation, destLocation, StandardCopyOption.REPLACE_EXISTING);
            addedFiles.add(sourcePathString);
            if (blobs.containsKey(sourcePathString)) {
                // Removing the old blob entry keeps a path from being both staged and pointing to
                // an older commit.
                blobs.remove(sourcePathString);
            }
        } catch (IOException e) {
            throw new GitletException("Could not stage " + sourcePathString + ".");
        }
    }

    /**
     * Returns a copy of this commit in which all staged files and blobs become added files
     * and the blobs are empty.
     */
    public Commit copyState(int key) {
        // The copy gets no hash and no parent, so its hash is computed from message and timestamp
        // alone and, with the same timestamp and no parent, matches other such copies.
        Commit newCommit = new Commit();
        newCommit.message = message;
        newCommit.trackedFiles = new HashSet<>();
        newCommit.trackedFiles.addAll(trackedFiles);
        newCommit.addedFiles = new HashSet<>();
        newCommit.addedFiles.addAll(addedFiles);
        // Every blob path becomes staged, yet staged paths resolve to the copy's own hash, not to
        // the commit that held the file.
        newCommit.addedFiles.addAll(blobs.keySet());
        newCommit.blobs = new HashMap<>();
        newCommit.timestamp = timestamp;
        newCommit.sourceKey = sourceKey;
        return newCommit;
    }

    @Override
    public String toString() {
        return "Commit " + getHash() + ". \n" + timestamp + "\n" + message;
    }

    @Override
    /** Check equality based on commit hash. */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else {
            try {
                // Any non-Commit argument raises ClassCastException and yields false.
                Commit other = (Commit) o;
                return getHash().equals(other.getHash());
            } catch (ClassCastException e) {
                return false;
            }

        }
    }

    /** Determines whether two commits share the same source key. */
    public boolean hasSameSource(Commit other) {
        return getSourceKey().equals(other.getSourceKey());
    }

    @Override
    /** Get hashcode based on commit hash. */
    public int hashCode() {
        return getHash().hashCode();
    }
}
