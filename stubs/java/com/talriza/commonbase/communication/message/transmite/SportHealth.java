package com.talriza.commonbase.communication.message.transmite;

/**
 * Stand-in for the phone link's sport-file message (fileType 0 = one sport, name = its id,
 * success = whether the phone got it); not the real thing.
 */
public class SportHealth {
    private int fileType;
    private String name;
    private boolean success;

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "SportHealth{fileType=" + fileType + ", name=" + name + ", success=" + success + "}";
    }
}
