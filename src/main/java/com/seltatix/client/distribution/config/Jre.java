package com.seltatix.client.distribution.config;

import java.util.Objects;

public class Jre {

    private final String version;

    private final JREType type;

    private final Arch arch;

    private final String file;

    private final String checksum;

    private String dir;

    public Jre(String aVersion, JREType aType, Arch aArch, String aFile, String aChecksum) {
        this(null, aVersion, aType, aArch, aFile, aChecksum);
    }

    public Jre(String aDir, String aVersion, JREType aType, Arch aArch) {
        this(aDir, aVersion, aType, aArch, null, null);
    }

    private Jre(String aDir, String aVersion, JREType aType, Arch aArch, String aFile, String aChecksum) {
        dir = aDir;
        version = aVersion;
        type = aType;
        arch = aArch;
        file = aFile;
        checksum = aChecksum;
    }

    /**
     * Getter for field {@link #dir}.
     */
    public String getDir() {
        return dir;
    }

    /**
     * Setter for field {@link #dir}.
     */
    public void setDir(String aDir) {
        dir = aDir;
    }

    /**
     * Getter for field {@link #version}.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Getter for field {@link #type}.
     */
    public JREType getType() {
        return type;
    }

    /**
     * Getter for field {@link #arch}.
     */
    public Arch getArch() {
        return arch;
    }

    /**
     * The JRE file name.
     * 
     * @return The file name.
     */
    public String getFile() {
        return file;
    }

    /**
     * The JRE file checksum.
     * 
     * @return The checksum.
     */
    public String getChecksum() {
        return checksum;
    }

    @Override
    public int hashCode() {
        return version.hashCode() ^ type.hashCode() ^ arch.hashCode();
    }

    @Override
    public boolean equals(Object aOther) {
        if (!(aOther instanceof Jre)) {
            return false;
        }
        Jre other = (Jre) aOther;
        return Objects.equals(version, other.version) && arch == other.arch && type == other.type;
    }

}
